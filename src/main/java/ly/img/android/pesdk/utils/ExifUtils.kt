package ly.img.android.pesdk.utils

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import ly.img.android.IMGLY

/**
 * Helpers around the EXIF data of the edited images.
 */
object ExifUtils {
    private const val TAG = "ExifUtils"

    /**
     * Warns that the EXIF data copied from the source lack its location: since Android 10 a
     * content URI of the media store hands out the file with the location tags removed unless the
     * app holds ACCESS_MEDIA_LOCATION.
     */
    @JvmStatic
    fun printRedactionWarning(source: Uri) {
        // This only logs for content URIs on Android 10 and later. It neither asks for the
        // permission nor changes the copied data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            source.scheme == ContentResolver.SCHEME_CONTENT &&
            IMGLY.appContext.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "The location in the EXIF data of $source is redacted: ACCESS_MEDIA_LOCATION is not granted")
        }
    }
}
