package ly.img.android.pesdk.utils

import android.content.Intent
import android.net.Uri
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
     * Releases the persistable permissions taken for these URIs.
     */
    @JvmStatic
    fun internal_releasePermissionsUris(uris: Set<String>) {
        if (uris.isEmpty()) return
        val resolver = IMGLY.appContext.contentResolver
        for (uri in uris) {
            try {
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
