package ly.img.android.serializer._3.type

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads a settings file of format version 3 into plain maps, lists, numbers, strings and booleans.
 */
object IMGLYJsonReader {
  private const val SUPPORTED_MAJOR = 3

  /**
   * Refuses text that is no JSON object and files of another format version. Without
   * [loadEmbeddedImage] the embedded image data is dropped.
   */
  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun readJson(input: String, loadEmbeddedImage: Boolean): Map<String, Any> {
    // A top-level array or plain value is refused here, because the cast to a map at the end needs
    // an object.
    val root = JSONTokener(input).nextValue() as? JSONObject ?: throw JSONException("A settings file must hold a JSON object")
    // A missing or empty version throws before its parts are parsed.
    val version = IMGLYJsonSemVersion.parse(root.optString("version").ifEmpty { throw IOException("The settings file has no version") })
    // Only the major number must match, so any 3.x.y file is read.
    if (version.major != SUPPORTED_MAJOR) throw IOException("Unsupported settings file version $version")
    // The image data is removed before conversion, so the Base64 string never reaches the maps.
    if (!loadEmbeddedImage) root.optJSONObject("image")?.remove("data")
    @Suppress("UNCHECKED_CAST")
    return toValue(root) as Map<String, Any>
  }

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun readJson(input: Reader, loadEmbeddedImage: Boolean) = readJson(input.readText(), loadEmbeddedImage)

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun readJson(input: InputStream, loadEmbeddedImage: Boolean) = readJson(input.bufferedReader(), loadEmbeddedImage)

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun readJson(input: File, loadEmbeddedImage: Boolean) = readJson(input.readText(), loadEmbeddedImage)

  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun readJson(input: ByteArray, loadEmbeddedImage: Boolean) = readJson(String(input, Charsets.UTF_8), loadEmbeddedImage)

  private fun toValue(value: Any?): Any? = when (value) {
    is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = toValue(value.get(it)) } }
    is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(toValue(value.get(i))) }
    // JSON null becomes Kotlin null; otherwise the JSONObject.NULL sentinel would end up in the
    // maps.
    JSONObject.NULL -> null
    else -> value
  }
}
