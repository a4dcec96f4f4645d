/*
 * Builds and drives the preview and export chains of RoxOperation steps for one StateHandler.
 * Steps are given by class, and one instance per class is created on demand, then reused across
 * rebuilds and shared by both chains. Rendering starts at the head of the chosen chain and hands
 * off to RoxOperation.render(Boolean). The operator also acts as each step's callback, so dirty
 * flags become onResultDirty. On release it frees GL resources and detaches the steps from the
 * state handler.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

class RoxOperator
@JvmOverloads constructor(val stateHandler: StateHandler, val isHeadlessRenderer: Boolean = false) : GlObject(), RoxOperation.Callback {

    interface Callback {
        fun onResultDirty()
    }

    private var callback: Callback? = null

    // Heads of the preview and export chains; null until the matching setOperations call adds a
    // step.
    private var first: RoxOperation? = null
    private var firstAtExport: RoxOperation? = null

    // One instance per operation class, kept for the operator's lifetime.
    private val instances = mutableMapOf<Class<out RoxOperation>, RoxOperation>()

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    // Appends after the current tail and keeps the head unless the chain is empty; adding A, B, C
    // gives first=A, A.next=B and B.next=C.
    private fun add(roxOperation: RoxOperation, isExport: Boolean) {
        var operation = roxOperation
        if (isExport) {
            // Clearing the new step's forward link first keeps a reused instance from bringing its
            // old successors along.
            operation.nextExportOperation = null
            firstAtExport?.lastAtExport()?.nextExportOperation = operation
            operation = firstAtExport ?: operation
            firstAtExport = operation
        } else {
            operation.nextOperation = null
            first?.last()?.nextOperation = operation
            operation = first ?: operation
            first = operation
        }
    }

    private fun getOrCreateOperationInstance(operationClass: Class<out RoxOperation>): RoxOperation {
        // Class.newInstance needs a no-argument constructor that the caller can access.
        return instances[operationClass] ?: operationClass.newInstance().also { operation ->
            operation.bindStateHandler(stateHandler)
            operation.setCallback(this)
            operation.isHeadlessRendered = isHeadlessRenderer
            // Settings events reach the operation through this registration; onRebound repeats it
            // and onRelease removes it.
            stateHandler.registerSettingsEventListener(operation)
            instances[operationClass] = operation
        }
    }

    private fun setOperations(operationArray: Array<out Class<out RoxOperation>>, isExport: Boolean) {
        if (isExport) {
            // Only the head is cleared here; the forward link of each reused instance is reset
            // as it is added while the chain is rebuilt.
            firstAtExport = null
        } else {
            first = null
        }
        for (operationClass in operationArray) {
            add(getOrCreateOperationInstance(operationClass), isExport)
        }
    }

    override fun onRebound() {
        super.onRebound()
        for (entry in instances) {
            stateHandler.registerSettingsEventListener(entry.value)
        }
    }

    override fun onRelease() {

        // releaseGlContext runs directly when called on the GL thread. Otherwise it is queued to
        // the render thread if one exists, and nothing is queued when none does.
        if (Thread.currentThread() is GLThread) {
            for (operation in instances.values) {
                operation.releaseGlContext()
            }
        } else {
            ThreadUtils.getGlRenderIfExists()?.queueEvent {
                for (operation in instances.values) {
                    operation.releaseGlContext()
                }
            }
        }
        // This loop runs right away, so it can finish before the queued GL release does.
        for (operation in instances.values) {
            operation.onOperatorReleased()
            stateHandler.unregisterSettingsEventListener(operation)
        }
    }

    fun render(preview: Boolean) {
        (if (preview) first else firstAtExport)?.also {
            // Throws when the chain for this mode was never given any operation.
            it.render(preview)
        } ?: throw RuntimeException("Operator can't render, because it has no Operations")
    }

    fun setOperations(vararg operationArray: Class<out RoxOperation>) {
        setOperations(operationArray, false)
    }

    fun setExportOperationArray(operationArray: Array<out Class<out RoxOperation>>) {
        setOperations(operationArray, true)
    }

    fun setExportOperations(vararg operationArray: Class<out RoxOperation>) {
        setOperations(operationArray, true)
    }

    override fun onDirtyFlag(operation: RoxOperation) {
        // The operation that raised the flag is not passed on; the listener only learns that the
        // result is outdated.
        callback?.onResultDirty()
    }
}
