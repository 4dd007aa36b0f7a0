/*
 * Models the layers of a sprite operation: an abstract base holds the required type string, six
 * subclasses each wrap one options class, and small value classes such as adjustments, paths and
 * brush faces sit beneath them. A file is read through fromValue, which hands the map and TYPES to
 * readByType so that the "type" entry picks the subclass. The nested enums carry @WriteAsString,
 * so FileMapper writes each constant as its toString() text.
 */
package ly.img.android.serializer._3._0._0

import android.graphics.Paint
import java.util.Locale
import ly.img.android.serializer._3.type.Required
import ly.img.android.serializer._3.type.WriteAsString

/**
 * A layer drawn over the image. Its type names the subclass, so that reading a file can pick it.
 */
abstract class PESDKFileSprite(@get:Required var type: String) {
    companion object {
        /**
         * Keys match the strings the subclasses pass to the base constructor, so each written type
         * reads back as its own class. An unknown type makes getValue in readByType throw.
         */
        private val TYPES = mapOf(
            "text" to PESDKFileTextSprite::class.java,
            "textdesign" to PESDKFileTextDesignSprite::class.java,
            "sticker" to PESDKFileStickerSprite::class.java,
            "frame" to PESDKFileFrameSprite::class.java,
            "overlay" to PESDKFileOverlaySprite::class.java,
            "brush" to PESDKFileBrushSprite::class.java
        )

        @JvmStatic
        fun fromValue(value: Map<String, Any?>): PESDKFileSprite = readByType(value, TYPES)
    }
}

class PESDKFileTextSprite : PESDKFileSprite("text") {
    lateinit var options: PESDKFileTextSpriteOptions
}

class PESDKFileTextSpriteOptions {
    lateinit var text: String
    lateinit var color: PESDKFileSuperColor
    lateinit var backgroundColor: PESDKFileSuperColor
    lateinit var fontIdentifier: String
    var fontSize = 0.0
    var alignment = Alignment.CENTER
    var maxWidth = 0.0
    lateinit var position: PESDKFileVector
    var rotation = 0.0
    var flipHorizontally = false

    /**
     * Each constant is written in lower case with '_' turned into '-', which gives "left",
     * "center" and "right".
     */
    @WriteAsString
    enum class Alignment {
        LEFT, CENTER, RIGHT;

        override fun toString() = name.lowercase(Locale.ROOT).replace('_', '-')

        companion object {
            // Maps Paint.Align by constant name, so LEFT, CENTER and RIGHT each find their
            // counterpart. valueOf throws for any name that is not in this enum.
            fun fromValue(align: Paint.Align) = valueOf(align.name)
        }
    }
}

class PESDKFileTextDesignSprite : PESDKFileSprite("textdesign") {
    lateinit var options: PESDKFileTextDesignSpriteOptions
}

class PESDKFileTextDesignSpriteOptions {
    lateinit var text: String
    var seed = 0L
    lateinit var color: PESDKFileSuperColor
    var width = 0.0
    lateinit var identifier: String
    var padding = 0.0
    var inverted = false
    lateinit var position: PESDKFileVector
    var rotation = 0.0
    var flipHorizontally = false
}

class PESDKFileStickerSprite : PESDKFileSprite("sticker") {
    lateinit var options: PESDKFileStickerSpriteOptions
}

class PESDKFileStickerSpriteOptions {
    /**
     * Left null when no tint is set, and the writer test expects no tintColor in the JSON then.
     */
    var tintColor: PESDKFileSuperColor? = null
    lateinit var tintMode: String
    lateinit var dimensions: PESDKFileDimensions
    lateinit var identifier: String
    var rotation = 0.0
    lateinit var position: PESDKFileVector
    var flipHorizontally = false
    var flipVertically = false
    var alpha = 1f
    var adjustments: PESDKFileAdjustments? = null
}

class PESDKFileAdjustments {
    var brightness = 0f
    var contrast = 0f
    var saturation = 0f
}

class PESDKFileFrameSprite : PESDKFileSprite("frame") {
    lateinit var options: PESDKFileFrameSpriteOptions
}

class PESDKFileFrameSpriteOptions {
    lateinit var identifier: String
    var size = 0f
    var alpha = 1f
}

class PESDKFileOverlaySprite : PESDKFileSprite("overlay") {
    lateinit var options: PESDKFileOverlaySpriteOptions
}

class PESDKFileOverlaySpriteOptions {
    lateinit var identifier: String
    var blendMode = BlendMode.NORMAL
    var intensity = 1f

    @WriteAsString
    enum class BlendMode {
        /**
         * Each constant's file text comes from toString, so HARD_LIGHT becomes "hard-light" and
         * COLOR_BURN becomes "color-burn".
         */
        NORMAL, OVERLAY, HARD_LIGHT, SOFT_LIGHT, MULTIPLY, DARKEN, LIGHTEN, SCREEN, COLOR_BURN;

        override fun toString() = name.lowercase(Locale.ROOT).replace('_', '-')

        /**
         * forValue matches against that same text, so "soft-light" finds SOFT_LIGHT, while
         * "soft_light" or "SOFT_LIGHT" gives null.
         */
        companion object {
            /** The constant whose file text is the given id, or null when there is none. */
            fun forValue(id: String) = entries.firstOrNull { it.toString() == id }
        }
    }
}

class PESDKFileBrushSprite : PESDKFileSprite("brush") {
    lateinit var options: PESDKFileBrushOptions
}

class PESDKFileBrushOptions {
    var paths: Array<PESDKFilePath> = emptyArray()
}

class PESDKFilePath {
    /**
     * The read test checks that this array comes back with PESDKFileVector as its element type.
     */
    var points: Array<PESDKFileVector> = emptyArray()
    lateinit var brush: PESDKFileBrushFace
}

class PESDKFileBrushFace {
    var size = 0.0
    lateinit var color: PESDKFileSuperColor
    var hardness = 0f
}
