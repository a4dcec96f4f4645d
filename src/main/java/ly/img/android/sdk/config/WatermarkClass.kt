/*
 * Copies the configured watermark image, size, inset and alignment onto the editor's watermark
 * settings, one field at a time. A null field leaves that setting unchanged, so a partial
 * configuration overrides only the fields it names.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The watermark: its image, its size and inset relative to the image, and its place.
 */
class WatermarkClass {
    var watermarkURI: URI? = null
    var size: Float? = null
    var inset: Float? = null
    var alignment: WatermarkAlignment? = null

    fun applyOn(settingsList: SettingsList) {
        val watermark = settingsList.getSettingsModel(WatermarkSettings::class.java)
        watermarkURI?.let { watermark.image = ImageSource.create(it.uri) }
        size?.let { watermark.size = it }
        inset?.let { watermark.inset = it }
        alignment?.let { watermark.alignment = it.native }
    }
}
