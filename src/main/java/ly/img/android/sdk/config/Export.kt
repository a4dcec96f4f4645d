/*
 * Copies the export part of a configuration onto the editor's save settings. It uses the video
 * save settings when the settings list's product is VESDK, and the photo save settings otherwise.
 * Both paths first run applyCommon for the output name and mode, then set their own format fields.
 * Every field is optional: a null field leaves the current setting as it is.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The export: the output file name, whether an unchanged source is exported too, and the image and
 * video formats. The serialization entry is for the caller, which writes the settings file.
 */
class Export {
    var filename: String? = null
    var force: Boolean? = null
    var image: Image? = null
    var video: Video? = null
    var serialization: Serialization? = null

    fun applyOn(settingsList: SettingsList) {
        if (settingsList.product == IMGLYProduct.VESDK) {
            val saveSettings = settingsList.getSettingsModel(VideoEditorSaveSettings::class.java)
            applyCommon(saveSettings)
            video?.bitRate?.let { saveSettings.bitRate = it }
            video?.format?.let { saveSettings.setVideoExportFormat(it.native) }
        } else {
            val saveSettings = settingsList.getSettingsModel(PhotoEditorSaveSettings::class.java)
            applyCommon(saveSettings)
            // The fraction is scaled to a whole percentage and truncated, so a quality of 0.9
            // gives 90 and 0.905 also gives 90.
            image?.quality?.let { saveSettings.jpegQuality = (it * 100).toInt() }
            when (image?.format) {
                ImageFormat.IMAGE_JPEG -> saveSettings.setExportFormat(ExportFormat.IMAGE_JPEG)
                ImageFormat.IMAGE_PNG -> saveSettings.setExportFormat(ExportFormat.IMAGE_PNG)
                // A missing format keeps the current one; any format other than JPEG or PNG is
                // only logged, not applied.
                null -> {}
                else -> Log.e("ConfigLoader", "Image format ${image?.format} is not supported on Android")
            }
        }
    }

    private fun applyCommon(saveSettings: ly.img.android.pesdk.backend.model.state.SaveSettings) {
        filename?.let { saveSettings.outputName = it }
        // True maps to EXPORT_ALWAYS and false maps to EXPORT_IF_NECESSARY; null keeps the current
        // mode.
        force?.let { saveSettings.outputMode = if (it) OutputMode.EXPORT_ALWAYS else OutputMode.EXPORT_IF_NECESSARY }
    }
}
