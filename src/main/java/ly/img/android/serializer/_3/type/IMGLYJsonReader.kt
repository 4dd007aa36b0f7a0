/*
 * Parses JSON text into plain Kotlin maps and lists. Every readJson overload reduces its input to
 * one string, and readRawData builds a JSONObject from it. toMap and toList then recurse, so
 * nested objects become HashMaps and arrays become ArrayLists.
 */
package ly.img.android.serializer._3.type

import java.io.File
import java.io.InputStream
import java.io.Reader
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IMGLYJsonReader {
  @JvmOverloads
  fun readJson(input: InputStream, readInputImage: Boolean = false): Map<String, Any?> {
    // use closes the stream after its text is read.
    return input.use {
      readRawData(it.bufferedReader().readText())
    }
  }

  @JvmOverloads
  fun readJson(input: ByteArray, readInputImage: Boolean = false): Map<String, Any?> {
    // Bytes are decoded with the platform default charset.
    return readRawData(String(input, Charset.defaultCharset()))
  }

  @JvmOverloads
  fun readJson(input: Reader, readInputImage: Boolean = false): Map<String, Any?> {
    return readRawData(input.readText())
  }

  @JvmOverloads
  fun readJson(input: File, readInputImage: Boolean = false): Map<String, Any?> {
    return readRawData(input.readText())
  }

  @JvmOverloads
  fun readJson(input: String, readInputImage: Boolean = false): Map<String, Any?> {
    return readRawData(input)
  }

  private fun readRawData(data: String): Map<String, Any?> {
    // The JSONObject constructor throws JSONException unless the text is a JSON object, so a
    // top-level array is rejected.
    return jsonToMap(JSONObject(data))
  }

  @Throws(JSONException::class)
  fun jsonToMap(json: JSONObject): Map<String, Any?> {
    var retMap: Map<String, Any?> = HashMap()

    // If the object is JSONObject.NULL, an empty map is returned instead of converting it.
    if (json !== JSONObject.NULL) {
      retMap = toMap(json)
    }
    return retMap
  }

  @Throws(JSONException::class)
  fun toMap(jsonObject: JSONObject): Map<String, Any?> {
    val map = HashMap<String, Any?>()
    // Values other than objects and arrays are stored as org.json returns them, so a JSON null
    // stays JSONObject.NULL rather than becoming Kotlin null.
    jsonObject.keys().forEach { key ->
      when (val value = jsonObject[key]) {
        is JSONObject -> map[key] = toMap(value)
        is JSONArray -> map[key] = toList(value)
        else -> map[key] = value
      }
    }
    return map
  }

  @Throws(JSONException::class)
  fun toList(array: JSONArray): List<Any> {
    // Elements are non-null because JSON nulls arrive as JSONObject.NULL. Element order follows
    // the array.
    val list = ArrayList<Any>()
    val count = array.length()
    for (i: Int in 0 until count) {
      when (val value = array[i]) {
        is JSONArray -> list.add(toList(value))
        is JSONObject -> list.add(toMap(value))
        else -> list.add(value)
      }
    }
    return list
  }
}
