/*
 * Serializes the editor's current settings into a versioned JSON document. Every public write
 * method builds a fresh file model through createFile, converts it to a nested map with
 * FileMapper, and hands that map to IMGLYJsonWriter as bytes, a string, a file, a stream or a
 * writer. createFile calls loadImageInfo first because it fills the shared image rectangle,
 * aspect, crop scale, rotation, flip flag and image-to-crop matrix that every later operation and
 * sprite writer reads. Each operation writer returns null for default settings or for classes
 * missing at runtime, and nulls are dropped. Temporary sticker images gathered while writing
 * layers are emitted afterwards as the asset library.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import android.util.Log

import androidx.annotation.WorkerThread

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer

import kotlin.math.roundToInt

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.FloatPointList
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions
import ly.img.android.serializer._3._0._0.PESDKFileAssetData
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary
import ly.img.android.serializer._3._0._0.PESDKFileAssets
import ly.img.android.serializer._3._0._0.PESDKFileAudioClip
import ly.img.android.serializer._3._0._0.PESDKFileAudioClipOptions
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileDimensions
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileImage
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOptions
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFilePath
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileSprite
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.IMGLYJsonWriter

/**
 * Class to write PESDK Json file based on all current states.
 * The MIME-type of the image will be determined based on the actual image source.
 *
 * @param settingsList the settingsList to write
 */
@Suppress("Unused")
class IMGLYFileWriter(
    private val settingsList: SettingsList
) {

    /**
     * Source image bounds in pixels, set by loadImageInfo and recycled at the end of createFile.
     * Reading it before the first createFile throws because it is lateinit, so each createFile
     * obtains a new instance before any writer uses it.
     */
    private lateinit var imageRect: MultiRect
    /**
     * Width divided by height of the source image, for example 1920 / 1080 ≈ 1.78. The focus
     * writers multiply relative x coordinates by it so x and y share one scale while rotating,
     * then divide it back out.
     */
    private var imageAspect = 0.0
    /**
     * Maps relative source-image coordinates to relative output coordinates, where the four
     * corners of the crop land on (0,0), (1,0), (1,1) and (0,1). One permanent instance is reset
     * and rebuilt on every loadImageInfo call.
     */
    private val imageToCropCordMatrix: Transformation = Transformation.permanent()
    /**
     * Crop rotation in degrees as read from TransformSettings.rotation, stored negated when the
     * crop is mirrored; toCropRadians adds it to each sprite rotation.
     */
    private var cropRotationValue = 0.0f
    /**
     * Factor that turns sizes relative to the source image into sizes relative to the crop.
     * loadImageInfo sets it from the smaller crop side; sprite sizes, brush sizes and focus radii
     * are multiplied by it.
     */
    private var cropScaleValue = 1.0
    /**
     * Whether the crop is mirrored horizontally; each sprite's own flip flag is XORed with it so
     * the written flip reflects both.
     */
    private var cropIsHorizontalFlipped = false

    /**
     * Temporary sticker assets keyed by sticker id, so a sticker used by several layers is encoded
     * only once. writeStickerSprite fills it and writeAssetLibrary reads it.
     */
    private val pesdkStickerAssets = HashMap<String, PESDKFileStickerAsset>()

    /**
     * Without saveUriPermissions an error is only logged; construction continues and the writer
     * can still be used.
     */
    init {
        if (!settingsList.saveUriPermissions) {
            Log.e(
                "IMGLYFileWriter", "To use this feature, you should set " +
                    "SettingsList.saveUriPermissions = true, before passing the SettingsList to the Editor."
            )
        }
    }

    /**
     * Create the .json file to describe the current state of the settingsList.
     *
     * @return the json saved as a byte array
     */
    @WorkerThread
    @Throws(IOException::class)
    fun writeJsonAsBytes(): ByteArray {
        // The whole file model is rebuilt from the current settings on each call; nothing is
        // cached between calls.
        val map = createHashMap()
        return IMGLYJsonWriter.writerJsonAsByteArray(map)
    }

    /**
     * Create the .json file to describe the current state of the settingsList.
     *
     * @return the json saved as a string
     */
    @WorkerThread
    @Throws(IOException::class)
    fun writeJsonAsString(): String {
        val map = createHashMap()
        return IMGLYJsonWriter.writerJsonAsString(map)
    }

    /**
     * Create the .json file at the given path to describe the current state of the settingsList.
     *
     * @param file the file as destination for the created .json
     */
    @WorkerThread
    @Throws(IOException::class)
    fun writeJson(file: File) {
        val jsonOBJ = createHashMap()
        IMGLYJsonWriter.writerJson(jsonOBJ, file)
    }

    /**
     * Create the .json file at the given outputStream to describe the current state of the settingsList.
     *
     * @param outputStream the output stream as destination for the created .json
     */
    @WorkerThread
    @Throws(IOException::class)
    fun writeJson(outputStream: OutputStream?) {
        val jsonOBJ = createHashMap()
        // The map is built before this check, so a null stream still runs the full serialization
        // and then throws IOException.
        outputStream ?: throw IOException("outputStream is null")
        IMGLYJsonWriter.writerJson(jsonOBJ, outputStream)
    }

    /**
     * Create the .json file with the given Writer to describe the current state of the settingsList.
     *
     * @param writer the writer to write the .json
     */
    @WorkerThread
    @Throws(IOException::class)
    fun writeJson(writer: Writer) {
        val jsonOBJ = createHashMap()
        IMGLYJsonWriter.writerJson(jsonOBJ, writer)
    }

    @Throws(IOException::class)
    private fun createHashMap(): Map<String, Any?> {
        // Builds the typed file model first, then FileMapper turns it into the map structure the
        // JSON writer expects.
        val file = createFile()
        return FileMapper.writeFrom(file)
    }

    @Suppress("DEPRECATION")
    private fun createFile(): PESDKFile {
        // Must run before any other step: it loads the source info and sets imageRect,
        // imageAspect, the crop scale, rotation, flip flag and imageToCropCordMatrix that the
        // writers below read.
        val imageMimeType = loadImageInfo()

        val file = PESDKFile()
        // The format version written is 3.10.0, separate from the meta.version string below.
        file.version = IMGLYJsonSemVersion(3, 10, 0)
        file.image = PESDKFileImage().also {
            // Width and height are the source pixel size rounded to the nearest integer.
            it.width = imageRect.width.roundToInt()
            it.height = imageRect.height.roundToInt()
            it.type = imageMimeType
        }
        file.meta = PESDKFileMeta().also {
            it.platform = PESDKFileMeta.Platform.ANDROID
            it.version = "10.0.0"
            it.createdAt = IMGLYJsonDate()
        }
        // Operations appear in the output in this order. addNullSafe skips writers that returned
        // null, so only non-default or present features are listed.
        file.operations = PESDKFileOperationsList()
            .addNullSafe(writerTransformation())
            .addNullSafe(writerOrientation())
            .addNullSafe(writeFilter())
            .addNullSafe(writeAdjustments())
            .addNullSafe(writeFocus())
            .addNullSafe(writeLayer())
            .addNullSafe(writeAudio())
            .addNullSafe(writeTrim())
            .toTypedArray()
        // Runs after writeLayer because writeStickerSprite fills pesdkStickerAssets during layer
        // writing; called earlier, the map would hold no entries from this call's layers.
        file.assetLibrary = writeAssetLibrary()

        // imageRect goes back to its pool here and must not be read again until the next
        // loadImageInfo obtains a new one.
        imageRect.recycle()
        return file
    }

    @Suppress("DuplicatedCode")
    private fun writerTransformation(): PESDKFileOperation {
        // Unlike the other operation writers this always returns an operation, even for an
        // untouched crop.
        val transformSettings = settingsList[TransformSettings::class]
        val imageRectInt = imageRect.obtainRounded()
        // The crop rectangle comes back relative to the image and clamped to the rounded image
        // bounds.
        var cropRect = transformSettings.getRelativeCropRectInLimits(imageRectInt)
        val imageAspect = imageRect.calculateAspect()


        // For a 90° or 270° orientation the crop's width and height are swapped around its center,
        // with the aspect converting between axes. With aspect 1 and x 0.1..0.5, y 0.2..0.4: half
        // width 0.2, half height 0.1, center (0.3, 0.3), giving x 0.2..0.4 and y 0.1..0.5.
        if (transformSettings.orientationRotation % 180 != 0) {
            // orientation rotation is not orthogonal to the image so you need to flip the crop to match the new orientation

            val relativeHalfWidth = (cropRect.right() - cropRect.left()) / 2 * imageAspect
            val relativeHalfHeight = (cropRect.bottom() - cropRect.top()) / 2 / imageAspect

            val centerX = (cropRect.right() + cropRect.left()) / 2
            val centerY = (cropRect.bottom() + cropRect.top()) / 2

            cropRect = RelativeRectFast(
                centerX - relativeHalfHeight,
                centerY - relativeHalfWidth,
                centerX + relativeHalfHeight,
                centerY + relativeHalfWidth,
                imageAspect
            )
        }

        // A negative offset is moved into the positive range once before conversion, for example
        // -30° becomes 330°, which is about 5.76 radians.
        var offsetRotation = transformSettings.orientationOffsetRotation
        if (offsetRotation < 0) {
            offsetRotation += 360
        }

        val config = transformSettings.aspectConfig

        val operation = PESDKFileTransformOperation()
        operation.options.start = PESDKFileVector(cropRect.left().toDouble(), cropRect.top().toDouble())
        operation.options.end = PESDKFileVector(cropRect.right().toDouble(), cropRect.bottom().toDouble())
        // Output dimensions are written only when the aspect config has a fixed size; otherwise
        // the field is null.
        operation.options.dimensions = config.run { PESDKFileDimensions(cropWidth, cropHeight).takeIf { isHasFixedSize } }
        operation.options.rotation = Math.toRadians(offsetRotation.toDouble())

        return operation
    }

    @Suppress("DuplicatedCode")
    private fun writerOrientation(): PESDKFileOperation? {
        val transformSettings = settingsList[TransformSettings::class]

        val entry = PESDKFileOrientationOptions().also {
            it.rotation = transformSettings.orientationRotation
            it.flipHorizontally = transformSettings.isHorizontalFlipped
        }

        // When rotation and flip compare equal to the default instance, no orientation operation
        // is written.
        if (entry == PESDKFileOrientationOptions.getDefaultInstance()) return null

        val operation = PESDKFileOrientationOperation()
        operation.options = entry

        return operation
    }


    private fun writeFilter(): PESDKFileOperation? = runSkipNull {
        val filterSettings = settingsList[FilterSettings::class]

        // The identifier imgly_filter_none marks the absence of a filter, so no filter operation
        // is written.
        if (filterSettings.filter.id == "imgly_filter_none") {
            return@runSkipNull null
        }

        PESDKFileFilterOperation().also {
            it.options.intensity = filterSettings.intensity
            it.options.identifier = filterSettings.filter.id
        }
    }


    private fun writeAudio(): PESDKFileOperation? = runSkipNull {
        val audioSettings = settingsList[AudioOverlaySettings::class]

        val clip = audioSettings.audioOverlay
        // Without an audio overlay there is no audio operation.
        clip ?: return@runSkipNull null

        PESDKFileAudioOperation().also {
            it.options.clips = arrayOf(PESDKFileAudioClip().also {
                it.options = PESDKFileAudioClipOptions().also {
                    it.identifier = clip.id
                    // The start time is copied in nanoseconds without conversion.
                    it.startTime = audioSettings.startInNanoseconds
                }
            })
            it.options.volumeBalance = audioSettings.audioLevel
        }
    }


    @Suppress("DuplicatedCode")
    private fun writeAdjustments(): PESDKFileOperation? = runSkipNull {
        val adjustments = settingsList[ColorAdjustmentSettings::class]

        // When every adjustment is at its default, no adjustments operation is written.
        if (!adjustments.hasNonDefaults()) return@runSkipNull null

        PESDKFileAdjustmentsOperation().also {
            it.options = PESDKFileAdjustmentsOptions().also { options ->
                options.clarity = adjustments.clarity
                // Positive contrast is halved and negative contrast passes through: 0.6 becomes
                // 0.3, -0.4 stays -0.4.
                options.contrast = adjustments.contrast.let { if (it > 0f) it / 2 else it }
                options.exposure = adjustments.exposure
                options.saturation = adjustments.saturation
                options.brightness = adjustments.brightness
                // Gamma is shifted so 1 becomes 0; values above stay, values below are doubled.
                // For example gamma 1.5 gives 0.5, and gamma 0.75 gives -0.25, which becomes -0.5.
                options.gamma = adjustments.gamma.let { it - 1f }.let { if (it > 0) it else it / 0.5f }
                options.temperature = adjustments.temperature
                // Shadows are halved, for example 0.4 becomes 0.2; the other adjustments are
                // copied unchanged.
                options.shadows = adjustments.shadow / 2
                options.highlights = adjustments.highlight
                options.blacks = adjustments.blacks
                options.whites = adjustments.whites
                options.sharpness = adjustments.sharpness
            }
        }
    }

    @Suppress("DuplicatedCode")
    private fun writeFocus(): PESDKFileOperation? {
        // When the focus classes cannot be loaded at runtime, the NoClassDefFoundError is caught
        // below and no focus operation is written.
        try {
            if (settingsList.hasFeature(Feature.FOCUS)) {
                val focus = settingsList[FocusSettings::class]

                // Each focus mode has its own builder. NO_FOCUS, or a builder returning null,
                // yields no operation.
                val options: PESDKFileFocusOptions? = when (focus.focusMode) {
                    FocusSettings.MODE.LINEAR -> writeLinearFocus(focus)
                    FocusSettings.MODE.RADIAL -> writeRadialFocus(focus)
                    FocusSettings.MODE.MIRRORED -> writeMirroredFocus(focus)
                    FocusSettings.MODE.GAUSSIAN -> writeGaussianFocus(focus)
                    FocusSettings.MODE.NO_FOCUS -> null
                }
                return options?.let { option -> PESDKFileFocusOperation().also { it.options = option } }
            }
        } catch (e: NoClassDefFoundError) {
        }
        return null
    }

    /**
     * Inline so that non-local returns inside the block, such as return@forEach in writeLayer,
     * leave the enclosing function. Only NoClassDefFoundError is turned into null; any other
     * exception propagates to the caller.
     */
    private inline fun <reified T> runSkipNull(block: () -> T?): T? {
        return try {
            block()
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    private fun writeLayer(): PESDKFileOperation? = runSkipNull {
        // Sprites are collected in layer-list order and become the sprite operation's list.
        val stickerOptions = PESDKFileSpriteOptions()

        val layerSettings = settingsList[LayerListSettings::class]
        // The read lock is held while iterating the layer list, and released even when a layer
        // writer throws.
        layerSettings.acquireLayerReadLock()
        try { layerSettings.layerSettingsList.forEach {
            // A static layer reference is resolved through getStatic. If the layer is not a
            // reference, or resolution yields null or a missing class, the layer itself is used.
            val layerSettings: AbsLayerSettings? = runSkipNull {
                (it as? AbsStaticLayerReferance)?.getStatic(settingsList)
            }
            val layer = layerSettings ?: it

            // Each type test sits in its own runSkipNull so a missing class for one layer type
            // does not prevent testing the others. return@forEach stops handling this layer after
            // the first matching type.
            runSkipNull {
                if (layer is TextLayerSettings) {
                    stickerOptions.addSprite(writeTextSprite(layer))
                    return@forEach
                }
            }
            runSkipNull {
                if (layer is TextDesignLayerSettings) {
                    stickerOptions.addSprite(writeTextDesignSprite(layer))
                    return@forEach
                }
            }
            runSkipNull {
                if (layer is ImageStickerLayerSettings) {
                    stickerOptions.addSprite(writeStickerSprite(layer))
                    return@forEach
                }
            }
            runSkipNull {
                if (layer is FrameSettings) {
                    stickerOptions.addSprite(writeFrameSprite(layer))
                    return@forEach
                }
            }
            runSkipNull {
                if (layer is OverlaySettings) {
                    stickerOptions.addSprite(writeOverlaySprite(layer))
                    return@forEach
                }
            }
            runSkipNull {
                if (layer is BrushSettings) {
                    stickerOptions.addSprite(writeBrushSprite(layer))
                    // As the last test, returning from its own block has the same effect as moving
                    // to the next layer.
                    return@runSkipNull
                }
            }
        } } finally {
            // Released in finally, so an exception from a layer writer does not leave the read
            // lock held.
            layerSettings.releaseLayerReadLock()
        }

        // When no layer produced a sprite, no sprite operation is written.
        if (stickerOptions.sprites.isEmpty()) return@runSkipNull null
        PESDKFileSpriteOperation().also {
            it.options = stickerOptions
        }
    }

    private fun writeTrim(): PESDKFileOperation? = runSkipNull {
        val trimSettings = settingsList[TrimSettings::class]

        if (!trimSettings.hasNonDefaults()) return@runSkipNull null

        PESDKFileTrimOperation().also {
            // A start of 0 or less is omitted. An end is kept when it is above -1, so an end of 0
            // is still written.
            it.options.startTime = trimSettings.startTimeInNanoseconds.toDouble().takeIf { start -> start > 0.0 }
            it.options.endTime = trimSettings.endTimeInNanoseconds.toDouble().takeIf { end -> end > -1.0 }

            // This return leaves the whole runSkipNull call from inside also, so writeTrim returns
            // null when neither time survived.
            if (it.options.startTime == null && it.options.endTime == null) {
                return@runSkipNull null
            }
        }
    }

    /**
     * Blur radius is the intensity divided by 20 and scaled to the crop: intensity 0.5 with crop
     * scale 2 gives 0.05.
     */
    private fun writeGaussianFocus(focus: FocusSettings): PESDKFileFocusOptions? = runSkipNull {
        PESDKFileGaussianFocus().also {
            it.options = PESDKFileGaussianFocusOptions().also { param ->
                param.blurRadius = (focus.intensity) / 20 * cropScaleValue
            }
        }
    }

    private fun writeRadialFocus(focus: FocusSettings): PESDKFileFocusOptions? = runSkipNull {
        PESDKFileRadialFocus().also {
            // The focus center's x is multiplied by the aspect so the rotation below treats both
            // axes on one scale; with aspect 2 and focusX 0.3 the x becomes 0.6.
            val start = floatArrayOf((focus.focusX * imageAspect).toFloat(), focus.focusY.toFloat())
            // The end point sits the inner radius to the right of the center and is then rotated
            // by focusAngle around the center; the center itself is not moved.
            val end = floatArrayOf(start[0] + focus.focusInnerRadius.toFloat(), start[1])

            val matrix = Transformation.obtain()
            matrix.setRotate(focus.focusAngle, start[0], start[1])

            matrix.mapPoints(end)
            matrix.recycle()

            // Transform coords to edited pic
            start[0] = start[0] / imageAspect.toFloat()
            end[0] = end[0] / imageAspect.toFloat()

            // Both points are mapped into the crop's unit square, so they are written relative to
            // the cropped output.
            imageToCropCordMatrix.mapPoints(start)
            imageToCropCordMatrix.mapPoints(end)

            it.options = PESDKFileRadialFocusOptions().also { param ->
                param.start = PESDKFileVector(start[0], start[1])
                param.end = PESDKFileVector(end[0], end[1])
                param.blurRadius = (focus.intensity) / 20 * cropScaleValue
                // The gradient radius is the band between the outer and inner radius, scaled to
                // the crop.
                param.gradientRadius = (focus.focusOuterRadius - focus.focusInnerRadius) * cropScaleValue
            }
        }
    }

    private fun writeMirroredFocus(focus: FocusSettings): PESDKFileFocusOptions? = runSkipNull {
        PESDKFileMirroredFocus().also {
            val center = floatArrayOf((focus.focusX * imageAspect).toFloat(), focus.focusY.toFloat())
            val innerRadius = focus.focusInnerRadius.toFloat()
            // Start and end lie symmetrically at plus and minus the inner radius around the
            // center, and both are rotated around it by focusAngle.
            val start = floatArrayOf(center[0] - innerRadius, center[1])
            val end = floatArrayOf(center[0] + innerRadius, center[1])

            val matrix = Transformation.obtain()
            matrix.setRotate(focus.focusAngle, center[0], center[1])

            matrix.mapPoints(start)
            matrix.mapPoints(end)
            matrix.recycle()

            // Transform coords to edited pic
            start[0] = start[0] / imageAspect.toFloat()
            end[0] = end[0] / imageAspect.toFloat()

            imageToCropCordMatrix.mapPoints(start)
            imageToCropCordMatrix.mapPoints(end)

            it.options = PESDKFileMirroredFocusOptions().also { param ->
                param.start = PESDKFileVector(start[0], start[1])
                param.end = PESDKFileVector(end[0], end[1])
                // The size is the inner radius and the gradient size is the band up to the outer
                // radius, both scaled to the crop.
                param.size = innerRadius * cropScaleValue
                param.blurRadius = (focus.intensity) / 20 * cropScaleValue
                param.gradientSize = (focus.focusOuterRadius - innerRadius) * cropScaleValue
            }
        }
    }

    private fun writeLinearFocus(focus: FocusSettings): PESDKFileFocusOptions? = runSkipNull {
        PESDKFileLinearFocus().also {
            val start = floatArrayOf((focus.focusX * imageAspect).toFloat(), focus.focusY.toFloat())
            // The end point is the inner radius above the start. Rotating around the start leaves
            // the start unchanged and swings only the end.
            val end = floatArrayOf(start[0], start[1] - focus.focusInnerRadius.toFloat())

            val matrix = Transformation.obtain()
            matrix.setRotate(focus.focusAngle, start[0], start[1])

            matrix.mapPoints(start)
            matrix.mapPoints(end)
            matrix.recycle()

            // Transform coords to edited pic
            start[0] = start[0] / imageAspect.toFloat()
            end[0] = end[0] / imageAspect.toFloat()

            imageToCropCordMatrix.mapPoints(start)
            imageToCropCordMatrix.mapPoints(end)

            it.options = PESDKFileLinearFocusOptions().also { param ->
                param.start = PESDKFileVector(start[0], start[1])
                param.end = PESDKFileVector(end[0], end[1])
                // Same blur formula as the other modes, computed in double precision before
                // scaling.
                param.blurRadius = focus.intensity.toDouble() / 20 * cropScaleValue
            }
        }
    }

    private fun writeTextSprite(text: TextLayerSettings): PESDKFileSprite? = runSkipNull {
        val stickerConfig = text.stickerConfig

        // The text position, relative to the source image, is mapped into the crop's unit square.
        val position = floatArrayOf(text.stickerX.toFloat(), text.stickerY.toFloat())
        imageToCropCordMatrix.mapPoints(position)


        // When the TEXT feature is off, no sprite is produced for this layer.
        if (settingsList.hasFeature(Feature.TEXT)) {
            PESDKFileTextSprite().also {
                it.options = PESDKFileTextSpriteOptions().also { param ->
                    param.text = stickerConfig.text
                    param.color = PESDKFileSuperColor(stickerConfig.color)
                    param.backgroundColor = PESDKFileSuperColor(stickerConfig.backgroundColor)
                    param.fontIdentifier = stickerConfig.font.id
                    // Font size and maximum width are relative to the source image and are
                    // multiplied by the crop scale so they stay relative to the crop.
                    param.fontSize = text.stickerTextSize * cropScaleValue
                    param.alignment = PESDKFileTextSpriteOptions.Alignment.fromValue(stickerConfig.align)
                    param.maxWidth = text.stickerWidth * cropScaleValue
                    param.position = PESDKFileVector(position)
                    param.rotation = toCropRadians(text.stickerRotation)
                    // XOR with the crop's flip: a mirrored text inside a mirrored crop is written
                    // unflipped.
                    param.flipHorizontally = text.isHorizontalFlipped xor cropIsHorizontalFlipped
                }
            }
        } else null

    }

    private fun writeTextDesignSprite(text: TextDesignLayerSettings): PESDKFileSprite? = runSkipNull {
        val stickerConfig = text.stickerConfig

        val position = floatArrayOf(text.stickerX.toFloat(), text.stickerY.toFloat())
        imageToCropCordMatrix.mapPoints(position)

        if (settingsList.hasFeature(Feature.TEXT_DESIGN)) {
            PESDKFileTextDesignSprite().also {
                it.options = PESDKFileTextDesignSpriteOptions().also { param ->
                    param.text = text.text
                    param.seed = text.seed
                    param.color = PESDKFileSuperColor(text.color)
                    param.width = text.relativeWidth * cropScaleValue
                    param.identifier = stickerConfig.id
                    // Unlike width, padding is written as given, relative to the image's smaller
                    // side, without crop scaling.
                    param.padding = text.paddingRelativeToImageSmallerSide
                    param.inverted = text.isInverted
                    param.position = PESDKFileVector(position)
                    param.rotation = toCropRadians(text.stickerRotation)
                    param.flipHorizontally = text.isHorizontalFlipped xor cropIsHorizontalFlipped
                }
            }
        } else null
    }

    /**
     * Combines a sprite rotation with the crop rotation and wraps the result into a positive
     * range. Unflipped: 30° with a crop rotation of 10° gives 40°, about 0.70 rad. Flipped, where
     * the crop rotation is stored as -10°: -30 - 10 = -40, and (360 - 40) % 360 gives 320°.
     */
    private fun toCropRadians(deg: Float): Double {
        val newDeg = deg + cropRotationValue // easy case
        val n = if (cropIsHorizontalFlipped) -deg + cropRotationValue else newDeg // hflip case
        return Math.toRadians((360 + n) % 360.0)
    }

    private fun writeStickerSprite(sticker: ImageStickerLayerSettings): PESDKFileSprite? {
        if (!settingsList.hasFeature(Feature.STICKER)) return null
        return runSkipNull {
            val stickerConfig = sticker.stickerConfig

            // A temporary sticker is embedded once per id as base64 raster data with its image
            // MIME type, and only if that id is not already present.
            if (stickerConfig.isTemporary && !pesdkStickerAssets.containsKey(stickerConfig.id)) {
                val source = stickerConfig.stickerSource
                val id = stickerConfig.id

                val mimeType = source.imageFormat.mimeType
                val base64 = source.asBase64
                val stickerAsset = PESDKFileStickerAsset().also {
                    it.identifier = stickerConfig.id
                    it.raster = PESDKFileAssetData(mimeType, base64)
                }
                pesdkStickerAssets[id] = stickerAsset
            }

            val position = floatArrayOf(sticker.stickerX.toFloat(), sticker.stickerY.toFloat())
            imageToCropCordMatrix.mapPoints(position)

            // Colorized stickers write their ink color in the tint field; all other modes write
            // the tint color.
            val tintColor =
                if (stickerConfig.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER)
                    sticker.inkColor
                else sticker.tintColor

            PESDKFileStickerSprite().also {
                it.options = PESDKFileStickerSpriteOptions().also { param ->
                    param.tintColor = PESDKFileSuperColor(tintColor).takeIf { tintColor != Color.TRANSPARENT }
                    param.tintMode = sticker.tintMode.id
                    param.dimensions = PESDKFileDimensions(
                        width = sticker.relativeWidth * cropScaleValue,
                        height = sticker.relativeHeight * cropScaleValue
                    )
                    param.identifier = stickerConfig.id
                    param.rotation = toCropRadians(sticker.stickerRotation)
                    param.position = PESDKFileVector(position)
                    param.flipHorizontally = sticker.isHorizontalFlipped xor cropIsHorizontalFlipped
                    param.flipVertically = false
                    param.alpha = sticker.opacity
                    param.adjustments = PESDKFileAdjustments().also {
                        it.brightness = sticker.brightness
                        // Contrast uses the same halving of positive values as the global
                        // adjustments.
                        it.contrast = sticker.contrast.let { if (it > 0f) it / 2 else it }
                        it.saturation = sticker.saturation
                    }.takeUnless { sticker.contrast == 0f && sticker.brightness == 0f && sticker.saturation == 0f }
                }
            }
        }
    }

    private fun writeBrushSprite(brushSettings: BrushSettings): PESDKFileSprite? {
        if (!settingsList.hasFeature(Feature.BRUSH)) return null
        return runSkipNull {
            val currentDrawPath = brushSettings.painting
            val fileDrawPath = currentDrawPath.paintChunks
            // The paint chunks are locked while being read; both the empty-return path and the
            // normal path unlock them.
            fileDrawPath.lock()
            if (fileDrawPath.size == 0) {
                fileDrawPath.unlock()
                return@runSkipNull null
            }

            val paintPaths = ArrayList<PESDKFilePath>()

            for (i in 0 until fileDrawPath.size) {
                val singleDrawPath = fileDrawPath[i]
                // The path's points are copied into a FloatPointList, mapped through the crop
                // matrix and flattened back into alternating x, y values.
                val mappedPoints = FloatPointList(singleDrawPath.points.createArray())
                    .mapPoints(imageToCropCordMatrix).createArray()

                val pointList = ArrayList<PESDKFileVector>(mappedPoints.size)
                var index = 0
                // The values are read in x, y pairs: 6 values give 3 vectors, and a trailing odd
                // value would be ignored.
                for (j in 0 until mappedPoints.size / 2) {
                    pointList.add(PESDKFileVector(mappedPoints[index++], mappedPoints[index++]))
                }

                val path = PESDKFilePath().also {
                    it.points = pointList.toTypedArray()
                    it.brush = PESDKFileBrushFace().also { brush ->
                        brush.size = singleDrawPath.brush.radius * 2f * cropScaleValue
                        brush.color = PESDKFileSuperColor(singleDrawPath.brush.color)
                        brush.hardness = singleDrawPath.brush.hardness
                    }
                }
                paintPaths.add(path)
            }
            fileDrawPath.unlock()

            PESDKFileBrushSprite().also {
                it.options = PESDKFileBrushOptions().also { param ->
                    param.paths = paintPaths.toTypedArray()
                }
            }
        }
    }

    private fun writeFrameSprite(settings: FrameSettings): PESDKFileSprite? {
        if (!settingsList.hasFeature(Feature.FRAME)) return null
        // The non-frame config means no frame is shown, so no frame sprite is produced.
        if (settings.frameConfig.isNonFrame) return null

        return runSkipNull {
            PESDKFileFrameSprite().also {
                it.options = PESDKFileFrameSpriteOptions().also { param ->
                    param.identifier = settings.frameConfig.id
                    // Frame scale and opacity are copied without crop scaling.
                    param.size = settings.frameScale
                    param.alpha = settings.frameOpacity
                }
            }
        }
    }

    private fun writeOverlaySprite(settings: OverlaySettings): PESDKFileSprite? {
        if (!settingsList.hasFeature(Feature.OVERLAY)) return null
        if (settings.overlayAsset == OverlayAsset.NONE_BACKDROP) return null

        return runSkipNull {
            PESDKFileOverlaySprite().also {
                it.options = PESDKFileOverlaySpriteOptions().also { param ->
                    param.identifier = settings.overlayAsset.id
                    // A blend mode with no matching value in the file format throws
                    // NotImplementedError, which runSkipNull does not catch, so it propagates out
                    // of the writer.
                    param.blendMode = PESDKFileOverlaySpriteOptions.BlendMode.forValue(settings.blendMode.id) ?: throw NotImplementedError()
                    param.intensity = settings.intensity
                }
            }
        }
    }

    private fun writeAssetLibrary(): PESDKFileAssetLibrary? {
        // Without any temporary sticker assets, no asset library is written.
        if (pesdkStickerAssets.size < 1) {
            return null
        }

        return runSkipNull {
            PESDKFileAssetLibrary().also {
                it.assets = PESDKFileAssets().also { assets ->
                    assets.stickers = pesdkStickerAssets.values.toTypedArray()
                }
            }
        }
    }

    @Suppress("DuplicatedCode")
    @WorkerThread
    private fun loadImageInfo(): String {
        val loadState = settingsList[LoadState::class]
        // The source info is loaded before sourceSize and imageSource are read below.
        loadState.loadSourceInfo()

        imageRect = MultiRect.obtain(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
        imageAspect = imageRect.calculateAspect()

        val transformSettings = settingsList[TransformSettings::class]

        val cropRect = transformSettings.getRelativeCropRectInLimits(imageRect.obtainRounded())
        // Crop width and height in pixels, from the relative crop size times the image size.
        val cropWidth = cropRect.width() * imageRect.width()
        val cropHeight = cropRect.height() * imageRect.height()

        cropIsHorizontalFlipped = transformSettings.isHorizontalFlipped
        cropRotationValue = transformSettings.rotation

        // In a mirrored crop the rotation direction is reversed, so the stored rotation is
        // negated.
        if (cropIsHorizontalFlipped) cropRotationValue *= -1
        // The scale is the image side divided by the crop's smaller side, picking the image side
        // by orientation. Image 1000x800 with crop 500x800 at orientation 0: the crop width is
        // smaller, giving 1000 / 500 = 2.
        cropScaleValue =
            if (cropWidth < cropHeight)
                if (transformSettings.orientationRotation % 180 == 0)
                    imageRect.width() / cropWidth
                else
                    imageRect.height() / cropWidth
            else
                if (transformSettings.orientationRotation % 180 == 0)
                    imageRect.height() / cropHeight
                else
                    imageRect.width() / cropHeight

        // Target corners in top-left, top-right, bottom-right, bottom-left order on the unit
        // square. When mirrored, left and right are swapped so the mapping mirrors the content.
        val destinationJsonEdged =
            if (cropIsHorizontalFlipped) floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
            else floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

        // Crop corners in the same order, with x multiplied by the aspect so the rotation below is
        // not distorted.
        val cropEdges = floatArrayOf(
            (cropRect.left() * imageAspect).toFloat(), cropRect.top().toFloat(),
            (cropRect.right() * imageAspect).toFloat(), cropRect.top().toFloat(),
            (cropRect.right() * imageAspect).toFloat(), cropRect.bottom().toFloat(),
            (cropRect.left() * imageAspect).toFloat(), cropRect.bottom().toFloat()
        )

        val center = floatArrayOf(
            (cropRect.centerX() * imageAspect).toFloat(), cropRect.centerY().toFloat()
        )

        imageToCropCordMatrix.reset()

        // Rotating the corners by the negative crop rotation about the crop center places them on
        // the rotated crop as it lies over the source image.
        imageToCropCordMatrix.setRotate(-transformSettings.rotation, center[0], center[1])
        imageToCropCordMatrix.mapPoints(cropEdges)

        // Corner x values return to relative image units to match the input space of the finished
        // matrix.
        cropEdges[0] = cropEdges[0] / imageAspect.toFloat()
        cropEdges[2] = cropEdges[2] / imageAspect.toFloat()
        cropEdges[4] = cropEdges[4] / imageAspect.toFloat()
        cropEdges[6] = cropEdges[6] / imageAspect.toFloat()

        imageToCropCordMatrix.reset()
        // With four point pairs, setPolyToPoly builds a mapping that sends each crop corner to its
        // unit-square corner, so points inside the crop map into 0..1.
        imageToCropCordMatrix.setPolyToPoly(cropEdges, 0, destinationJsonEdged, 0, 4)

        val imageSource = loadState.imageSource
        // Without an image source, or without a known format, the type is written as "video".
        return imageSource?.imageFormat?.mimeType ?: "video"
    }

    private class PESDKFileOperationsList : ArrayList<PESDKFileOperation>() {
        /**
         * Returns this so calls chain, and skips null operations so the result holds only the
         * operations actually written.
         */
        fun addNullSafe(pesdkFileOperation: PESDKFileOperation?): PESDKFileOperationsList {
            if (pesdkFileOperation != null) super.add(pesdkFileOperation)
            return this
        }
    }

}
