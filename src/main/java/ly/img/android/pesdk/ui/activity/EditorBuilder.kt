/*
 * Builds the intent that opens an editor activity. setSettingsList returns this as an
 * EditorBuilder, so chained calls keep this type. Each startActivityForResult form wraps its
 * caller in a ResultDelegator and passes an empty array as the third argument.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * [ImgLyIntent] builder that opens an editor activity with a settings list.
 */
open class EditorBuilder : ImgLyIntent {
    constructor(activity: Activity, activityClazz: Class<out Activity>) : super(activity, activityClazz)
    constructor(intent: Intent) : super(intent)

    public override fun setSettingsList(settingsList: SettingsList): EditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }

    override fun startActivityForResult(context: Activity, resultId: Int) =
        startActivityForResult(ResultDelegator(context), resultId, arrayOf())

    override fun startActivityForResult(context: Fragment, resultId: Int) =
        startActivityForResult(ResultDelegator(context), resultId, arrayOf())

    /**
     * An added overload for androidx fragments, not an override; it is open so subclasses can
     * change it.
     */
    open fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int) =
        startActivityForResult(ResultDelegator(context), resultId, arrayOf())
}
