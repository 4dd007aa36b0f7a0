// Stands in for the editor host (not rebuilt): the audio track laid over a video.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbsAsset

class AudioOverlaySettings {
    var audioOverlay: AbsAsset? = null
    var startInNanoseconds = 0L
    var audioLevel = 1f
}
