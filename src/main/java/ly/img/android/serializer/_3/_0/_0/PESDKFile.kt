package ly.img.android.serializer._3._0._0

import java.util.Locale
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.WriteAsString

/**
 * The whole file: its format version, where it was made, the image it edits, the edit operations
 * in the order they apply, and the assets that the file carries itself.
 */
class PESDKFile {
    /**
     * The writer test expects "3.10.0" here, the same value the read test gets back after reading.
     */
    lateinit var version: IMGLYJsonSemVersion
    lateinit var meta: PESDKFileMeta
    lateinit var image: PESDKFileImage
    /**
     * Empty by default, so a file with no operations writes an empty array rather than failing on
     * an unset property.
     */
    var operations: Array<PESDKFileOperation> = emptyArray()
    /**
     * Null leaves the asset library out, for a file that embeds no assets.
     */
    var assetLibrary: PESDKFileAssetLibrary? = null
}

/**
 * The edited image: its pixel size and its mime type, or "video".
 */
class PESDKFileImage {
    var width = 0
    var height = 0
    lateinit var type: String
}

class PESDKFileMeta {
    lateinit var platform: Platform
    lateinit var version: String
    lateinit var createdAt: IMGLYJsonDate

    @WriteAsString
    enum class Platform {
        ANDROID;

        /**
         * Lowercase with underscores turned into hyphens, so ANDROID is written "android".
         */
        override fun toString() = name.lowercase(Locale.ROOT).replace('_', '-')
    }
}

class PESDKFileAssetLibrary {
    lateinit var assets: PESDKFileAssets
}

class PESDKFileAssets {
    var stickers: Array<PESDKFileStickerAsset> = emptyArray()
}

/**
 * A sticker whose image is embedded in the file.
 */
class PESDKFileStickerAsset {
    lateinit var identifier: String
    lateinit var raster: PESDKFileAssetData
}

/**
 * Embedded file data: its mime type and its bytes as base64 text.
 */
data class PESDKFileAssetData(var mediaType: String = "", var data: String = "")
