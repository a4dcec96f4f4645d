/*
 * Starts headless export in a foreground service, but only when the optional RenderService class
 * can be loaded. Availability is settled once by reflection when the object is initialized.
 * errorIfUnavailable turns a missing service into an error, while startExport just does nothing.
 * The start intent carries the state handler id and an optional broadcast action and permission,
 * which getBroadcastPermissionForReceiver can look up.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {

    /**
     * The RenderService class is optional and may not be available.
     * It is only present if headless rendering is enabled.
     */
    private val renderServiceClass: Class<*>? = try {
        Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
    } catch (e: ClassNotFoundException) {
        // A missing class leaves this null, which makes isAvailable false for the life of the
        // process.
        null
    }

    @JvmStatic
    val isAvailable = renderServiceClass != null

    @JvmStatic
    fun errorIfUnavailable() {
        if (!isAvailable) {
            // This is an Error, so callers that catch Exception will not catch it.
            throw NoClassDefFoundError("Please enable headless rendering in your configuration.")
        }
    }

    /**
     * Queries receivers that match an intent holding only this action. It returns the permission
     * of the first match, and null when nothing matches or that receiver declares no permission.
     */
    @JvmStatic
    fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
        val pm: PackageManager = context.packageManager

        val intent = Intent()
        intent.action = name
        val resolveInfoList = pm.queryBroadcastReceivers(intent, 0)
        return if (resolveInfoList.isNotEmpty()) {
            resolveInfoList[0].activityInfo.permission
        } else null
    }

    const val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"

    /**
     * Nullable broadcast action string passed to the render service.
     */
    const val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"

    /**
     * Nullable broadcast permission string passed to the render service.
     */
    const val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"

    @JvmStatic
    fun startExport(
            context: Context,
            stateHandler: StateHandler,
            broadcastAction: String?,
            broadcastPermission: String?) {
        if (isAvailable) {
            val intent = Intent(context, renderServiceClass)
            intent.putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
            intent.putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
            intent.putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission)
            // ContextCompat uses startForegroundService on API 26 and later, which requires the
            // service to call startForeground soon after starting. Older versions use a plain
            // startService.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
