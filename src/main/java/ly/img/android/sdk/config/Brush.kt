package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The brush tool's options, quick options and colours; read, but the brush tool here has no
 * configuration to take them.
 */
class Brush {
    var actions: Array<BrushAction>? = null
    var canvasActions: Array<BrushCanvasAction>? = null
    var colors: Array<ColorPalette>? = null

    /**
     * Only logs, and leaves the settings list untouched whatever the fields hold.
     */
    fun applyOn(settingsList: SettingsList) {
        Log.i("ConfigLoader", "The brush tool takes no configuration in the Android SDK")
    }
}
