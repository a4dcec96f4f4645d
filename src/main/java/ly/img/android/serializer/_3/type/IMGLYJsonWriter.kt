package ly.img.android.serializer._3.type

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes the maps, lists and plain values made by [FileMapper] as JSON text.
 */
object IMGLYJsonWriter {
  @JvmStatic
  @Throws(JSONException::class)
  fun writerJsonAsString(map: Map<String, Any?>): String = (toJson(map) as JSONObject).toString(2)

  @JvmStatic
  @Throws(JSONException::class)
  fun writerJsonAsByteArray(map: Map<String, Any?>): ByteArray = writerJsonAsString(map).toByteArray(Charsets.UTF_8)

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun writerJson(map: Map<String, Any?>, writer: Writer) {
    writer.write(writerJsonAsString(map))
    // The writer is flushed but not closed, because the caller owns it.
    writer.flush()
  }

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun writerJson(map: Map<String, Any?>, outputStream: OutputStream) = writerJson(map, outputStream.writer(Charsets.UTF_8))

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun writerJson(map: Map<String, Any?>, file: File) = file.writeBytes(writerJsonAsByteArray(map))

  private fun toJson(value: Any?): Any = when (value) {
    // Null values become JSON null instead of being dropped, because JSONObject.put removes the
    // key for a plain null.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().also { json -> value.forEach { (key, item) -> json.put(key.toString(), toJson(item)) } }
    is Collection<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
    else -> value
  }
}
