// Stands in for the editor host (not rebuilt): the overlay layer.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset

class OverlaySettings : AbsLayerSettings() {
    var overlayAsset = OverlayAsset.NONE_BACKDROP
    var blendMode = AbsAsset("normal")
    var intensity = 1f
}
