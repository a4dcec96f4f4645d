package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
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
  }
}
