/*
 * Checks that IMGLYJsonReader and IMGLYJsonWriter agree on every input and output form (text,
 * bytes, Reader, File, stream, Writer). It also checks how the colour, date and semver value types
 * parse and print. Each value written here is expected to read back equal to the original map.
 */
package ly.img.android.serializer._3.type

import android.graphics.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IMGLYJsonTest {
    @Test
    fun jsonTextReadsIntoMapsAndListsAndIsWrittenFromThem() {
        val text = """{"a":1,"b":[true,{"c":"d"}]}"""
        // Whole numbers are expected back as Int, and JSON objects as maps.
        val expected = mapOf("a" to 1, "b" to listOf(true, mapOf("c" to "d")))
        val file = File.createTempFile("json", ".json").apply { deleteOnExit() }
        file.writeText(text)
        // Records close() so the test can assert that reading from a stream closes it.
        val stream = object : ByteArrayInputStream(text.toByteArray()) {
            var closed = false
            override fun close() {
                closed = true
            }
        }
        listOf(
            IMGLYJsonReader.readJson(text), IMGLYJsonReader.readJson(text.toByteArray()),
            IMGLYJsonReader.readJson(StringReader(text)), IMGLYJsonReader.readJson(file), IMGLYJsonReader.readJson(stream)
        ).forEach { assertEquals(expected, it) }
        assertTrue(stream.closed)

        val writer = StringWriter().also { IMGLYJsonWriter.writerJson(expected, it) }
        val output = ByteArrayOutputStream().also { IMGLYJsonWriter.writerJson(expected, it) }
        IMGLYJsonWriter.writerJson(expected, file)
        // The File write replaces the earlier text, so reading the file again checks the writer's
        // output.
        listOf(
            IMGLYJsonReader.readJson(IMGLYJsonWriter.writerJsonAsString(expected)),
            IMGLYJsonReader.readJson(IMGLYJsonWriter.writerJsonAsByteArray(expected)),
            IMGLYJsonReader.readJson(writer.toString()), IMGLYJsonReader.readJson(output.toByteArray()),
            IMGLYJsonReader.readJson(file)
        ).forEach { assertEquals(expected, it) }
    }

    @Test
    fun colorReadsRgbOrRgbaAndWritesRgba() {
        val color = IMGLYJsonColor()
        // Components range over 0 to 1 and may be Int, Double or Float. With three values the
        // colour is opaque.
        color.parseRaw(listOf(1, 0.0, 0f))
        assertEquals(Color.RED, color.value)
        // The fourth value is alpha: 0.5 × 255 = 127.5, which is expected to give 128.
        color.parseRaw(listOf(0, 0, 1, 0.5))
        assertEquals(Color.argb(128, 0, 0, 255), color.value)
        // A list of two values leaves the previous colour unchanged.
        color.parseRaw(listOf(1, 1))
        assertEquals(Color.argb(128, 0, 0, 255), color.value)
        color.parseRaw(listOf(0, -0.5, 0))
        assertEquals(Color.GREEN, color.value)
        color.value = Color.argb(51, 102, 153, 204)
        // The colour is written as r, g, b, a fractions: 102/255 = 0.4, 153/255 = 0.6, 204/255 =
        // 0.8 and 51/255 = 0.2.
        assertEquals(listOf(0.4f, 0.6f, 0.8f, 0.2f), color.writeRaw())
        assertEquals(color, IMGLYJsonColor().apply { parseRaw(color.writeRaw()) })
    }

    @Test
    fun dateReadsZuluOrOffsetTimeAndWritesItBack() {
        val time = Instant.parse("2026-12-12T20:11:12Z").toEpochMilli()
        val zulu = IMGLYJsonDate().apply { parseRaw("2026-12-12T20:11:12Z") }
        assertEquals(time, zulu.time)
        // 21:11 at +01:00 is the same instant as 20:11 in UTC.
        assertEquals(time, IMGLYJsonDate().apply { parseRaw("2026-12-12T21:11:12+01:00") }.time)
        assertEquals(time, IMGLYJsonDate().apply { parseRaw(zulu.toString()) }.time)
        // time falls on a whole second, so time + 999 stays within that second and time + 1000
        // moves to the next. Only the first is expected to compare equal.
        assertEquals(zulu, IMGLYJsonDate().apply { this.time = time + 999 })
        assertNotEquals(zulu, IMGLYJsonDate().apply { this.time = time + 1000 })
    }

    @Test
    fun semVersionParsesAndWritesItsText() {
        // A two-digit minor number must survive the parse and print.
        assertEquals("3.10.0", IMGLYJsonSemVersion.parse("3.10.0").toString())
    }
}
