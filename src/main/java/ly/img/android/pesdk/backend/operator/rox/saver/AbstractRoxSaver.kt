package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock

import kotlin.reflect.KProperty

import ly.img.android.opengl.egl.GLThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

abstract class AbstractRoxSaver(private var saveOperation: RoxSaveOperation) : StateHandlerBindable {

    object UNINITIALIZED_VALUE

    protected inner class SetupInit<T : Any>(
            var glContextBound: Boolean = false,
            internal var initializer: () -> T
    ) {
        init {
            // Registers itself on construction, so every delegate declared in a subclass is
            // initialized by doAChunkOfWork.
            setupBlocks.add(this)
        }

        /**
         * Sentinel until init() runs; reading value earlier fails the cast unless T accepts it.
         */
        private var _value: Any? = UNINITIALIZED_VALUE

        val value: T get() = _value as T

        operator fun getValue(thisRef: Any?, property: KProperty<*>) = value

        fun init() {
            _value = initializer()
        }

        override fun toString(): String {
            return value.toString()
        }

    }

    companion object {
        private const val TARGET_PREVIEW_FPS = 10
    }

    open fun onGlContextCreated() {}

    override
    var stateHandler = saveOperation.stateHandler

    private val setupBlocks = mutableListOf<SetupInit<*>>()
    private var glContextInitialized = false

    /**
     * If this value is true, further chunks are processed within one [doAChunkOfWork] call
     * until the time budget is used up or the export is finished.
     */
    var lowPriority = false
    var isStarted = false
        private set
    @Volatile
    var isFinished = false
        private set
    /**
     * Every time an export step finished this value goes up
     */
    private var iterationStep = 0

    private var previewTexture: GlTexture? = null

    /**
     * Will be called before one chunk of there [doAChunkOfWork] function will be called.
     *
     * @see [startExport]
     */
    abstract fun startChunkBench()

    /**
     * Will be called if a chunk of there [doAChunkOfWork] function is exceeding its time bonus
     * or the export is finished.
     *
     * @see [finishingExport]
     */
    abstract fun interruptChunkBench()

    /**
     * Will be called only once at the beginning before the first chunk job is called.
     */
    abstract fun startExport()

    /**
     * Will be called only once at the end after the last chunk job is called.
     */
    abstract fun finishingExport()

    /**
     * This method processes one simple export job, most of the time a tile of the output image.
     * During a [lowPriority] state further jobs follow in the same call while the time budget lasts.
     *
     * Time benchmark and finishing calls are outsourced by this job,
     * see [startChunkBench] and [interruptChunkBench].
     */
    fun doAChunkOfWork(): GlTexture? {
        // Init job
        if (!isStarted) {
            val currentThread = Thread.currentThread()
            // A GLThread supplies its own lowPriority flag; any other thread resets it to false,
            // so only one chunk runs per call.
            lowPriority = (currentThread as? GLThread)?.lowPriority ?: false

            iterationStep = 0
            isStarted = true

            // First call initializes every setup block, GL-bound or not, then calls startExport
            // exactly once.
            glContextInitialized = true
            setupBlocks.forEach { it.init() }
            onGlContextCreated()
            startExport()
        } else if (!glContextInitialized) {
            glContextInitialized = true
            setupBlocks.forEach { if(it.glContextBound) it.init() }
            onGlContextCreated()
        }

        startChunkBench()

        // Process next chunk
        val timeOver = SystemClock.uptimeMillis() + 100
        do {
            val result = processChunk(iterationStep)
            when( result ) {
                // INIT_PHASE leaves iterationStep unchanged, so the same step is retried on the
                // next pass.
                ProcessResult.INIT_PHASE -> this.isFinished = false
                ProcessResult.DONE -> this.isFinished = true
                ProcessResult.PROCESSING -> {
                    iterationStep++
                }
            }
        } while (!isFinished && lowPriority && timeOver >= SystemClock.uptimeMillis())

        interruptChunkBench()

        if (isFinished) {
            finishingExport()
        }

        // The preview texture is handed out once; later calls return null until a chunk sets a new
        // one.
        val tempTexture = previewTexture
        previewTexture = null
        return tempTexture
    }

    protected enum class ProcessResult {
        INIT_PHASE,
        PROCESSING,
        DONE
    }

    protected abstract fun processChunk(iterationStep: Int): ProcessResult

    /**
     * @param area the tile, in the pixels the transformation maps the image to
     * @param transformation from image pixels to the exported image's, none for the image's own
     */
    fun requestTile(area: MultiRect, sourceSampling: Float = 1f, transformation: Transformation? = null): GlTexture? {
        val mark = RecyclerMark.obtain()

        val request = Request.obtainIn(mark)
        transformation?.let { request.setTransformation(it) }
        request.setRegion(area)
        request.setIsPreviewMode(false)
        request.setSourceSampling(sourceSampling)
        // The mark is recycled after the request, so the request must not be used once this
        // returns.
        return saveOperation.requestSourceAsTextureIfDone(request).also { mark.recycle() }
    }

    fun updatePreviewTexture(glTexture: GlTexture) {
        previewTexture = glTexture
    }

}
