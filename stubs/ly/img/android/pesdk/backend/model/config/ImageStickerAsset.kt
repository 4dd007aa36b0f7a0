// Stands in for the editor host (not rebuilt): its assets, of which only the ids and the sticker
// image are read.
package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.backend.model.state.ImageSource

/** Anything the host names by an id: a filter, a font, a frame, an audio track, a blend mode. */
open class AbsAsset(val id: String)

class ImageStickerAsset(
    id: String,
    val stickerSource: ImageSource,
    val isTemporary: Boolean = false,
    val optionMode: OPTION_MODE = OPTION_MODE.TINT_STICKER
) : AbsAsset(id) {
    enum class OPTION_MODE { TINT_STICKER, COLORIZED_STICKER }
}

class OverlayAsset(id: String) : AbsAsset(id) {
    companion object {
        val NONE_BACKDROP = OverlayAsset("imgly_overlay_none")
    }
}
