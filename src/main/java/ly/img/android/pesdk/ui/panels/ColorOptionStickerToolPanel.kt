/*
 * Base for the sticker color panels, taking its colors from the sticker UI config. preAttach
 * captures the selected layer only if it is an ImageStickerLayerSettings, and onDetached forgets
 * it again. Subclasses therefore only map the color to one property of that layer and must handle
 * it being null. LayerListSettings is the settings class reported for history.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ColorItem

abstract class ColorOptionStickerToolPanel(stateHandler: StateHandler) : ly.img.android.pesdk.ui.panels.ColorOptionToolPanel(stateHandler) {
    private val layerListSettings = stateHandler[LayerListSettings::class]
    private val stickerConfig = stateHandler[UiConfigSticker::class]

    override val colorList: ArrayList<ColorItem>
        get() = stickerConfig.stickerColorList

    override fun getHistoryLevel(): Int = -2

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    /**
     * This is null before preAttach, after onDetached, or when the selected layer is not an image
     * sticker. Only this class assigns it.
     */
    protected var currentStickerLayerSettings: ImageStickerLayerSettings? = null
        private set

    override fun onDetached() {
        super.onDetached()
        currentStickerLayerSettings = null
    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        currentStickerLayerSettings = layerListSettings.getSelected() as? ImageStickerLayerSettings
    }
}
