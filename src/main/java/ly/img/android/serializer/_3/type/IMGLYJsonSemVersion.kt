/*
 * Marks a SemVersion for string output. parse starts from version 0.0.0 and lets SemVersion.set
 * fill it from the text.
 */
package ly.img.android.serializer._3.type

import kotlin.jvm.JvmStatic
import ly.img.android.pesdk.backend.model.config.SemVersion

@WriteAsString
class IMGLYJsonSemVersion(major: Int = 0, minor: Int = 0, patch: Int = 0) : SemVersion(major, minor, patch) {
  companion object {
    @JvmStatic
    fun parse(version: String): IMGLYJsonSemVersion = IMGLYJsonSemVersion().also { it.set(version) }
  }
}
