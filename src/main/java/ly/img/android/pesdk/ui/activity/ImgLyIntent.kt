package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.ui.utils.PermissionRequest

abstract class ImgLyIntent : Parcelable {

    /**
     * Return whether describeContents. Note: Always returns 0
     *
     * @return [<code>0</code>]
     */
    override fun describeContents(): Int = 0

    protected constructor(parcel: Parcel) {
        // Throws if the parcel held a null intent; writeToParcel always writes the non-null
        // intent, so a round trip holds one.
        intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!
    }

    /**
     * Constructor
     * <br></br>
     * Creates a ImgLyIntent
     *
     * @param activity Android Context
     * @param activityClass Activity class, which will be used as activity for the intent
     */
    protected constructor(activity: Activity, activityClass: Class<out Activity>) {
        intent = Intent(activity, activityClass)
    }

    /**
     * activityClass is ignored; the intent keeps whatever component it already carries.
     */
    protected constructor(intent: Intent, activityClass: Class<out Activity>) : this(intent)

    protected constructor(intent: Intent) {
        this.intent = intent
    }

    protected enum class Extra {
        SETTINGS_LIST
    }

    protected var intent: Intent

    protected open fun setSettingsList(settingsList: SettingsList): ImgLyIntent {
        // Any earlier settings bundle is removed first, so repeated calls leave exactly one entry
        // under this key.
        intent.removeExtra(Extra.SETTINGS_LIST.name)
        intent.putExtra(Extra.SETTINGS_LIST.name, wrapBundle(settingsList))
        return this
    }

    /**
     * Starts the activity for the result.
     *
     * @param context the calling activity
     * @param resultId Request code of the startActivityForResult call
     */
    abstract fun startActivityForResult(context: Activity, resultId: Int)

    protected open fun internal_getSettingsList(): SettingsList {
        val bundle = intent.getBundleExtra(Extra.SETTINGS_LIST.name)
        // A missing bundle and a bundle without a settings list both end here, because
        // unwrapBundle yields null for either.
        return unwrapBundle(bundle) ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
    }

    /**
     * wrap the SettingsList for Transportation (default not needed)
     *
     * @param settingsList SettingsList to wrap
     * @return Transport Bundle
     */
    protected open fun wrapBundle(settingsList: Parcelable?)= Bundle().apply { putParcelable(BUNDLE_EXTRA, settingsList) }

    /**
     * unWrap the SettingsList into Transportation (default not needed)
     *
     * @param bundle Transport Bundle
     * @return SettingsList
     */
    protected open fun unwrapBundle(bundle: Bundle?) = bundle?.getParcelable<SettingsList>(BUNDLE_EXTRA)

    /**
     * @return Receiver Name for the result Broadcast
     */
    open fun getBroadcastName(): String? = intent.getStringExtra(BROADCAST_NAME)

    open fun getBroadcastPermissionName(): String? = intent.getStringExtra(BROADCAST_PERMISSION_NAME)

    /**
     * Starts the activity of the builder for result.
     *
     * @param context the calling activity
     * @param resultId Request code of the startActivityForResult call
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForResult(context: Activity, resultId: Int, permissions: Array<String>) = startActivityForResult(ResultDelegator(context), resultId, permissions)


    /**
     * Starts the activity for the result.
     * @param resultId Request code of the startActivityForResult call
     */
    abstract fun startActivityForResult(context: Fragment, resultId: Int)

    /**
     * Start the intent of the builder for result.
     *
     * This method will be used for the framework fragment.
     *
     * @param context the calling fragment
     * @param resultId Request code of the startActivityForResult call
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForResult(context: Fragment, resultId: Int, permissions: Array<String>) = startActivityForResult(ResultDelegator(context), resultId, permissions)


    /**
     * Start the intent of the builder for result.
     *
     * This method will be used for the support fragment.
     *
     * @param context the calling fragment
     * @param resultId Request code of the startActivityForResult call
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int, permissions: Array<String>) = startActivityForResult(ResultDelegator(context), resultId, permissions)


    /**
     * Starts the activity of the builder, passing the name of the broadcast receiver for the result.
     *
     * @param context the calling activity
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForBroadcast(context: Activity, broadcastReceiverName: String, permissions: Array<String>) =
            startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)


    /**
     * Starts the activity of the builder, passing the name of the broadcast receiver for the result.
     *
     * This method will be used for the framework fragment.
     *
     * @param context the calling fragment
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForBroadcast(context: Fragment, broadcastReceiverName: String, permissions: Array<String>) = startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)


    /**
     * Starts the activity of the builder, passing the name of the broadcast receiver for the result.
     *
     * This method will be used for the support fragment.
     *
     * @param context the calling fragment
     * @param permissions permissions, that should be granted before calling the Activity
     */
    open fun startActivityForBroadcast(context: androidx.fragment.app.Fragment, broadcastReceiverName: String, permissions: Array<String>) = startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)


    /**
     * Starts the activity of the builder, passing the name of the broadcast receiver for the result.
     *
     * @param delegator the calling context delegator, with this handle permission callbacks for this intent
     * @param broadcastReceiverName Fully Qualified Class Name for the BroadcastReceiver
     * @param permissions permissions, that should be granted before calling the Activity
     */
    protected fun startActivityForBroadcast(delegator: ResultDelegator, broadcastReceiverName: String, permissions: Array<String>) {
        val context = delegator.context
        val requiredPermissions = filterByManifestPermission(context, permissions)
        // Runs before any extra is written, so a failure leaves the intent without a broadcast
        // name.
        RenderServiceDispatcher.errorIfUnavailable()
        intent.putExtra(BROADCAST_NAME, broadcastReceiverName)
        // An explicitly set broadcast permission is kept; only when none is present is it derived
        // from the receiver name, so calling this twice does not overwrite a caller's choice.
        if (!intent.hasExtra(BROADCAST_PERMISSION_NAME)) intent.putExtra(BROADCAST_PERMISSION_NAME, RenderServiceDispatcher.getBroadcastPermissionForReceiver(context, broadcastReceiverName))
        if (PermissionRequest.hasAllPermission(context, requiredPermissions)) {
            delegator.startActivity(intent)
        } else {
            // Only permissions declared in the manifest are requested here, matching the check
            // above.
            PermissionRequest.getPermission(delegator, requiredPermissions, object : PermissionRequest.Response {
                override fun permissionGranted() {
                    delegator.permissionGranted()
                    // The delegator's own callback is notified before the activity is started, so
                    // it sees the grant first.
                    delegator.startActivity(intent)
                }

                override fun permissionDenied() {
                    delegator.permissionDenied()
                }
            })
        }
    }

    /**
     * Starts the activity of the builder for result.
     *
     * @param delegator the calling context delegator, with this handle permission callbacks for this intent
     * @param resultId Request code of the startActivityForResult call
     * @param permissions permissions, that should be granted before calling the Activity
     */
    protected fun startActivityForResult(delegator: ResultDelegator, resultId: Int, permissions: Array<String>) {
        val context = delegator.context
        val filteredPermissions = filterByManifestPermission(context, permissions)
        if (PermissionRequest.hasAllPermission(context, filteredPermissions)) {
            delegator.startActivityForResult(intent, resultId)
        } else {
            // Only permissions declared in the manifest are requested; if none are declared, the
            // filtered array is empty and the activity is expected to start directly above.
            PermissionRequest.getPermission(delegator, filteredPermissions, object : PermissionRequest.Response {
                override fun permissionGranted() {
                    delegator.permissionGranted()
                    delegator.startActivityForResult(intent, resultId)
                }

                override fun permissionDenied() {
                    delegator.permissionDenied()
                }
            })
        }
    }

    /**
     *  Called to write parcel. Just wrapps the intent
     * @param dest Parcel.
     * @param flags Parcel.PARCELABLE_WRITE_RETURN_VALUE
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intent, flags)
    }

    /**
     * Minimal concrete subclass, so the companion factories and CREATOR can build an instance of
     * the abstract type; its start methods do nothing.
     */
    private class AbstractBreak : ImgLyIntent {
        constructor(parcel: Parcel) : super(parcel)
        constructor(activity: Activity, activityClass: Class<out Activity>) : super(activity, activityClass)
        constructor(intent: Intent) : super(intent)

        override fun startActivityForResult(context: Fragment, resultId: Int) {}
        override fun startActivityForResult(context: Activity, resultId: Int) {}
    }

    /*
        Start helper
     */
    class ResultDelegator {
        private val activity: Activity?
        private val fragment: Fragment?
        private val androidXFragment: androidx.fragment.app.Fragment?
        private val callback: PermissionRequest.Response?

        constructor(activity: Activity) {
            this.activity = activity
            this.fragment = null
            this.androidXFragment = null
            this.callback = activity as? PermissionRequest.Response
        }

        constructor(fragment: Fragment) {
            this.activity = null
            this.fragment = fragment
            this.androidXFragment = null

            // The fragment itself is preferred as the permission callback, then its host activity;
            // if neither implements Response, callbacks are dropped.
            this.callback = fragment as? PermissionRequest.Response ?: fragment.activity as? PermissionRequest.Response
        }

        constructor(fragment: androidx.fragment.app.Fragment) {
            this.activity = null
            this.fragment = null
            this.androidXFragment = fragment

            this.callback = fragment as? PermissionRequest.Response ?: fragment.activity as? PermissionRequest.Response
        }


        /**
         * Throws if a fragment-based delegator is used while the fragment is detached, because the
         * fragment's activity is then null.
         */
        val context: Context
            get() = activity ?: fragment?.activity ?: androidXFragment?.activity!!

        /**
         * Exactly one of the three targets is non-null, so this returns whichever one the
         * constructor set.
         */
        fun raw() = activity ?: fragment ?: androidXFragment!!

        fun permissionDenied() = callback?.permissionDenied()

        fun permissionGranted() = callback?.permissionGranted()

        fun startActivity(intent: Intent?) {
            // Checked in the same order as the constructors assign, so the single non-null target
            // is always the one used.
            when {
                activity != null -> activity.startActivity(intent)
                fragment != null -> fragment.startActivity(intent)
                else -> androidXFragment!!.startActivity(intent)
            }
        }

        fun startActivityForResult(intent: Intent?, resultId: Int) {
            when {
                activity != null -> activity.startActivityForResult(intent, resultId)
                fragment != null -> fragment.startActivityForResult(intent, resultId)
                else -> androidXFragment!!.startActivityForResult(intent, resultId)
            }
        }

        fun requestPermissions(permissions: Array<String>, reqCode: Int) {
            when {
                activity != null -> activity.requestPermissions(permissions, reqCode)
                fragment != null -> fragment.requestPermissions(permissions, reqCode)
                else -> androidXFragment!!.requestPermissions(permissions, reqCode)
            }
        }

    }

    companion object {
        const val BUNDLE_EXTRA = "BUNDLE"
        @JvmField
        val SETTINGS_LIST = EditorSDKResult.LegacySupport.SETTINGS_LIST
        @JvmField
        val SOURCE_IMAGE_URI = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI
        @JvmField
        val RESULT_IMAGE_URI = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI

        @JvmStatic
        fun create(intent: Intent, activityClass: Class<out Activity>): ImgLyIntent = create(intent)

        @JvmStatic
        fun create(intent: Intent): ImgLyIntent = AbstractBreak(intent)


        const val BROADCAST_NAME = "BROADCAST_NAME"
        const val BROADCAST_PERMISSION_NAME = "BROADCAST_PERMISSION"


        /**
         * Keeps only permissions declared in the manifest, preserving order; an empty input gives
         * an empty array.
         */
        private fun filterByManifestPermission(context: Context, permission: Array<String>) =
                permission.filter { PermissionRequest.hasPermissionInManifest(context, it) }.toTypedArray()

        @JvmField
        val CREATOR: Parcelable.Creator<ImgLyIntent> = object : Parcelable.Creator<ImgLyIntent> {
            // Always yields the minimal subclass, so a subclass's type is not restored after
            // parcelling.
            override fun createFromParcel(source: Parcel): ImgLyIntent = AbstractBreak(source)

            override fun newArray(size: Int): Array<ImgLyIntent?> = arrayOfNulls(size)
        }
    }
}
