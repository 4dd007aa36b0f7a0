/*
 * Tests FileMapper in two ways: parseUri, which turns a bare or typed resource name into an
 * android.resource URI, and the generic reader, which fills a plain class from a map of JSON
 * values and writes it back. The reading test leaves some fields out and gives numbers as whole
 * ints, to show how missing fields and ints are handled.
 */
package ly.img.android.serializer._3.type

import android.content.ContextWrapper
import ly.img.android.IMGLY
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions.BlendMode
import ly.img.android.serializer._3._0._0.PESDKFileVector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A class of the test's own, read and written by the generic mapper. */
class MappedSample {
    var name = "sample"
    @get:Required var count = 0
    /**
     * A public JVM field rather than a property, so the mapper must handle both kinds of member.
     */
    @JvmField var ratio = 0.5
    var blendMode = BlendMode.NORMAL
    var points: Array<PESDKFileVector>? = null
    var version: IMGLYJsonSemVersion? = null
    var weights: FloatArray? = null
}

@RunWith(RobolectricTestRunner::class)
class FileMapperTest {
    @Test
    fun parseUriResolvesAssetNames() {
        IMGLY.initSDK(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = "android"
        })

        assertEquals("https://example.com/a.png", FileMapper.parseUri("https://example.com/a.png").toString())
        // A bare name is expected to resolve to the drawable of the package that the wrapped
        // context reports, here android.
        assertEquals("android.resource://android/drawable/ic_delete", FileMapper.parseUri("ic_delete").toString())
        assertEquals("android.resource://android/raw/fallbackring", FileMapper.parseUri("fallbackring").toString())
        // A type/name prefix picks the resource type directly.
        assertEquals("android.resource://android/string/ok", FileMapper.parseUri("string/ok").toString())
        // A name that no resource matches comes back unchanged as plain text.
        assertEquals("no_such_asset", FileMapper.parseUri("no_such_asset").toString())
    }

    @Test
    fun theGenericMapperReadsAndWritesAnyClass() {
        val reader = FileMapper.getReader(MappedSample::class.java)
        // count is left out of the input, so it keeps its default 0. ratio is given as the Int 2
        // and is read as 2.0.
        val sample = reader.readObjectMap(
            mapOf(
                "name" to "read", "ratio" to 2, "blendMode" to "color-burn",
                "points" to arrayListOf(mapOf("x" to 1, "y" to 0.5)), "version" to "3.10.0", "weights" to arrayListOf(0.25, 1)
            )
        )
        assertEquals("read", sample.name)
        assertEquals(2.0, sample.ratio, 0.0)
        assertEquals(BlendMode.COLOR_BURN, sample.blendMode)
        assertEquals(PESDKFileVector(1.0, 0.5), sample.points!!.single())

        // On writing, ints come back widened: ratio becomes 2.0 and x becomes 1.0. The weights
        // become floats, and arrays become lists.
        assertEquals(
            mapOf(
                "name" to "read", "count" to 0, "ratio" to 2.0, "blendMode" to "color-burn",
                "points" to listOf(mapOf("x" to 1.0, "y" to 0.5)), "version" to "3.10.0", "weights" to listOf(0.25f, 1f)
            ),
            reader.writeObject(sample)
        )
        // Fields left at their defaults are omitted, except the required count.
        assertEquals(mapOf("count" to 0), reader.writeObject(MappedSample()))
    }
}
