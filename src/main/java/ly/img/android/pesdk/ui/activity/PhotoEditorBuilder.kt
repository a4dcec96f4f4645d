/*
 * Configures and starts the photo editor activity through the ImgLyIntent start flow. Each start
 * overload wraps its caller in a ResultDelegator and passes an empty permission array.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent

import ly.img.android.pesdk.PhotoEditorSettingsList

/**
 * ImgLyIntent builder for the PhotoEditorActivity.
 *
 * This intent is used to open a PhotoEditorActivity.
 */
open class PhotoEditorBuilder : EditorBuilder {
    /**
     * JvmOverloads gives Java callers a one-argument constructor that uses the default activity
     * class.
     */
    @JvmOverloads
    constructor(activity: Activity, activityClazz: Class<out Activity> = PhotoEditorBuilder.activityClass) : super(activity, activityClazz)
    /**
     * Reuses an existing Intent, as the result contract does.
     */
    constructor(intent: Intent) : super(intent)


    /**
     * Narrows the argument to PhotoEditorSettingsList and returns this builder typed for chaining.
     */
    open fun setSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }

    override fun startActivityForResult(context: Fragment, resultId: Int) = super.startActivityForResult(ImgLyIntent.ResultDelegator(context), resultId, arrayOf<String>())

    override fun startActivityForResult(context: Activity, resultId: Int) = super.startActivityForResult(ImgLyIntent.ResultDelegator(context), resultId, arrayOf<String>())

    override fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int) = super.startActivityForResult(ImgLyIntent.ResultDelegator(context), resultId, arrayOf<String>())

    /**
     * broadcastId is passed on as the receiver class name. The parent checks that the render
     * service is available and records the broadcast permission.
     */
    open fun startActivityForBroadcast(context: Activity, broadcastId: String) = super.startActivityForBroadcast(ImgLyIntent.ResultDelegator(context), broadcastId, arrayOf<String>())

    companion object {
        // Used as the default by both the constructor and PhotoEditorActivityResultContract.
        @JvmField
        val activityClass: Class<out Activity> = PhotoEditorActivity::class.java
    }
}
