/*
 * Models the blur kept inside a focus operation: an abstract base holds the required type string,
 * and four subclasses each wrap their own options class. Reading starts at fromValue, which passes
 * the raw map and TYPES to readByType, where the map's "type" entry picks the class for FileMapper
 * to fill.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * The kind of focus blur. Its type names the subclass, so that reading a file can pick it.
 */
abstract class PESDKFileFocusOptions(@get:Required var type: String) {
    companion object {
        /**
         * Each key equals the type string that its subclass passes to the base constructor, so a
         * written type reads back as the same class. A type not listed here makes getValue throw,
         * and so does a missing one, since it turns into "null".
         */
        private val TYPES = mapOf(
            "linear" to PESDKFileLinearFocus::class.java,
            "radial" to PESDKFileRadialFocus::class.java,
            "mirrored" to PESDKFileMirroredFocus::class.java,
            "gaussian" to PESDKFileGaussianFocus::class.java
        )

        @JvmStatic
        fun fromValue(value: Map<String, Any?>): PESDKFileFocusOptions = readByType(value, TYPES)
    }
}

class PESDKFileLinearFocus : PESDKFileFocusOptions("linear") {
    lateinit var options: PESDKFileLinearFocusOptions
}

class PESDKFileLinearFocusOptions {
    lateinit var start: PESDKFileVector
    lateinit var end: PESDKFileVector
    var blurRadius = 0.0
}

class PESDKFileRadialFocus : PESDKFileFocusOptions("radial") {
    lateinit var options: PESDKFileRadialFocusOptions
}

class PESDKFileRadialFocusOptions {
    lateinit var start: PESDKFileVector
    lateinit var end: PESDKFileVector
    var blurRadius = 0.0
    var gradientRadius = 0.0
}

class PESDKFileMirroredFocus : PESDKFileFocusOptions("mirrored") {
    lateinit var options: PESDKFileMirroredFocusOptions
}

class PESDKFileMirroredFocusOptions {
    lateinit var start: PESDKFileVector
    lateinit var end: PESDKFileVector
    var size = 0.0
    var blurRadius = 0.0
    var gradientSize = 0.0
}

class PESDKFileGaussianFocus : PESDKFileFocusOptions("gaussian") {
    lateinit var options: PESDKFileGaussianFocusOptions
}

class PESDKFileGaussianFocusOptions {
    var blurRadius = 0.0
}
