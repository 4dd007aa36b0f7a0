// Stands in for the editor host (not rebuilt): a text design layer.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.model.config.AbsAsset

class TextDesignLayerSettings(val stickerConfig: AbsAsset) : AbsSpriteLayerSettings() {
    var text = ""
    var seed = 0L
    var color = Color.WHITE
    var relativeWidth = 0.5
    var paddingRelativeToImageSmallerSide = 0.0
    var isInverted = false
}
