// Stands in for the editor host (not rebuilt): the video trim; -1 is an unset end.
package ly.img.android.pesdk.backend.model.state

class TrimSettings {
    var startTimeInNanoseconds = 0L
    var endTimeInNanoseconds = -1L

    fun hasNonDefaults() = startTimeInNanoseconds != 0L || endTimeInNanoseconds != -1L
}
