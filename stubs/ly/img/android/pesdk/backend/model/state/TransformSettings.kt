// Stands in for the editor host (not rebuilt): the crop, orientation and rotation.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast

class TransformSettings {
    /** The crop in image pixels; null keeps the whole image. */
    var cropRect: MultiRect? = null
    var orientationRotation = 0
    var orientationOffsetRotation = 0
    var rotation = 0f
    var isHorizontalFlipped = false
    var aspectConfig = AspectConfig()

    /** The crop relative to the image rectangle, kept inside it. */
    fun getRelativeCropRectInLimits(limits: MultiRect): RelativeRectFast {
        val crop = cropRect ?: limits
        fun relativeX(x: Double) = ((x - limits.left) / limits.width).coerceIn(0.0, 1.0)
        fun relativeY(y: Double) = ((y - limits.top) / limits.height).coerceIn(0.0, 1.0)
        return RelativeRectFast(
            relativeX(crop.left), relativeY(crop.top), relativeX(crop.right), relativeY(crop.bottom),
            limits.calculateAspect()
        )
    }
}

/** The crop's aspect; a fixed size gives the output's pixel size. */
class AspectConfig(val cropWidth: Double = 0.0, val cropHeight: Double = 0.0, val isHasFixedSize: Boolean = false)
