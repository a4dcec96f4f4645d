package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Whether the smart stickers' content providers run: only while the editor is in the foreground.
 */
class SmartStickerConfig : ImglyState() {

    var isProviderRunning = false
        /**
         * This is only changed through startProvider and stopProvider.
         */
        private set

    fun startProvider() {
        isProviderRunning = true
    }

    fun stopProvider() {
        isProviderRunning = false
    }
}
