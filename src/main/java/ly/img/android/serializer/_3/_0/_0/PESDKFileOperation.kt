package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.Required

/**
 * Reads the map into the subclass that its "type" names.
 */
internal fun <T> readByType(value: Map<String, Any?>, types: Map<String, Class<out T>>): T =
    FileMapper.getReader(types.getValue(value["type"].toString())).readObjectMap(value)

/**
 * One edit of the image. Its type names the subclass, so that reading a file can pick it.
 */
abstract class PESDKFileOperation(@get:Required var type: String) {
    companion object {
        /**
         * Each key must equal the type its subclass passes to the constructor. A missing "type"
         * becomes the text "null" through toString(), so it throws NoSuchElementException like any
         * unknown type.
         */
        private val TYPES = mapOf(
            "transform" to PESDKFileTransformOperation::class.java,
            "orientation" to PESDKFileOrientationOperation::class.java,
            "filter" to PESDKFileFilterOperation::class.java,
            "adjustments" to PESDKFileAdjustmentsOperation::class.java,
            "focus" to PESDKFileFocusOperation::class.java,
            "sprite" to PESDKFileSpriteOperation::class.java,
            "audio" to PESDKFileAudioOperation::class.java,
            "trim" to PESDKFileTrimOperation::class.java
        )

        @JvmStatic
        fun fromValue(value: Map<String, Any?>): PESDKFileOperation = readByType(value, TYPES)
    }
}

class PESDKFileTransformOperation : PESDKFileOperation("transform") {
    /**
     * Starts with default options, unlike the lateinit ones, so the operation can be written
     * before options are set.
     */
    var options = PESDKFileTransformOptions()
}

/**
 * The crop as relative start and end corners, the output size when it is fixed, and the
 * rotation in radians.
 */
class PESDKFileTransformOptions {
    lateinit var start: PESDKFileVector
    lateinit var end: PESDKFileVector
    var dimensions: PESDKFileDimensions? = null
    /**
     * The writer test expects an editor offset of -90 degrees here as 1.5 π.
     */
    var rotation = 0.0
}

class PESDKFileOrientationOperation : PESDKFileOperation("orientation") {
    lateinit var options: PESDKFileOrientationOptions
}

/**
 * Rotation in degrees as set in the editor: an orientation of 180 is written as 180.
 */
data class PESDKFileOrientationOptions(var rotation: Int = 0, var flipHorizontally: Boolean = false) {
    companion object {
        /**
         * Builds a new instance on every call, so a caller may change it without changing any
         * other.
         */
        fun getDefaultInstance() = PESDKFileOrientationOptions()
    }
}

class PESDKFileFilterOperation : PESDKFileOperation("filter") {
    var options = PESDKFileFilterOptions()
}

class PESDKFileFilterOptions {
    lateinit var identifier: String
    /**
     * Defaults to 1, full strength.
     */
    var intensity = 1f
}

class PESDKFileAdjustmentsOperation : PESDKFileOperation("adjustments") {
    lateinit var options: PESDKFileAdjustmentsOptions
}

class PESDKFileAdjustmentsOptions {
    /**
     * Values are in the file's scale, not the editor's. The writer test turns an editor contrast
     * of 0.6 into 0.3 but keeps -0.4, turns gamma 0.75 into -0.5 and 1.5 into 0.5, and turns
     * shadows 0.8 into 0.4.
     */
    var clarity = 0f
    var contrast = 0f
    var exposure = 0f
    var saturation = 0f
    var brightness = 0f
    var gamma = 0f
    var temperature = 0f
    var shadows = 0f
    var highlights = 0f
    var blacks = 0f
    var whites = 0f
    var sharpness = 0f
}

class PESDKFileFocusOperation : PESDKFileOperation("focus") {
    lateinit var options: PESDKFileFocusOptions
}

class PESDKFileSpriteOperation : PESDKFileOperation("sprite") {
    lateinit var options: PESDKFileSpriteOptions
}

class PESDKFileSpriteOptions {
    var sprites: Array<PESDKFileSprite> = emptyArray()

    fun addSprite(sprite: PESDKFileSprite?) {
        // A null sprite is dropped. Each add copies the array, so n adds cost time quadratic in n.
        if (sprite != null) sprites += sprite
    }
}

class PESDKFileAudioOperation : PESDKFileOperation("audio") {
    var options = PESDKFileAudioOptions()
}

class PESDKFileAudioOptions {
    var clips: Array<PESDKFileAudioClip> = emptyArray()
    var volumeBalance = 0f
}

class PESDKFileAudioClip {
    lateinit var options: PESDKFileAudioClipOptions
}

/**
 * An audio clip and where it starts, in nanoseconds.
 */
class PESDKFileAudioClipOptions {
    lateinit var identifier: String
    /**
     * Nanoseconds: one second is 1_000_000_000.
     */
    var startTime = 0L
}

class PESDKFileTrimOperation : PESDKFileOperation("trim") {
    var options = PESDKFileTrimOptions()
}

/**
 * The kept part of a video, in nanoseconds; a missing end keeps it to its end.
 */
class PESDKFileTrimOptions {
    /**
     * Null means that end is unset. The writer test leaves the whole trim out when both ends are
     * unset, and a start of -5 counts as unset.
     */
    var startTime: Double? = null
    var endTime: Double? = null
}
