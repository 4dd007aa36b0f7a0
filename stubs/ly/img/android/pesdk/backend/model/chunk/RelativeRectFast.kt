// Stands in for the editor host (not rebuilt): a rectangle relative to an image of the given aspect.
package ly.img.android.pesdk.backend.model.chunk

class RelativeRectFast(
    private val left: Double,
    private val top: Double,
    private val right: Double,
    private val bottom: Double,
    val aspect: Double
) {
    fun left() = left
    fun top() = top
    fun right() = right
    fun bottom() = bottom
    fun width() = right - left
    fun height() = bottom - top
    fun centerX() = (left + right) / 2
    fun centerY() = (top + bottom) / 2
}
