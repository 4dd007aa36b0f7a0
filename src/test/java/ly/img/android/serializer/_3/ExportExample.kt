/*
 * Serves both as a runnable export and as a shared fixture. export writes the editorState to a
 * file and prints it. pngBytes and editorState sit in the companion so that IMGLYFileWriterTest
 * and FileMapperReadTest build the same state. Many of those tests' expected values come straight
 * from the settings made here, such as the sprite order, the "my_sticker" asset and the 1600
 * output width.
 */
package ly.img.android.serializer._3

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.io.File
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbsAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
import ly.img.android.pesdk.backend.model.state.AspectConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.Brush
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.ImageSource
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.PaintChunk
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.FloatPointList
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: builds an edited image's state from the editor host's stand-ins, writes it as
 * JSON to target/example.json and prints it. The README's example command runs it; the test
 * suite does not.
 */
@RunWith(RobolectricTestRunner::class)
class ExportExample {
    @Test
    fun export() {
        // The path is relative, so it resolves against the working directory the run starts in.
        val file = File("target/example.json")
        IMGLYFileWriter(editorState()).writeJson(file)
        // The file is read back and parsed before printing, so the output shows the written JSON,
        // indented by two spaces.
        println(JSONObject(file.readText()).toString(2))
    }

    companion object {
        /**
         * Fills an ARGB_8888 bitmap with one color and compresses it as PNG at quality 100 into a
         * memory stream. The writer test compares an embedded sticker with the bytes of a second
         * call, so it relies on equal arguments giving equal bytes.
         */
        fun pngBytes(width: Int, height: Int, color: Int = Color.BLUE): ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()

        /** A 200 x 100 PNG, cropped, turned and flipped, with every kind of edit. */
        fun editorState(): SettingsList = SettingsList(*Feature.values()).also { settings ->
            settings.saveUriPermissions = true
            // Crop and focus values are written relative to this 200 x 100 size, and the writer
            // test expects this width and height in "image".
            settings[LoadState::class].imageSource = ImageSource(pngBytes(200, 100))
            settings[TransformSettings::class].apply {
                cropRect = MultiRect.obtain(20, 10, 180, 90)
                orientationRotation = 90
                isHorizontalFlipped = true
                // The read test expects 1600.0 back as the transform's dimensions width.
                aspectConfig = AspectConfig(1600.0, 800.0, isHasFixedSize = true)
            }
            settings[FilterSettings::class].apply {
                filter = AbsAsset("imgly_lut_bw")
                intensity = 0.8f
            }
            settings[ColorAdjustmentSettings::class].apply {
                contrast = 0.6f
                gamma = 0.75f
                shadow = 0.8f
            }
            settings[FocusSettings::class].apply {
                focusMode = FocusSettings.MODE.RADIAL
                intensity = 4f
                focusInnerRadius = 0.1
                focusOuterRadius = 0.3
            }
            settings[FrameSettings::class].frameConfig = FrameAsset("imgly_frame_dia")
            settings[OverlaySettings::class].apply {
                overlayAsset = OverlayAsset("imgly_overlay_golden")
                // The blend mode is given by its identifier, and the read test expects "multiply"
                // to come back as BlendMode.MULTIPLY.
                blendMode = AbsAsset("multiply")
            }
            settings[BrushSettings::class].painting.paintChunks +=
                PaintChunk(FloatPointList(floatArrayOf(0.2f, 0.2f, 0.8f, 0.8f)), Brush(0.01f, Color.RED, 0.5f))
            settings[AudioOverlaySettings::class].audioOverlay = AbsAsset("imgly_audio_elsewhere")
            // 2_000_000_000 ns is 2 s. With only the end set, a trim operation is still expected
            // in the written list.
            settings[TrimSettings::class].endTimeInNanoseconds = 2_000_000_000L
            // This layer order is the sprite order the tests expect: text, textdesign, sticker,
            // frame, overlay, brush.
            settings[LayerListSettings::class].layerSettingsList.apply {
                add(TextLayerSettings(TextStickerConfig("Hello", AbsAsset("imgly_font_open_sans"), align = Paint.Align.LEFT)))
                add(TextDesignLayerSettings(AbsAsset("imgly_text_design_blocks")).apply { text = "Hi"; seed = 42L })
                // Being temporary, this sticker's PNG is embedded in assetLibrary as "my_sticker".
                // The writer test compares that data with the base64 of pngBytes(8, 8,
                // Color.GREEN).
                add(ImageStickerLayerSettings(ImageStickerAsset("my_sticker", ImageSource(pngBytes(8, 8, Color.GREEN)), isTemporary = true)))
                // These references put the frame, overlay and brush settings into the layer list,
                // which is where their sprites take these last three places.
                add(AbsStaticLayerReferance(FrameSettings::class))
                add(AbsStaticLayerReferance(OverlaySettings::class))
                add(AbsStaticLayerReferance(BrushSettings::class))
            }
        }
    }
}
