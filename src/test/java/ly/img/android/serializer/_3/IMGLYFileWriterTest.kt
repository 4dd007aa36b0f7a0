/*
 * Drives IMGLYFileWriter over editor settings and checks the JSON it writes. The JSON is parsed
 * with org.json for field checks and with IMGLYJsonReader for whole-map comparisons. Most tests
 * start from state(), which loads only a 200 x 100 PNG, then set the values under test and export
 * again after each change. The helpers find an operation by type and unwrap its options, list the
 * types in an array, and compare vectors within a tolerance.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.StringWriter
import java.util.Base64
import kotlin.math.PI
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AspectConfig
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.ImageSource
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.serializer._3.type.IMGLYJsonReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IMGLYFileWriterTest {
    /**
     * Every Feature is on by default, and a test passes a smaller array to turn features off.
     */
    private fun state(features: Array<Feature> = Feature.values()) = SettingsList(*features).also {
        it[LoadState::class].imageSource = ImageSource(ExportExample.pngBytes(200, 100))
    }

    /**
     * Each call writes the settings as they are at that moment, so one test can export, change a
     * value and export again.
     */
    private fun export(settings: SettingsList) = JSONObject(IMGLYFileWriter(settings).writeJsonAsString())

    private fun types(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("type") }

    /**
     * Returns the options of the first operation whose type matches, or null when none does.
     */
    private fun JSONObject.operation(type: String): JSONObject? = getJSONArray("operations").let { operations ->
        (0 until operations.length()).map { operations.getJSONObject(it) }.firstOrNull { it.getString("type") == type }
    }?.getJSONObject("options")

    /**
     * The !! makes a test fail at once when no sprite operation was written.
     */
    private fun JSONObject.sprites() = operation("sprite")!!.getJSONArray("sprites")

    /**
     * optDouble counts a missing x or y as 0, so the check holds whether or not the writer leaves
     * zero coordinates out.
     */
    private fun assertVector(x: Double, y: Double, vector: JSONObject) {
        assertEquals(x, vector.optDouble("x", 0.0), 1e-6)
        assertEquals(y, vector.optDouble("y", 0.0), 1e-6)
    }

    @Test
    fun exportWritesTheWholeEditorStateThroughEveryOutput() {
        val writer = IMGLYFileWriter(ExportExample.editorState())
        val json = JSONObject(writer.writeJsonAsString())

        // Neither version string is set anywhere in editorState.
        assertEquals("3.10.0", json.getString("version"))
        json.getJSONObject("meta").run {
            assertEquals("android", getString("platform"))
            assertEquals("10.0.0", getString("version"))
            assertEquals(true, has("createdAt"))
        }
        json.getJSONObject("image").run {
            assertEquals(200, getInt("width"))
            assertEquals(100, getInt("height"))
            assertEquals("image/png", getString("type"))
        }
        val operations = json.getJSONArray("operations")
        // Every kind of operation is expected, each with an options object, because editorState
        // changes something in each of them.
        assertEquals(listOf("transform", "orientation", "filter", "adjustments", "focus", "sprite", "audio", "trim"), types(operations))
        (0 until operations.length()).forEach { assertEquals(true, operations.getJSONObject(it).has("options")) }
        assertEquals(listOf("text", "textdesign", "sticker", "frame", "overlay", "brush"), types(json.sprites()))
        val asset = json.getJSONObject("assetLibrary").getJSONObject("assets").getJSONArray("stickers").getJSONObject(0)
        assertEquals("my_sticker", asset.getString("identifier"))
        assertEquals("image/png", asset.getJSONObject("raster").getString("mediaType"))
        // The embedded data must match, byte for byte, a fresh PNG made with the same arguments.
        assertEquals(Base64.getEncoder().encodeToString(ExportExample.pngBytes(8, 8, Color.GREEN)), asset.getJSONObject("raster").getString("data"))

        // "meta", which holds createdAt, is removed before each comparison. Only the rest must
        // then match across the string, bytes, file, OutputStream and Writer outputs.
        val expected = IMGLYJsonReader.readJson(writer.writeJsonAsString()) - "meta"
        assertEquals(expected, IMGLYJsonReader.readJson(writer.writeJsonAsBytes()) - "meta")
        val file = File.createTempFile("export", ".json").apply { deleteOnExit() }
        writer.writeJson(file)
        assertEquals(expected, IMGLYJsonReader.readJson(file) - "meta")
        val stream = ByteArrayOutputStream().also { writer.writeJson(it) }
        assertEquals(expected, IMGLYJsonReader.readJson(stream.toByteArray()) - "meta")
        val text = StringWriter().also { writer.writeJson(it) }
        assertEquals(expected, IMGLYJsonReader.readJson(text.toString()) - "meta")
    }

    /**
     * A fresh state writes only the transform operation. Orientation and filter appear once they
     * differ from their defaults.
     */
    @Test
    fun defaultsAreLeftOutAndSetValuesWritten() {
        val settings = state()
        assertEquals(listOf("transform"), types(export(settings).getJSONArray("operations")))

        settings[TransformSettings::class].orientationRotation = 180
        settings[FilterSettings::class].filter = AbsAsset("imgly_lut_bw")
        export(settings).run {
            assertEquals(180, operation("orientation")!!.getInt("rotation"))
            assertEquals("imgly_lut_bw", operation("filter")!!.getString("identifier"))
        }
    }

    @Test
    fun transformWritesTheRelativeCropAndSwapsItOnAQuarterTurn() {
        val settings = state()
        settings[TransformSettings::class].apply {
            // On the 200 x 100 image, the crop 20..180 by 10..90 becomes start (0.1, 0.1) and end
            // (0.9, 0.9).
            cropRect = MultiRect.obtain(20, 10, 180, 90)
            orientationOffsetRotation = -90
            aspectConfig = AspectConfig(1080.0, 540.0, isHasFixedSize = true)
        }
        export(settings).operation("transform")!!.run {
            assertVector(0.1, 0.1, getJSONObject("start"))
            assertVector(0.9, 0.9, getJSONObject("end"))
            // An offset of -90 degrees is expected as 1.5 pi radians, which is 270 degrees.
            assertEquals(1.5 * PI, getDouble("rotation"), 1e-9)
            assertEquals(1080.0, getJSONObject("dimensions").getDouble("width"), 0.0)
        }

        // After a 270 degree turn, the expected corners keep the crop's center (100, 50) but swap
        // its 160 x 80 size to 80 x 160. x then runs 60..140, which is 0.3..0.7, and y runs
        // -30..130, which is -0.3..1.3.
        settings[TransformSettings::class].orientationRotation = 270
        export(settings).operation("transform")!!.run {
            assertVector(0.3, -0.3, getJSONObject("start"))
            assertVector(0.7, 1.3, getJSONObject("end"))
        }
    }

    @Test
    fun adjustmentsConvertContrastGammaAndShadows() {
        val settings = state()
        val adjustments = settings[ColorAdjustmentSettings::class]
        // The expected pairs show the mapping by example: positive contrast 0.6 comes out as 0.3
        // and shadow 0.8 as 0.4, while later a negative contrast of -0.4 stays -0.4.
        adjustments.apply { contrast = 0.6f; gamma = 0.75f; shadow = 0.8f }
        export(settings).operation("adjustments")!!.run {
            assertEquals(0.3, getDouble("contrast"), 1e-6)
            assertEquals(-0.5, getDouble("gamma"), 1e-6)
            assertEquals(0.4, getDouble("shadows"), 1e-6)
        }
        adjustments.apply { contrast = -0.4f; gamma = 1.5f }
        export(settings).operation("adjustments")!!.run {
            assertEquals(-0.4, getDouble("contrast"), 1e-6)
            assertEquals(0.5, getDouble("gamma"), 1e-6)
        }
    }

    @Test
    fun eachFocusModeWritesItsOptions() {
        val settings = state()
        val focus = settings[FocusSettings::class].apply {
            intensity = 4f
            focusInnerRadius = 0.1
            focusOuterRadius = 0.3
        }
        // Sets the mode, exports, and checks that the focus options carry the mode name in lower
        // case as their type. It returns the inner options, or null when no focus operation is
        // written.
        fun focusOptions(mode: FocusSettings.MODE): JSONObject? {
            focus.focusMode = mode
            return export(settings).operation("focus")?.also { assertEquals(mode.name.lowercase(), it.getString("type")) }
                ?.getJSONObject("options")
        }

        // All expected values use intensity 4 with radii 0.1 and 0.3 on the full 200 x 100 image.
        focusOptions(FocusSettings.MODE.LINEAR)!!.run {
            assertVector(0.5, 0.5, getJSONObject("start"))
            assertVector(0.5, 0.4, getJSONObject("end"))
            assertEquals(0.2, getDouble("blurRadius"), 1e-6)
        }
        focusOptions(FocusSettings.MODE.RADIAL)!!.run {
            assertVector(0.55, 0.5, getJSONObject("end"))
            assertEquals(0.2, getDouble("gradientRadius"), 1e-6)
        }
        focusOptions(FocusSettings.MODE.MIRRORED)!!.run {
            assertVector(0.45, 0.5, getJSONObject("start"))
            assertVector(0.55, 0.5, getJSONObject("end"))
            assertEquals(0.1, getDouble("size"), 1e-6)
            assertEquals(0.2, getDouble("gradientSize"), 1e-6)
        }
        assertEquals(0.2, focusOptions(FocusSettings.MODE.GAUSSIAN)!!.getDouble("blurRadius"), 1e-6)
        assertNull(focusOptions(FocusSettings.MODE.NO_FOCUS))

        // A crop of half the image's height doubles every size.
        settings[TransformSettings::class].cropRect = MultiRect.obtain(50, 25, 150, 75)
        // Each call sets the mode again, so these three lines switch back through RADIAL, MIRRORED
        // and LINEAR on the smaller crop.
        assertEquals(0.4, focusOptions(FocusSettings.MODE.RADIAL)!!.getDouble("gradientRadius"), 1e-6)
        assertEquals(0.4, focusOptions(FocusSettings.MODE.MIRRORED)!!.getDouble("blurRadius"), 1e-6)
        assertEquals(0.4, focusOptions(FocusSettings.MODE.LINEAR)!!.getDouble("blurRadius"), 1e-6)
    }

    /**
     * Two layers share one temporary asset, and a third asset reuses its source without being
     * temporary.
     */
    @Test
    fun stickersEmbedTemporaryImagesOnceAndTakeTheirModesTint() {
        val settings = state()
        val temporary = ImageStickerAsset("temporary", ImageSource(ExportExample.pngBytes(4, 4)), isTemporary = true)
        // Because colorized is not marked temporary, only one asset is expected in the library.
        val colorized = ImageStickerAsset("colorized", temporary.stickerSource, optionMode = ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER)
        settings[LayerListSettings::class].layerSettingsList.apply {
            add(ImageStickerLayerSettings(temporary).apply { tintColor = Color.BLUE })
            add(ImageStickerLayerSettings(temporary))
            add(ImageStickerLayerSettings(colorized).apply { inkColor = Color.RED; tintColor = Color.BLUE })
        }
        val json = export(settings)

        val stickers = json.getJSONObject("assetLibrary").getJSONObject("assets").getJSONArray("stickers")
        assertEquals(1, stickers.length())
        assertEquals("temporary", stickers.getJSONObject(0).getString("identifier"))
        val sprites = json.sprites()
        assertEquals(3, sprites.length())
        fun tint(index: Int) = sprites.getJSONObject(index).getJSONObject("options").optJSONObject("tintColor")?.getJSONArray("rgba")?.toString()
        // rgba parts run from 0 to 1, so Color.BLUE is [0,0,1,1]. For the COLORIZED_STICKER layer
        // the expected tint is red, its inkColor, and not the blue tintColor set with it.
        assertEquals("[0,0,1,1]", tint(0))
        assertNull(tint(1))
        assertEquals("[1,0,0,1]", tint(2))
    }

    /**
     * With only Feature.STICKER enabled, the text layer is dropped while the sticker stays.
     */
    @Test
    fun aSpriteOfADisabledFeatureIsLeftOut() {
        val settings = state(arrayOf(Feature.STICKER))
        settings[LayerListSettings::class].layerSettingsList.apply {
            add(TextLayerSettings(TextStickerConfig("Hello", AbsAsset("imgly_font_open_sans"))))
            add(ImageStickerLayerSettings(ImageStickerAsset("sticker", ImageSource(ExportExample.pngBytes(4, 4)))))
        }
        assertEquals(listOf("sticker"), types(export(settings).sprites()))
    }

    /**
     * A negative start counts as unset, and no end is set, so no trim operation is expected.
     */
    @Test
    fun aTrimWithBothEndsUnsetIsLeftOut() {
        val settings = state()
        settings[TrimSettings::class].startTimeInNanoseconds = -5
        assertNull(export(settings).operation("trim"))
    }

    @Test
    fun aNullStreamOrAnUnknownBlendModeStopsTheExport() {
        assertThrows(IOException::class.java) { IMGLYFileWriter(state()).writeJson(null as OutputStream?) }

        val settings = state()
        settings[OverlaySettings::class].apply {
            overlayAsset = OverlayAsset("imgly_overlay_golden")
            blendMode = AbsAsset("luminosity")
        }
        // Putting the overlay settings into the layer list makes the writer reach their blend
        // mode, and "luminosity" is not among BlendMode's constants.
        settings[LayerListSettings::class].layerSettingsList.add(settings[OverlaySettings::class])
        assertThrows(NotImplementedError::class.java) { IMGLYFileWriter(settings).writeJsonAsString() }
        // No read lock on the layer list may still be held after the failed export.
        assertEquals(0, settings[LayerListSettings::class].layerLock.readLockCount)
    }
}
