/*
 * Holds a packed ARGB color int and converts it to and from a JSON-style list of channel
 * fractions. parseRaw accepts [r, g, b] or [r, g, b, a] and writeRaw always emits [r, g, b, a].
 * Equality and hashing use only the packed value.
 */
package ly.img.android.serializer._3.type

import android.graphics.Color
import android.util.Log
import kotlin.math.roundToInt

class IMGLYJsonColor @JvmOverloads constructor(var value: Int = Color.TRANSPARENT) {

  fun parseRaw(obj: Any?) {
    // Anything that is not a List, including null, leaves value untouched.
    val list = obj as? List<*> ?: return

    try {
      val rgba = when (list.size) {
        3 -> Color.argb(255,
            convertPart(obj, list[0]),
            convertPart(obj, list[1]),
            convertPart(obj, list[2]))
        // Input order is RGBA, so alpha comes from the last element even though Color.argb takes
        // it first.
        4 -> Color.argb(convertPart(obj, list[3]),
            convertPart(obj, list[0]),
            convertPart(obj, list[1]),
            convertPart(obj, list[2]))
        else -> {
          Log.e("ConfigLoader", "Color array must have 3 value for RGB or 4 values for RGBA, but the value is $obj")
          // Wrong lengths log an error and reassign the current value, so nothing changes.
          value
        }
      }
      value = rgba
    } catch (e: Exception) {
      Log.e("ConfigLoader", "can't parse color value $obj")
    }
  }

  // Maps a channel value in 0.0..1.0 to 0..255, falling back to 255 for invalid parts.
  private fun convertPart(obj: Any?, part: Any?): Int {
    val value = when (part) {
      is Int -> part.toDouble()
      is Float -> part.toDouble()
      is Double -> part
      else -> null
    }
    if (value != null && value in 0.0..1.0) {
      // For example, 0.5 gives 127.5, which rounds to 128. An Int part is only valid as 0 or 1.
      return (value * 255f).roundToInt()
    }

    Log.e("IMGLY", "can't read color, value parts must be in range 0.0 - 1.0 $obj")
    return 255
  }

  fun writeRaw(): Any? {
    // Each channel becomes a fraction, so 128 gives about 0.50196, which parses back to 128.
    return arrayListOf(Color.red(value) / 255f,
        Color.green(value) / 255f,
        Color.blue(value) / 255f,
        Color.alpha(value) / 255f
    )
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as IMGLYJsonColor

    if (value != other.value) return false

    return true
  }

  override fun hashCode(): Int = value

  override fun toString(): String = "IMGLYJsonColor(value=$value)"
}
