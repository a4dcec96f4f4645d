package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import ly.img.android.IMGLY

/**
 * Base of the decoders of image sources.
 */
abstract class Decoder {
  companion object {
    /**
     * The android.resource:// Uri of a resource, of the app's resources when [resources] is null.
     */
    @JvmStatic
    fun resourceToUri(resources: Resources?, resourceId: Int): Uri {
      val res = resources ?: IMGLY.appResource
      return Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(res.getResourcePackageName(resourceId))
        .appendPath(res.getResourceTypeName(resourceId))
        .appendPath(res.getResourceEntryName(resourceId))
        .build()
    }

    /**
     * A new stream of the file at the Uri (a file, content or resource Uri); an empty stream if
     * there is no Uri or it can't be opened.
     */
    @JvmStatic
    fun getInputStream(uri: Uri?): InputStream = try {
      when {
        uri == null -> null
        uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE -> FileInputStream(File(uri.path!!))
        else -> IMGLY.appContext.contentResolver.openInputStream(uri)
      }
    } catch (e: IOException) {
      null
    } ?: ByteArrayInputStream(ByteArray(0))
  }
}
