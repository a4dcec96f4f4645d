package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.sdk.IMGLYEventAccessors

/**
 * A static entry point for Java callers; it holds no state of its own.
 */
object ImglyEventDispatcher {
    /**
     * Runs the accessor registry's start-up hook for a new settings document, before any of its
     * states dispatch an event.
     */
    @JvmStatic
    fun init(settingsList: SettingsList) {
        IMGLYEventAccessors.init(settingsList)
    }
}
