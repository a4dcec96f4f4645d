/*
 * Defines one step of a linked rendering chain. Each step renders by pulling a source result from
 * its predecessor, running doOperation, and caching the result in preview mode. Preview and export
 * chains use separate forward links and back links, which the nextOperation and
 * nextExportOperation setters maintain. Setup is deferred to the first render, where registered
 * SetupInit values are initialized before setup() runs; onRelease re-arms that setup and marks the
 * step dirty. Cache validity is checked back through every preview predecessor, and dirty flags
 * are reported to a Callback.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.util.Log

import kotlin.math.max
import kotlin.reflect.KProperty

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

abstract class RoxOperation protected constructor() : GlObject(), StateHandlerBindable {
    interface Callback {
        fun onDirtyFlag(operation: RoxOperation)
    }

    lateinit override var stateHandler: StateHandler

    /**
     * Marker held by a SetupInit until its initializer has run.
     */
    object UNINITIALIZED_VALUE

    /** Value that is created by [initializer] when the operation is set up. */
    protected inner class SetupInit<T>(internal var initializer: () -> T) {
        private var _value: Any? = UNINITIALIZED_VALUE
        val value: T @Suppress("UNCHECKED_CAST") get() = _value as T

        init {
            // Registering at construction means render runs this initializer before setup() on the
            // first render and again after each onRelease.
            setupBlocks.add(this)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return value
        }

        fun init() {
            _value = initializer()
        }

        override fun toString(): String {
            return value.toString()
        }
    }

    protected val uiDensity = PESDK.getAppResource().displayMetrics.density

    protected abstract fun doOperation(requested: Requested, result: ResultI)
    protected abstract fun setup()

    protected abstract val estimatedMemoryConsumptionFactor: Float

    // Caching only works if the previous operation can cache too.
    protected var canCache: Boolean = true
        get() = field && prevOperation?.canCache != false
    /**
     * Set by flagAsDirty and onRelease; only a preview render clears it, right before recomputing.
     */
    protected var isDirty: Boolean = true
    protected var needSetup: Boolean = true
        private set

    private var callback: Callback? = null
    var isHeadlessRendered = false

    /**
     * The last preview result and the request that produced it; isDirtyFor compares against
     * cachedRequest to decide whether the cache can answer.
     */
    protected var cache = RequestResult.obtain()
    protected var cachedRequest = Request.obtain()

    var nextOperation: RoxOperation? = null
        set(value) {
            // Setting the forward link also sets the back link that requestSourceAnswer and
            // isDirtyFor walk; preview and export chains keep separate links. The successor it
            // replaces loses its back link to this step.
            if (field?.prevOperation === this) field?.prevOperation = null
            value?.prevOperation = this
            field = value
        }
    var nextExportOperation: RoxOperation? = null
        set(value) {
            if (field?.prevExportOperation === this) field?.prevExportOperation = null
            value?.prevExportOperation = this
            field = value
        }

    private var prevOperation: RoxOperation? = null
    private var prevExportOperation: RoxOperation? = null

    protected val necessaryMemory: Float
        get() {
            // Takes the largest factor over this step and all of its preview predecessors, not
            // their sum; factors 1.0, 2.5 and 1.5 give 2.5.
            var memory = 0f
            var operation: RoxOperation? = this

            // The loop condition steps to the predecessor and stops after the head, whose
            // prevOperation is null.
            do {
                memory = max(memory, operation!!.estimatedMemoryConsumptionFactor)
            } while ({ operation = operation!!.prevOperation; operation }() != null)

            return memory
        }

    private val sourceTextureId = -1

    private val setupBlocks = mutableListOf<SetupInit<*>>()

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    open fun flagAsDirty() {
        isDirty = true
        callback?.onDirtyFlag(this)
    }

    /**
     * Export requests always recompute, and so does any request while caching is off, the step is
     * flagged, the cache is empty or the request differs from the cached one. Otherwise the check
     * recurses into the predecessor, so a change anywhere upstream forces this step to recompute.
     */
    protected open fun isDirtyFor(requested: Requested): Boolean {
        if (!canCache || isDirty || !requested.isPreviewMode ||
            cache.isEmpty() || cachedRequest != requested
        ) {
            return true
        }

        val prevOperation = prevOperation

        if (prevOperation != null && prevOperation.isDirtyFor(requested)) {
            return true
        }
        return false
    }

    override fun onRelease() {
        needSetup = true
        isDirty = true
    }

    protected open fun render(requested: Requested): ResultI {
        // Setup runs lazily and once per release cycle; SetupInit values are filled first so
        // setup() can read them.
        if (needSetup) {
            needSetup = false
            for (init in setupBlocks) {
                init.init()
            }
            setup()
        }

        val result = RequestResult.obtain()
        if (isDirtyFor(requested)) {
            // Export renders leave the flag set, so the next preview render still recomputes
            // instead of reusing an outdated cache.
            if (requested.isPreviewMode) isDirty = false
            doOperation(requested, result)

            if (canCache && requested.isPreviewMode) {
                cache.set(result)
                cachedRequest.set(requested)
            }
        } else {
            // Cache hit: the stored result is handed back in a new pooled RequestResult without
            // calling doOperation.
            result.set(cache)
        }

        return result
    }

    /**
     * Chooses the predecessor for the request's mode. If the export link is missing, it logs and
     * falls back to the preview predecessor; if that is null too, the !! throws a
     * NullPointerException, so a source step must exist.
     */
    protected open fun requestSourceAnswer(requestI: RequestI): SourceResultI {
        val requested = requestI.asRequested()

        var previous =
            if (requested.isPreviewMode) prevOperation else prevExportOperation
        var sourceAnswer: SourceResultI? = previous?.render(requested)?.asSourceResult()

        if (sourceAnswer == null) {
            Log.e(
                "Error",
                "Missing previous operation for \"${javaClass.simpleName}\"," +
                        " please specify a start operation e.g. a loader or a content generator"
            )
            previous = prevOperation!!
            sourceAnswer = previous.render(requested)?.asSourceResult()
        }

        return sourceAnswer!!
    }

    open fun requestSourceAsBitmap(requestI: RequestI): Bitmap {
        val sourceAnswer = requestSourceAnswer(requestI)
        val image = sourceAnswer.asBitmap()
        // The intermediate answer goes back to its pool; only the converted image is returned.
        sourceAnswer.recycle()
        return image
    }

    open fun requestSourceAsTexture(requestI: RequestI): GlTexture {
        val sourceAnswer = requestSourceAnswer(requestI)
        val image = sourceAnswer.asGlTexture()
        sourceAnswer.recycle()
        return image
    }

    /**
     * Derives a source request from dependOn, lets block adjust it, and recycles it once the
     * texture is obtained.
     */
    fun requestSourceAsTexture(dependOn: Requested, block: RequestI.() -> Unit): GlTexture {
        val sourceRequest = Request.generateSourceRequest(dependOn)
        sourceRequest.block()
        val image = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        return image
    }

    open fun requestSourceAsTextureIfDone(requestI: RequestI): GlTexture? {
        val sourceAnswer = requestSourceAnswer(requestI)
        // Yields null while the source result is not complete; the answer is recycled either way.
        val hardwareResult = if (sourceAnswer.isComplete) sourceAnswer.asGlTexture() else null
        sourceAnswer.recycle()
        return hardwareResult
    }

    open fun requestSourceAsTextureOrNull(requestI: RequestI): GlTexture? {
        val sourceAnswer = requestSourceAnswer(requestI)
        // Yields null when the source has no native type.
        val hardwareResult =
            if (sourceAnswer.nativeType != SourceResultI.Type.None) sourceAnswer.asGlTexture() else null
        sourceAnswer.recycle()
        return hardwareResult
    }

    fun sourceTextureAsRequested(dependOn: Requested): GlTexture {
        val sourceRequest = Request.generateSourceRequest(dependOn)
        val image = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()
        return image
    }

    protected fun sourceTextureAsRequestedOrNull(dependOn: Requested): GlTexture? {
        // Returns null before building a request when this mode's chain has no predecessor, so the
        // error path in requestSourceAnswer is not reached.
        if (!hasPrevOperation(!dependOn.isPreviewMode)) {
            return null
        }
        val sourceRequest = Request.generateSourceRequest(dependOn)
        val image = requestSourceAsTextureOrNull(sourceRequest)
        sourceRequest.recycle()
        return image
    }

    override fun bindStateHandler(stateHandler: StateHandler) {
        super.bindStateHandler(stateHandler)
    }

    protected fun hasPrevOperation(isExportOperation: Boolean): Boolean {
        return !isExportOperation && prevOperation != null
                || isExportOperation && prevExportOperation != null
    }

    /**
     * Rendering is pulled from the tail: a step with a successor renders the last step of the
     * matching chain, and that tail, having no successor, takes the second branch. There it
     * renders itself with a pooled request, and the request calls back through requestSourceAnswer
     * to earlier steps. The result and the request are then recycled.
     */
    fun render(preview: Boolean) {
        (if (preview) nextOperation else nextExportOperation)?.also {
            if (preview) {
                it.last().render(true)
            } else {
                it.lastAtExport().render(false)
            }
        } ?: Request.obtain().also {
            it.setIsPreviewMode(preview)
            render(it).recycle()
            it.recycle()
        }
    }

    /**
     * Follows nextOperation until a step has none; lastAtExport does the same over the export
     * links.
     */
    fun last(): RoxOperation {
        var op: RoxOperation = this
        while (true) {
            op = op.nextOperation ?: break
        }
        return op
    }

    fun lastAtExport(): RoxOperation {
        var op: RoxOperation = this
        while (true) {
            op = op.nextExportOperation ?: break
        }
        return op
    }

    /**
     * Hook the operator calls on each instance when it is released.
     */
    open fun onOperatorReleased() {}

    override fun toString(): String {
        return "RoxOperation{id=${javaClass.name}}"
    }
}
