// Stands in for the editor host (not rebuilt): the loaded source, an image or a video.
package ly.img.android.pesdk.backend.model.state

import android.graphics.BitmapFactory
import android.util.Size
import java.util.Base64

class LoadState {
    /** The image; null for a video. */
    var imageSource: ImageSource? = null

    /** The source's pixel size: set by the caller for a video, read from the image otherwise. */
    var sourceSize = Size(0, 0)

    fun loadSourceInfo() {
        imageSource?.let { sourceSize = it.size }
    }
}

/** Image bytes, with the size and format read from them. */
class ImageSource(private val bytes: ByteArray) {
    private val bounds = BitmapFactory.Options().also {
        it.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
    }

    val size get() = Size(bounds.outWidth, bounds.outHeight)
    val imageFormat get() = ImageFormat(bounds.outMimeType)
    val asBase64: String get() = Base64.getEncoder().encodeToString(bytes)
}

class ImageFormat(val mimeType: String)
