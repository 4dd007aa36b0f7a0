// Stands in for the editor host (not rebuilt): a major.minor.patch version.
package ly.img.android.pesdk.backend.model.config

open class SemVersion(private var major: Int, private var minor: Int, private var patch: Int) {
    /** Reads "major.minor.patch". */
    fun set(version: String) {
        val parts = version.split('.').map { it.toInt() }
        major = parts[0]
        minor = parts[1]
        patch = parts[2]
    }

    override fun toString() = "$major.$minor.$patch"
}
