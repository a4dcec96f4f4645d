/*
 * Connects the photo editor to the AndroidX Activity Result API. The input SettingsList becomes a
 * launch Intent, and the returned Intent becomes an EditorSDKResult.
 */
package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class PhotoEditorActivityResultContract(
        val activityClass: Class<out EditorActivity>? = null
) : ActivityResultContract<SettingsList, EditorSDKResult>() {

    /**
     * Falls back to the builder's default activity when none is given. `also` returns the Intent
     * itself, so the settings list is stored on that same object by the builder.
     */
    override fun createIntent(context: Context, input: SettingsList): Intent =
            (activityClass ?: PhotoEditorBuilder.activityClass)
                    .let { Intent(context, it) }
                    .also { PhotoEditorBuilder(it).setSettingsList(input) }


    /**
     * resultCode is ignored. A null intent becomes a CANCELED_BY_SYSTEM result with a fresh photo
     * editor settings list.
     */
    @Suppress("DEPRECATION")
    override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult =
            intent?.let { EditorSDKResult(it) }
                    ?: EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED_BY_SYSTEM)
                            .apply {
                                setProduct(IMGLYProduct.PESDK)
                                setSettingsList(PhotoEditorSettingsList(false))
                            }
                            .result
}
