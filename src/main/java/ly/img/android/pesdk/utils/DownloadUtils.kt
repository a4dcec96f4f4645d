package ly.img.android.pesdk.utils

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.URL
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Brings remote media onto the device before it is used.
 */
object DownloadUtils {

    /**
     * @return the uri itself if it is local, else the uri of a copy downloaded into the app's cache,
     * or null if the download fails
     */
    @JvmStatic
    fun downloadIfNeeded(stateHandler: StateHandler, uri: Uri): Uri? {
        // Any scheme but http and https, including none, counts as local and is returned
        // unchanged.
        if (uri.scheme != "http" && uri.scheme != "https") return uri
        return try {
            // Each call makes a new file in the cache, and this code never deletes it.
            val file = File.createTempFile("imgly_download_", null, (stateHandler.context ?: IMGLY.appContext).cacheDir)
            URL(uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            Uri.fromFile(file)
        } catch (e: IOException) {
            null
        }
    }
}
