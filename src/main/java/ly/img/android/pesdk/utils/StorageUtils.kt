package ly.img.android.pesdk.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import ly.img.android.pesdk.backend.model.constant.ExportFormat

/**
 * Output files in the device's gallery, made through the media store.
 */
object StorageUtils {

    /**
     * Makes a gallery entry for an export; it stays pending, hidden from other apps, until
     * [setGalleryUriDone].
     *
     * @param folder the folder below the pictures or movies folder
     * @param name the file name without its extension
     * @return the entry's Uri, or null if the media store refused it
     */
    @JvmStatic
    fun generateGalleryUri(context: Context, format: ExportFormat, folder: String, name: String): Uri? {
        // Only VIDEO_MP4 goes to the movies folder. Every other format is stored as an image.
        val isVideo = format == ExportFormat.VIDEO_MP4
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name + format.fileExtension)
            // Video always gets video/mp4. Images take the format's own MIME type.
            put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else format.mimeType)
            // RELATIVE_PATH and IS_PENDING are media store columns from Android 10 on.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/" + folder
            )
            // An entry left pending stays hidden from other apps until setGalleryUriDone clears
            // the flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return context.contentResolver.insert(collection, values)
    }

    /**
     * Makes the gallery entry from the activity and hands it to the callback on the main thread.
     */
    @JvmStatic
    fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, name: String, callback: (Uri?) -> Unit) {
        val uri = generateGalleryUri(activity as Context, format, folder, name)
        // The media store insert runs on the calling thread. Only the callback is posted to the
        // main thread.
        ThreadUtils.runOnMainThread(Runnable { callback(uri) })
    }

    /**
     * Publishes a gallery entry made by [generateGalleryUri] once its file is written.
     */
    @JvmStatic
    fun setGalleryUriDone(uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        ly.img.android.IMGLY.appContext.contentResolver.update(uri, values, null, null)
    }
}
