package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.views.UIOverlayDrawer
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base of the layers: while attached it gets the events of its `@OnEvent` handlers; it may draw
 * on the UI canvas over the preview ([willDrawUi]).
 */
abstract class LayerBase(final override val stateHandler: StateHandler) : LayerI, UIOverlayDrawer, StateHandlerContext {

    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)
    /**
     * Read once, when the layer is made.
     */
    protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /**
     * Off by default: the layer draws on the UI canvas only after setWillDrawUi(true).
     */
    private var drawsUi = false
    override val willDrawUi: Boolean get() = drawsUi

    fun setWillDrawUi(willDrawUi: Boolean) {
        drawsUi = willDrawUi
    }

    /** True while the layer is attached. */
    @Volatile
    var isAttached = false
        private set

    /** True while the layer's settings are in edit mode. */
    @Volatile
    var isEnabled = false
        private set

    /**
     * Synchronized with onDetached, so an attach and a detach never interleave. A second attach
     * returns false and does not register the listener twice.
     */
    @Synchronized
    override fun onAttached(): Boolean {
        if (isAttached) return false
        isAttached = true
        // The subclass is set up before the listener is registered, so no event reaches it half
        // set up.
        onAttachedToUI(stateHandler)
        stateHandler.registerSettingsEventListener(this)
        return true
    }

    @Synchronized
    override fun onDetached() {
        // Detaching a layer that is not attached does nothing.
        if (!isAttached) return
        isAttached = false
        // Unregistered before onDetachedFromUI, so no event arrives while the subclass tears down.
        stateHandler.unregisterSettingsEventListener(this)
        onDetachedFromUI(stateHandler)
    }

    protected open fun onAttachedToUI(stateHandler: StateHandler) {}

    protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

    override fun onActivated() {
        isEnabled = true
    }

    override fun onDeactivated() {
        isEnabled = false
    }

    override fun onSizeChanged(width: Int, height: Int) {}

    override fun setImageRect(imageRect: Rect) {}

    override fun isSelectable(): Boolean = false

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun onDrawUI(canvas: Canvas) {}

    /** Asks for the UI canvas to be drawn again. */
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }
}
