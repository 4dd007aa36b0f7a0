// Stands in for the editor host (not rebuilt): a list of points as flat x, y pairs.
package ly.img.android.pesdk.utils

import android.graphics.Matrix

class FloatPointList(private val points: FloatArray) {
    /** Maps every point through the matrix, in place. */
    fun mapPoints(matrix: Matrix): FloatPointList {
        matrix.mapPoints(points)
        return this
    }

    fun createArray(): FloatArray = points.copyOf()
}
