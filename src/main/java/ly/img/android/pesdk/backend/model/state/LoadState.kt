package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

open class LoadState : ImglyState() {
    private val loadSettings: LoadSettings by lazy { getStateModel(LoadSettings::class.java) }

    /**
     * @return The loaded image source
     */
    var imageSource: ImageSource? = null
        protected set
        get() {
            // The stored source is only returned for the matching product, and null is returned
            // otherwise.
            return if (product == IMGLYProduct.PESDK) field else null
        }
    /**
     * @return The loaded video source
     */
    var videoSource: VideoSource? = null
        get() {
            return if (product == IMGLYProduct.VESDK) field else null
        }

    var sourceType: SourceType = SourceType.UNKNOWN

    enum class SourceType {
        UNKNOWN, BROKEN, IMAGE, VIDEO, MOTION_PHOTO
    }

    private fun notifyIfSourceIsBrokenOrUnsupported() {
        if (sourceType == SourceType.BROKEN) {
            dispatchEvent(Event.SOURCE_IS_BROKEN)
        }

        if (isSourceTypeUnsupported) {
            dispatchEvent(Event.SOURCE_IS_UNSUPPORTED)
        }
    }

    /**
     * Unsupported means the source type does not match the product, for example a video loaded
     * under PESDK.
     */
    val isSourceTypeUnsupported: Boolean
        get() = (product == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE) || (product == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO)

    private var isSourceInfoLoading = false

    @OnEvent("EditorShowState.IS_READY", LoadSettings.Event.SOURCE)
    protected open fun loadSourceInfo(editorShowState: EditorShowState) {
        // The flag stops a second background load while one is still running.
        if (editorShowState.isReady && !isSourceInfoLoading) {
            isSourceInfoLoading = true
            object : ThreadUtils.ReplaceThreadRunnable("ImageSourcePathLoad" + System.identityHashCode(this@LoadState)) {
                override fun run() {
                    loadSourceInfo()


                    dispatchEvent(Event.SOURCE_INFO)
                }
            }.invoke()
        }
    }

    open fun loadSourceInfo() {
        // A missing source Uri marks the source as broken and returns early. In that case IS_READY
        // is never dispatched.
        val sourceUri: Uri = loadSettings.source ?: run {
            imageSource = null
            videoSource = null
            sourceType = SourceType.BROKEN
            isSourceInfoLoading = false
            return
        }

        // This load's findings are kept in locals of the same names and stored once the source has
        // been read, so other threads see the previous source until then, and never a blank one.
        // A source that can't be read drops the previous one.
        var imageSource: ImageSource? = null
        var videoSource: VideoSource? = null
        var sourceType = SourceType.UNKNOWN
        ImageSource.create(sourceUri).let { source ->
            if (source.isSupportedImage) {
                imageSource = source
                sourceType = SourceType.IMAGE
            }
        }
        if (imageSource == null) {
            val source = VideoSource.create(sourceUri)
            // Fetching the format info forces the format to be read, and a null result means the
            // video is not treated as a valid source.
            if (source.fetchFormatInfo() != null) { // Force to fetch format from source
                videoSource = source
                sourceType = SourceType.VIDEO
            }
        }

        isSourceInfoLoading = false

        // If neither decoder accepted the source, the type is set to BROKEN, so isSourceInfoReady
        // becomes true.
        if (sourceType == SourceType.UNKNOWN) {
            sourceType = SourceType.BROKEN
        }
        this.imageSource = imageSource
        this.videoSource = videoSource
        this.sourceType = sourceType
        dispatchEvent(Event.IS_READY)
        // IS_READY is dispatched before the broken and unsupported notifications.
        notifyIfSourceIsBrokenOrUnsupported()
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "LoadState"

        /**
         * Will be dispatched when the source info has been loaded
         */
        const val SOURCE_INFO = "$CLASS.SOURCE_INFO"

        const val SOURCE_IS_UNSUPPORTED = "$CLASS.SOURCE_IS_UNSUPPORTED"

        /**
         * Will be dispatched when the raw source is marked ad broken
         */
        const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"

        /**
         * Will be dispatched when the source has been checked
         */
        const val IS_READY = "$CLASS.IS_READY"

        const val SOURCE_PRELOADED = "$CLASS.SOURCE_PRELOADED"
    }

    /**
     * @return the size of the source media, it is already rotated to vertical media if needed
     */
    val sourceSize: ImageSize
        get() = imageSource?.size ?: videoSource?.fetchFormatInfo()?.rotatedSize ?: ImageSize.ZERO

    open val isSourceBroken: Boolean
        get() = sourceType == SourceType.BROKEN


    open val isSourceInfoReady: Boolean
        get() = sourceType != SourceType.UNKNOWN

    fun notifySourcePreloaded() {
        dispatchEvent(Event.SOURCE_PRELOADED)
    }
}
