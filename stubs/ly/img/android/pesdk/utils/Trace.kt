// Stands in for the editor host (not rebuilt): its stack trace helper.
package ly.img.android.pesdk.utils

object Trace {
    /** The current thread's stack, one frame a line. */
    fun stackAll() = Thread.currentThread().stackTrace.joinToString("\n")
}
