package ly.img.android.pesdk.utils

import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.File
import ly.img.android.IMGLY

object UriHelper {
    /**
     * Set while a settings list is marshalled: the content URIs whose permissions the restored
     * list keeps.
     */
    @Volatile
    private var uriPermissionKeepRecorder: MutableSet<String>? = null

    @JvmStatic
    fun internal_registerUriPermissionKeepRecorder(recorder: MutableSet<String>?) {
        uriPermissionKeepRecorder = recorder
    }

    /**
     * @return a file Uri of the image of Base64 data, kept in the app's cache
     */
    @JvmStatic
    fun createFromBase64String(base64: String): Uri =
        Uri.fromFile(File.createTempFile("imgly_base64_", null, IMGLY.appContext.cacheDir).also { it.writeBytes(Base64.decode(base64, Base64.DEFAULT)) })

    /**
     * Releases the persistable permissions taken for these URIs.
     */
    @JvmStatic
    fun internal_releasePermissionsUris(uris: Set<String>) {
        // Nothing to release, so the app context is not touched.
        if (uris.isEmpty()) return
        val resolver = IMGLY.appContext.contentResolver
        for (uri in uris) {
            try {
                // Read and write are released together, whichever of them was taken.
                resolver.releasePersistableUriPermission(
                    Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: SecurityException) {
                // no permission was held
            }
        }
    }
}
