package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The settings document of the video editor.
 *
 * @param saveUriPermissions whether the document keeps the URI permissions of its sources
 */
open class VideoEditorSettingsList @JvmOverloads constructor(saveUriPermissions: Boolean = false) : SettingsList(IMGLYProduct.VESDK) {
    init {
        // Assigned in init because the property belongs to SettingsList, not to this constructor.
        this.saveUriPermissions = saveUriPermissions
    }
}
