// Stands in for the editor host (not rebuilt): the brush layer and its strokes.
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.utils.FloatPointList

class BrushSettings : AbsLayerSettings() {
    val painting = Painting()
}

class Painting {
    val paintChunks = PaintChunkList()
}

class PaintChunkList : ArrayList<PaintChunk>() {
    private val chunkLock = ReentrantLock()

    fun lock() = chunkLock.lock()

    fun unlock() = chunkLock.unlock()
}

/** One stroke: its points relative to the image, and the brush that drew it. */
class PaintChunk(val points: FloatPointList, val brush: Brush)

class Brush(val radius: Float, val color: Int, val hardness: Float)
