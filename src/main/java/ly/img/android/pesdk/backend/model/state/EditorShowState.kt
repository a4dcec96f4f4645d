package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The editor's preview: the stage it shows the image on and the canvas mode, the touch gestures
 * the stage takes. The editor is ready once the stage has a size.
 */
open class EditorShowState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"
        const val IS_READY = "$CLASS.IS_READY"
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"
        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"
        const val CANVAS_MODE = "$CLASS.CANVAS_MODE"
    }

    private val stage = Rect()
    private val imageRect = Rect()

    /** True once the stage has a size. */
    @Volatile
    var isReady = false
        private set

    /** The canvas mode: flags of the gestures the stage takes. */
    var canvasMode = DEFAULT_CANVAS_MODE
        private set

    fun setCanvasMode(canvasMode: Int) {
        this.canvasMode = canvasMode
        dispatchEvent(Event.CANVAS_MODE)
    }

    fun hasCanvasMode(flag: Int) = canvasMode and flag == flag

    /**
     * Sets where the preview is on the screen and its size; the first size that isn't empty makes
     * the editor ready.
     */
    fun setPreviewSize(x: Int, y: Int, width: Int, height: Int) {
        synchronized(stage) { stage.set(x, y, x + width, y + height) }
        dispatchEvent(Event.CHANGE_SIZE)
        if (!isReady && width > 0 && height > 0) {
            isReady = true
            dispatchEvent(Event.IS_READY)
        }
    }

    /**
     * @return a copy of the stage's rectangle on the screen
     */
    fun getRealStageRect(): Rect = synchronized(stage) { Rect(stage) }

    /**
     * @return a copy of where the image is shown on the stage
     */
    fun getImageRect(): Rect = synchronized(imageRect) { Rect(imageRect) }

    companion object {
        /** The canvas mode while no layer is selected: move (1), zoom (2), click (4) and double tap (8). */
        @JvmField
        var DEFAULT_CANVAS_MODE = 1 or 2 or 4 or 8
    }
}
