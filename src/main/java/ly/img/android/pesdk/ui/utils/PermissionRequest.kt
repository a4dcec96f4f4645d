/*
 * Keeps the callbacks of outstanding permission requests, keyed by request code, until the
 * platform answers. getPermission filters the requested permissions down to those declared and not
 * yet granted. If none are left it answers at once; otherwise it stores the Response under a fresh
 * code and asks through the delegator. onRequestPermissionsResult must be passed the same code to
 * remove and answer the stored Response.
 */
package ly.img.android.pesdk.ui.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ly.img.android.pesdk.ui.activity.ImgLyIntent

/**
 * Asks for runtime permissions and answers the asker when the user decided. Permissions that the
 * app's manifest does not declare can't be granted and are not asked for.
 */
object PermissionRequest {
    private const val PERMISSION_REQUEST_CODE = 0x1AD0

    @JvmField
    val NEEDED_PREVIEW_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    @JvmField
    val NEEDED_PREVIEW_PERMISSIONS_AND_FINE_LOCATION = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

    @JvmField
    val NEEDED_EXPORT_NOTIFICATION_PERMISSION =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else arrayOf()

    interface Response {
        fun permissionGranted()
        fun permissionDenied()
    }

    private val pending = HashMap<Int, Response>()
    /**
     * Each request gets its own code, counting up from PERMISSION_REQUEST_CODE, so answers to
     * overlapping requests reach the right Response.
     */
    private var nextRequestCode = PERMISSION_REQUEST_CODE

    @JvmStatic
    fun hasPermissionInManifest(context: Context, permission: String): Boolean = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(permission) == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun hasAllPermission(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Answers at once if every declared permission is granted, else asks the user and answers from
     * [onRequestPermissionsResult].
     */
    @JvmStatic
    fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
        val context = delegator.context
        val missing = permissions.filter {
            hasPermissionInManifest(context, it) && context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            response.permissionGranted()
        } else {
            val requestCode = synchronized(pending) {
                (nextRequestCode++).also { pending[it] = response }
            }
            delegator.requestPermissions(missing.toTypedArray(), requestCode)
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Codes that aren't pending, such as answers to other requests, are ignored.
        val response = synchronized(pending) { pending.remove(requestCode) } ?: return
        // An empty result, which the platform gives when a request is cancelled, counts as denied,
        // as does any single denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            response.permissionGranted()
        } else {
            response.permissionDenied()
        }
    }
}
