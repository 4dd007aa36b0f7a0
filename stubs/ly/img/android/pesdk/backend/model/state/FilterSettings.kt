// Stands in for the editor host (not rebuilt): the chosen filter.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbsAsset

class FilterSettings {
    var filter = AbsAsset("imgly_filter_none")
    var intensity = 1f
}
