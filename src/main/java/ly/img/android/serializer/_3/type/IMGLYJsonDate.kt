package ly.img.android.serializer._3.type

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

@WriteAsString
class IMGLYJsonDate : Date() {

  fun parseRaw(value: String) {
    // The input "Z" suffix is rewritten to "+00:00" so this offset pattern can parse UTC
    // timestamps.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
    val date = sdf.parse(value.replace("Z", "+00:00"))
    // If parsing gives no date, the current time value is kept.
    time = date?.time ?: time
  }

  override fun toString(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
    return sdf.format(this)
  }

  /**
   * Dates within one second count as equal, because the text form drops milliseconds.
   */
  override fun equals(other: Any?) = other === this ||
      other?.javaClass == javaClass &&
      abs(time - (other as Date).time) < 1000

  // Dates that count as equal may lie in different seconds, so all share one hash code.
  override fun hashCode() = javaClass.hashCode()
}
