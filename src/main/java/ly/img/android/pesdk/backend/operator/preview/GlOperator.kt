/*
 * Holds a chain of GlOperations and renders a texture through them in the set's iteration order,
 * feeding each one's output to the next. Every operation is bound to the state handler, sized to
 * the stage, called back through this object and registered for settings events. release undoes
 * that registration. A dirty flag from any operation is forwarded to the single optional Callback.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.util.Log

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.CallSet

/**
 * This class can manage different [GlOperation] An pass them the GlContext.
 * Also it render each of this [GlOperation] to texture to a other.
 */
class GlOperator constructor(val stateHandler: StateHandler, private val stageWidth: Int, private val stageHeight: Int) : GlOperation.Callback {
    private val operations: CallSet<GlOperation> = object : CallSet<GlOperation>() {}

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * All additions go through here so that release can unregister every operation it registered.
     */
    private fun add(operation: GlOperation) {
        operation.bindStateHandler(stateHandler)
        operation.setSize(stageWidth, stageHeight)
        operation.setCallback(this)
        stateHandler.registerSettingsEventListener(operation)
        operations.add(operation)
    }

    /**
     * Which operation became dirty is dropped; the callback only learns that the final result is
     * stale.
     */
    override fun onDirtyFlag(operation: GlOperation) {
        callback?.onResultDirty()
    }

    fun release() {
        for (glOperation in operations) {
            glOperation.releaseGlContext()
            stateHandler.unregisterSettingsEventListener(glOperation)
        }
        // After clearing, render returns its input texture unchanged.
        operations.clear()
    }

    /**
     * GlScreenOperation instances also get the export flag. A null source is passed straight into
     * the first operation, and an empty chain returns sourceTex as it is.
     */
    fun render(sourceTex: GlTexture?, isExport: Boolean): GlTexture? {
        var source = sourceTex
        for (operation in operations) {
            source = if (operation is GlScreenOperation) operation.render(source, isExport) else operation.render(source)
        }
        return source
    }

    /**
     * Appends to the existing chain without clearing it. A missing class is logged and skipped,
     * and access or instantiation failures are printed and skipped. A class that is not a
     * GlOperation throws, because that RuntimeException is not one of the caught types.
     */
    fun setGlOperation(vararg glOperations: String) {
        for (name: String in glOperations) {
            var operation: GlOperation? = null
            try {
                val classToInvestigate = Class.forName(
                        name,
                        true,
                        GlOperation::class.java.classLoader)
                // newInstance needs an accessible no-argument constructor.
                val instance = classToInvestigate.newInstance()
                if (instance !is GlOperation) {
                    throw RuntimeException("GlOperation: \"$name\" do not extend ly.img.android.pesdk.backend.operator.preview")
                }
                operation = instance
            } catch (e: ClassNotFoundException) {
                Log.i("PESDK", "Info: \"$name\" not found")
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }

            if (operation == null) continue
            add(operation)
        }
    }

    /**
     * Unlike the name-based overload, this clears the chain first. Any instantiation failure is
     * rethrown and ends the loop, so the operations added before it stay in place.
     */
    fun setGlOperation(vararg glOperations: Class<out GlOperation>) {
        operations.clear()
        for (cls: Class<out GlOperation> in glOperations) {
            val operation: GlOperation = try {
                cls.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
            add(operation)
        }
    }

    interface Callback {
        fun onResultDirty()
    }
}
