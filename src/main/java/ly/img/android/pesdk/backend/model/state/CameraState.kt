package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The state of the camera preview.
 */
open class CameraState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "CameraState"
        const val IS_READY = "$CLASS.IS_READY"
    }

    /** True once the preview shows the camera's frames. */
    var isReady = false
        private set

    fun notifyIsReady() {
        // Set before the event so listeners read true. Nothing here sets it back to false.
        isReady = true
        dispatchEvent(Event.IS_READY)
    }
}
