/*
 * Checks that FileMapper reads exported JSON back into the PESDKFile model. Each test exports
 * ExportExample.editorState with IMGLYFileWriter, parses it with IMGLYJsonReader into a map, and
 * reads that map into the model. It then writes the model again through FileMapper.writeFrom and
 * IMGLYJsonWriter and expects the same map. Further checks look at the classes readByType picked
 * and at single values.
 */
package ly.img.android.serializer._3.type

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.serializer._3.ExportExample
import ly.img.android.serializer._3.IMGLYFileWriter
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileMapperReadTest {
    /**
     * The unchecked cast changes only the static type and does not copy or check the map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(map: Map<String, Any?>) = FileMapper.readFrom(map as Map<String, Any>)

    /**
     * Writes the model and parses the text back, so the result can be compared with a map from
     * IMGLYJsonReader.
     */
    private fun writtenAgain(file: PESDKFile) = IMGLYJsonReader.readJson(IMGLYJsonWriter.writerJsonAsString(FileMapper.writeFrom(file)))

    @Test
    fun aWrittenFileReadsBackIntoTheModelAndWritesTheSameJsonAgain() {
        val settings = ExportExample.editorState()
        // Each pass sets one mode on the shared settings, so after the loop the state keeps
        // GAUSSIAN for the checks below.
        val focusTypes = listOf(
            FocusSettings.MODE.LINEAR, FocusSettings.MODE.RADIAL, FocusSettings.MODE.MIRRORED, FocusSettings.MODE.GAUSSIAN
        ).map { mode ->
            settings[FocusSettings::class].focusMode = mode
            val map = IMGLYJsonReader.readJson(IMGLYFileWriter(settings).writeJsonAsString())
            // In the written order, transform, orientation, filter and adjustments come first, so
            // operations[4] is the focus operation.
            val file = read(map)
            assertEquals(map, writtenAgain(file))
            (file.operations[4] as PESDKFileFocusOperation).options::class
        }
        // In every mode, the focus options' type chose the class through the focus TYPES map.
        assertEquals(listOf(PESDKFileLinearFocus::class, PESDKFileRadialFocus::class, PESDKFileMirroredFocus::class, PESDKFileGaussianFocus::class), focusTypes)

        val file = read(IMGLYJsonReader.readJson(IMGLYFileWriter(settings).writeJsonAsString()))
        assertEquals("3.10.0", file.version.toString())
        assertEquals(PESDKFileMeta.Platform.ANDROID, file.meta.platform)
        assertEquals(200, file.image.width)
        assertEquals(
            listOf(
                PESDKFileTransformOperation::class, PESDKFileOrientationOperation::class, PESDKFileFilterOperation::class,
                PESDKFileAdjustmentsOperation::class, PESDKFileFocusOperation::class, PESDKFileSpriteOperation::class,
                PESDKFileAudioOperation::class, PESDKFileTrimOperation::class
            ),
            file.operations.map { it::class }
        )
        // 1600.0 is the fixed width from the aspect config in editorState.
        assertEquals(1600.0, (file.operations[0] as PESDKFileTransformOperation).options.dimensions!!.width, 0.0)
        val sprites = (file.operations[5] as PESDKFileSpriteOperation).options.sprites
        assertEquals(
            listOf(
                PESDKFileTextSprite::class, PESDKFileTextDesignSprite::class, PESDKFileStickerSprite::class,
                PESDKFileFrameSprite::class, PESDKFileOverlaySprite::class, PESDKFileBrushSprite::class
            ),
            sprites.map { it::class }
        )
        (sprites[0] as PESDKFileTextSprite).options.run {
            // LEFT comes from Paint.Align.LEFT in editorState. The text color, which editorState
            // never sets, reads back as Color.WHITE.
            assertEquals(PESDKFileTextSpriteOptions.Alignment.LEFT, alignment)
            assertEquals(Color.WHITE, color.rgba.value)
        }
        // AbsAsset("multiply") in editorState reads back as the MULTIPLY constant.
        assertEquals(PESDKFileOverlaySpriteOptions.BlendMode.MULTIPLY, (sprites[4] as PESDKFileOverlaySprite).options.blendMode)
        // The points array must have PESDKFileVector as its element type.
        assertEquals(PESDKFileVector::class.java, (sprites[5] as PESDKFileBrushSprite).options.paths[0].points.javaClass.componentType)
        assertEquals("my_sticker", file.assetLibrary!!.assets.stickers[0].identifier)
    }

    /**
     * An input key that no property matches is skipped, and writing the model again gives the map
     * without that key.
     */
    @Test
    fun aKeyWithoutPropertyIsSkippedAndTheRestRead() {
        val map = IMGLYJsonReader.readJson(IMGLYFileWriter(ExportExample.editorState()).writeJsonAsString())
        val file = read(map + ("comment" to "not in the model"))
        assertEquals(map, writtenAgain(file))
    }
}
