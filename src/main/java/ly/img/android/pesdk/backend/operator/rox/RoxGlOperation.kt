package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * A [RoxOperation] that renders with GL: its result is the texture that [doOperation] returns.
 * A step whose input is not complete yet, or that [flagAsIncomplete]s itself, gives an incomplete
 * result that is rendered again on the next request.
 */
abstract class RoxGlOperation : RoxOperation() {

    private var isGlSetupDone = false
    private var isIncomplete = false

    /**
     * @return the result texture, or null if the step drew straight to the current render target
     */
    protected abstract fun doOperation(requested: Requested): GlTexture?

    /**
     * Sets up the GL objects of the step; false defers the step to a later request.
     */
    protected open fun glSetup(): Boolean = true

    override fun setup() {
        // Reset so that glSetup runs again after a setup.
        isGlSetupDone = false
    }

    /** Marks the current result incomplete, so the step renders again on the next request. */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    protected inline fun <reified T : StateObservable<*>> stateHandlerResolve() =
        ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve<T>()

    override fun doOperation(requested: Requested, result: ResultI) {
        // Cleared first, since source requests made inside doOperation may set it again through
        // requestSourceAnswer.
        isIncomplete = false
        if (!isGlSetupDone) {
            // glSetup is retried on every request until it returns true.
            isGlSetupDone = glSetup()
        }
        if (isGlSetupDone) {
            // A null result leaves the result unset.
            doOperation(requested)?.let { result.setResult(it) }
        } else {
            isIncomplete = true
        }
        result.isComplete = !isIncomplete
        if (isIncomplete) {
            // Dirty, so the step renders again on the next request.
            isDirty = true
        }
    }

    override fun requestSourceAnswer(requestI: RequestI): SourceResultI =
        super.requestSourceAnswer(requestI).also { if (!it.isComplete) flagAsIncomplete() }

    override fun onRelease() {
        super.onRelease()
        isGlSetupDone = false
    }
}
