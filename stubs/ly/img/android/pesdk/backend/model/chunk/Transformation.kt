// Stands in for the editor host (not rebuilt): its pooled matrix, here a plain one with no pool.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix() {
    fun recycle() {}

    companion object {
        fun permanent() = Transformation()
        fun obtain() = Transformation()
    }
}
