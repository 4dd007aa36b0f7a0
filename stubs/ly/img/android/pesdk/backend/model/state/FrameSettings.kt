// Stands in for the editor host (not rebuilt): the frame layer.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbsAsset

class FrameSettings : AbsLayerSettings() {
    var frameConfig = FrameAsset("imgly_frame_none", isNonFrame = true)
    var frameScale = 1f
    var frameOpacity = 1f
}

class FrameAsset(id: String, val isNonFrame: Boolean = false) : AbsAsset(id)
