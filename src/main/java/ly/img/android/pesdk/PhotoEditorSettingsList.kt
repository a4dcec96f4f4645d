package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The settings document of the photo editor.
 *
 * @param saveUriPermissions whether the document keeps the URI permissions of its sources
 */
open class PhotoEditorSettingsList @JvmOverloads constructor(saveUriPermissions: Boolean = false) : SettingsList(IMGLYProduct.PESDK) {
    init {
        // Assigned in init because the property belongs to SettingsList, not to this constructor.
        this.saveUriPermissions = saveUriPermissions
    }
}
