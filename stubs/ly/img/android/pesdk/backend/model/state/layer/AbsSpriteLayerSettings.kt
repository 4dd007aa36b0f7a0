// Stands in for the editor host (not rebuilt): what every sprite layer has. The position is
// relative to the image, the rotation in degrees.
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

abstract class AbsSpriteLayerSettings : AbsLayerSettings() {
    var stickerX = 0.5
    var stickerY = 0.5
    var stickerRotation = 0f
    var isHorizontalFlipped = false
}
