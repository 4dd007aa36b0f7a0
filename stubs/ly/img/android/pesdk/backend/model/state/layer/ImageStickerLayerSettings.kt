// Stands in for the editor host (not rebuilt): an image sticker layer.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

class ImageStickerLayerSettings(val stickerConfig: ImageStickerAsset) : AbsSpriteLayerSettings() {
    var inkColor = Color.TRANSPARENT
    var tintColor = Color.TRANSPARENT
    var tintMode = AbsAsset("none")
    var relativeWidth = 0.2
    var relativeHeight = 0.2
    var opacity = 1f
    var brightness = 0f
    var contrast = 0f
    var saturation = 0f
}
