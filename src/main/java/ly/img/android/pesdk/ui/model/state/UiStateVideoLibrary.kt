/*
 * Holds the video library's selected category index and announces each assignment as a
 * SELECTED_CATEGORY_CHANGED event.
 */
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class UiStateVideoLibrary : ImglyState() {
    /**
     * Starts at -1, and the setter dispatches even when the same value is assigned again.
     */
    var selectedCategory = -1
        set(value) {
            field = value
            dispatchEvent(Event.SELECTED_CATEGORY_CHANGED)
        }

    /** CALLBACK EVENTS */
    @ImglyEvents
    object Event {
        private const val CLASS = "UiStateVideoLibrary."
        const val SELECTED_CATEGORY_CHANGED = CLASS + "SELECTED_CATEGORY_CHANGED"
    }
}
