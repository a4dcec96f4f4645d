package ly.img.android.pesdk.backend.layer.base

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base of the layers the layer-combine operation draws with GL onto the image. The layer is set
 * up in the GL context on its first draw ([glSetup]), and again after the context was lost.
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /** A value made in the current GL context on its first use, and made again in a new one. */
    class SetupInit<T>(initializer: () -> T) : ReadOnlyProperty<Any?, T> {
        /**
         * The context-bound holder does the work, so the initializer runs again once a new GL
         * context replaces the one the value was made in.
         */
        private val bound = GlObject.GlContextBound(initializer)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = bound.getValue(thisRef, property)
    }

    /**
     * Sends the GL object's release and rebind callbacks to this layer's open methods, so
     * subclasses can override them.
     */
    private val glObject = object : GlObject() {
        override fun onRelease() = this@GlLayerBase.onRelease()
        override fun onRebound() = this@GlLayerBase.onRebound()
    }

    /** True while the layer draws for an export without a preview. */
    @Volatile
    var isHeadlessRenderer = false

    /** True once [glSetup] succeeded in the current GL context. */
    @Volatile
    var isSetupDone = false
        private set

    /**
     * Reset at the start of every draw. It is set when setup fails, or when the drawing calls
     * flagAsIncomplete, and draw returns its negation.
     */
    private var isIncomplete = false

    /** The transformation from image pixels to the stage, for the UI. */
    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    /** Sets up the GL objects of the layer; false tries again on the next draw. */
    protected open fun glSetup(): Boolean = true

    /** Called once after [glSetup] succeeded. */
    protected open fun afterGlSetupDone() {}

    /** Draws the layer into the current render target, the requested region of the image. */
    abstract fun onDrawLayer(requested: Requested)

    /** @return true if the layer is placed relative to the crop rather than the whole image */
    open fun isRelativeToCrop(): Boolean = true

    /**
     * Draws the layer, setting it up first if needed.
     *
     * @return false if the layer is not complete yet and the image must be drawn again
     */
    fun draw(requested: Requested, draw: () -> Unit = { onDrawLayer(requested) }): Boolean {
        // Cleared first, so a flag left from an earlier frame does not ask for yet another render.
        isIncomplete = false
        if (!isSetupDone) {
            // A failed setup leaves isSetupDone false, so glSetup is tried again on the next draw.
            // afterGlSetupDone runs once per successful setup in a context.
            isSetupDone = glSetup()
            if (isSetupDone) afterGlSetupDone()
        }
        // The draw lambda may call flagAsIncomplete, which makes this draw return false.
        if (isSetupDone) draw() else isIncomplete = true
        return !isIncomplete
    }

    /** Marks the layer's drawing as not complete yet. */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /** Asks for the image with this layer to be rendered again. */
    fun render() {
        stateHandler.getStateModel(LayerListSettings::class.java).callPreviewDirty()
    }

    /**
     * Keeps the UI transformation in step with the stage and asks for the UI overlay to be drawn
     * again.
     */
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        postInvalidateUi()
    }

    /** The GL context is gone: the layer is set up again on its next draw. */
    open fun onRelease() {
        // An override that skips this call leaves isSetupDone true, so glSetup would not run in
        // the new context.
        isSetupDone = false
    }

    /** A new GL context replaced the one the layer was set up in. */
    open fun onRebound() {}
}
