/*
 * Converts nested maps, lists and arrays into org.json trees with dataToJson. It then writes the
 * JSON text as a String, as UTF-8 bytes, or to a stream, writer or file.
 */
package ly.img.android.serializer._3.type

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.Writer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IMGLYJsonWriter {
  fun writerJson(data: Map<String, Any?>, output: OutputStream) {
    // The stream is not closed here. Only the File overload closes its own stream.
    output.write(writerJsonAsString(data).toByteArray(Charsets.UTF_8))
  }

  fun writerJsonAsByteArray(data: Map<String, Any?>): ByteArray {
    return writerJsonAsString(data).toByteArray(Charsets.UTF_8)
  }

  fun writerJson(data: Map<String, Any?>, output: Writer) {
    output.write(writerJsonAsString(data))
  }

  fun writerJson(data: Map<String, Any?>, output: File) {
    FileOutputStream(output).use { writerJson(data, it) }
  }

  fun writerJsonAsString(data: Map<String, Any?>): String {
    return dataToJson(data).toString()
  }

  @Throws(JSONException::class)
  fun dataToJson(data: Any?): Any? {
    return when (data) {
      is Map<*, *> -> {
        val wrappedHashMap = JSONObject()
        // Keys go through toString, so a key 1 becomes "1". Keys that become the same string
        // overwrite each other, and the last one wins.
        data.forEach { entry -> wrappedHashMap.put(entry.key.toString(), dataToJson(entry.value)) }
        wrappedHashMap
      }
      is List<*> -> {
        val wrappedList = JSONArray()
        data.forEach { entry -> wrappedList.put(dataToJson(entry)) }
        wrappedList
      }
      is Array<*> -> {
        val wrappedList = JSONArray()
        data.forEach { entry -> wrappedList.put(dataToJson(entry)) }
        wrappedList
      }
      else -> data
    }
  }
}
