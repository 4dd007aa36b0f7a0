// Stands in for the editor host (not rebuilt): its pooled rectangle, here a plain one with no pool.
package ly.img.android.pesdk.backend.model.chunk

import kotlin.math.roundToInt

class MultiRect private constructor(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width get() = right - left
    val height get() = bottom - top

    fun width() = width
    fun height() = height
    fun calculateAspect() = width / height
    fun obtainRounded() = obtain(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
    fun recycle() {}

    companion object {
        fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
            MultiRect(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble())
    }
}
