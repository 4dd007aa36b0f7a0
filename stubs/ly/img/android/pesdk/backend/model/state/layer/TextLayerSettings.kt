// Stands in for the editor host (not rebuilt): a text layer.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.AbsAsset

class TextLayerSettings(val stickerConfig: TextStickerConfig) : AbsSpriteLayerSettings() {
    var stickerTextSize = 0.05
    var stickerWidth = 0.5
}

class TextStickerConfig(
    val text: String,
    val font: AbsAsset,
    val color: Int = Color.WHITE,
    val backgroundColor: Int = Color.TRANSPARENT,
    val align: Paint.Align = Paint.Align.CENTER
)
