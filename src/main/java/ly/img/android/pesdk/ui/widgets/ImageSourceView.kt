/*
 * Shows a bitmap, drawable, resource or ImageSource in an image view, turning an ImageSource into
 * a drawable or bitmap on a background runnable when it cannot be set as a plain resource. Every
 * setter wraps its argument in a ContentInfo and passes it to setContent. setContent keeps the
 * pending request in loadContent and the last request in currentContent. The worker reads
 * loadContent on the main thread, sizes the result with ContentInfo.destinationSize, and hands it
 * back through setContentFromWorker, which shows it only if its id still matches the pending
 * request. Provider updates and the view's first non-zero size start loading again.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * An [ImageView] that can also display an [ImageSource],
 * loading it in the background when needed.
 */
open class ImageSourceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), ProviderState.OnProviderUpdate {

    /**
     * Counter behind ContentInfo.id; each ContentInfo built without an explicit id takes the next
     * value, so a newer request gets a different id from the ones before it.
     */
    private var loadId: Int = 0
    /**
     * Request still waiting for the worker; it is set only while an ImageSource load is pending,
     * and every branch of setContent that shows content directly clears it.
     */
    @Volatile private var loadContent: ContentInfo? = null
    /**
     * Last request passed to setContent, used to skip reloading an ImageSource equal to the one
     * already shown or pending.
     */
    @Volatile private var currentContent: ContentInfo? = null
    private var product: IMGLYProduct = IMGLYProduct.getProductOfContext(context)
    /**
     * When true, the previous image stays visible while a background load runs instead of being
     * cleared first.
     */
    var lazyUpdate = false

    private val backgroundWatch: ThreadUtils.ReplaceThreadRunnable =
            object : ThreadUtils.ReplaceThreadRunnable("ImageSourceView-SourceLoader" + System.identityHashCode(this@ImageSourceView) + System.identityHashCode(null)) {
                override fun run() {
                    // Reads the pending request on the main thread, where setContent writes it.
                    var loadContent = ThreadUtils.syncWithMainThread { this@ImageSourceView.loadContent }
                    if (loadContent != null) {
                        val source = loadContent.imageSource ?: return

                        val size = loadContent.destinationSize
                        // With no size yet, the request is passed on unchanged; setContent then
                        // skips it because its source equals currentContent's, so loadContent
                        // stays set and onSizeChanged restarts the load once the view is laid out.
                        if (!size.isZero) {

                            // A GIF keeps the source's own drawable only when the global switch is
                            // on and the product is not PESDK; stateful sources get a state list
                            // drawable, and anything else is decoded into a bitmap at the
                            // destination size.
                            val animateGif = ANIMATE_GIF
                                    && product != IMGLYProduct.PESDK
                                    && source.imageFormat == ImageFileFormat.GIF
                            val stateful = source.isStateful

                            loadContent = when {
                                animateGif -> ContentInfo(
                                        id = loadContent!!.id, drawable = source.drawable, imageSource = source)
                                stateful -> ContentInfo(loadContent.id, drawable = source.createStateListDrawable(size), imageSource = source)
                                else -> ContentInfo(
                                        id = loadContent!!.id,
                                        bitmap = source.getBitmap(size.width, size.height, true, drawableState),
                                        imageSource = source)
                            }
                        }
                        // The result keeps the request's id, so setContentFromWorker can tell
                        // whether a newer request arrived in the meantime.
                        setContentFromWorker(loadContent)
                    }
                }
            }

    /**
     * Null when the view's context has no StateHandler, in which case no provider listener is ever
     * registered.
     */
    val stateHandler: StateHandler? = try {
        StateHandler.findInViewContext(context)
    } catch (ignore: StateHandler.StateHandlerNotFoundException) {
        null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered on attach and removed on detach, so provider updates reach the view only
        // while it is attached.
        stateHandler?.get(ProviderState::class)?.addProviderUpdateListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateHandler?.get(ProviderState::class)?.removeProviderUpdateListener(this)
    }

    override fun onProviderUpdate(providerName: String) {
        val source = currentContent?.imageSource
        if (source != null && source.hasProvider(providerName)) {
            source.invalidate()
            // Clearing currentContent gets past the equality check in setContent, so the same
            // invalidated source is loaded again.
            currentContent = null
            setImageSource(source)
        }
    }

    /**
     * Each standard setter goes through setContent, so it also cancels any pending ImageSource
     * load by clearing loadContent.
     */
    override fun setImageBitmap(bm: Bitmap?) {
        setContent(ContentInfo(bitmap = bm))
    }

    override fun setImageResource(resId: Int) {
        setContent(ContentInfo(resource = resId))
    }

    override fun setImageDrawable(drawable: Drawable?) {
        setContent(ContentInfo(drawable = drawable))
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Runs only on the first change to a positive size, e.g. 0x0 to 300x200, restarting a load
        // that earlier found no destination size.
        if (oldW <= 0 && oldH <= 0 && w > 0 && h > 0) {
            if (loadContent != null) {
                backgroundWatch.invoke()
            }
        }
    }

    private fun setContentFromWorker(result: ContentInfo) {
        ThreadUtils.syncWithMainThread {
            val loadContent = this.loadContent
            // Matching ids mean the result belongs to the current request and is shown; otherwise
            // a newer request replaced it while the worker ran, so the stale result is dropped and
            // the worker runs again.
            if (loadContent?.id == result.id) {
                setContent(result)
            } else if (this.loadContent != null) {
                backgroundWatch.invoke()
            }
        }
    }

    private fun setContent(content: ContentInfo) {
        when {
            content.bitmap != null -> {
                loadContent = null
                super.setImageBitmap(content.bitmap)
            }

            content.resource != 0 -> {
                loadContent = null
                super.setImageResource(content.resource)
            }

            content.drawable != null -> {
                loadContent = null
                super.setImageDrawable(content.drawable)
            }

            content.imageSource != null -> {
                // update only if the ImageSource is not equal
                if (content.imageSource != currentContent?.imageSource) {
                    // Static images that have a resource id are set as plain resources on the
                    // calling thread; all other sources go to the worker.
                    if (content.loadInBackground) {
                        loadContent = content
                        if (!lazyUpdate) super.setImageDrawable(null)
                        backgroundWatch.invoke()
                    } else {
                        loadContent = null
                        super.setImageResource(content.imageSource.resourceId)
                    }
                }
            }
        }

        // Recorded even when nothing new was displayed, e.g. a skipped equal source or a request
        // with no content.
        currentContent = content
    }

    fun setImageSource(source: ImageSource?) {
        // The source gets the view's context before it is compared or loaded.
        source?.setContext(context)
        setContent(ContentInfo(imageSource = source))
    }

    /**
     * One display request; setContent checks bitmap, resource, drawable and imageSource in that
     * order and uses the first one that is set.
     */
    private inner class ContentInfo(
            val id: Int = loadId++,
            @DrawableRes val resource: Int = 0,
            val bitmap: Bitmap? = null,
            val drawable: Drawable? = null,
            val imageSource: ImageSource? = null
    ) {
        /**
         * Captured when the request is created, so a later scale type change does not alter this
         * request's size.
         */
        val isScaled = scaleType != ImageView.ScaleType.CENTER

        private var viewSize = ImageSize(0, 0)

        /**
         * Caches the view size once it is non-zero; if the view has no size yet, it reads the size
         * again on the main thread, which may still give zero.
         */
        private fun resolveViewSize() : ImageSize {
            if (viewSize.isZero) {
                val width = this@ImageSourceView.width
                val height = this@ImageSourceView.height
                if (width > 0 && height > 0) {
                    viewSize = ImageSize(width, height)
                } else {
                    ThreadUtils.syncWithMainThread {
                        viewSize = ImageSize(this@ImageSourceView.width, this@ImageSourceView.height)
                    }
                }
            }

            return viewSize
        }

        /**
         * Computed on first read and cached once non-zero. Scaled views use the view size;
         * otherwise the content's own size is used, e.g. a drawable with intrinsic size -1x-1 in a
         * 300x200 view gives 300x200, and a request with no content gives 1x1.
         */
        var destinationSize: ImageSize = ImageSize(0, 0)
            get() {
                if (field.isZero) {
                    val size: ImageSize = when {
                        isScaled -> resolveViewSize()
                        this.bitmap != null -> ImageSize(bitmap.width, bitmap.height)
                        this.drawable != null -> ImageSize(
                                this.drawable.intrinsicWidth.takeIf { it > 0 } ?: resolveViewSize().width,
                                this.drawable.intrinsicHeight.takeIf { it > 0 } ?: resolveViewSize().height)
                        this.resource != 0 -> {
                            val (w, h) = BitmapFactoryUtils.decodeSize(IMGLY.appResource, this.resource)
                            ImageSize(w, h)
                        }
                        this.imageSource != null -> this.imageSource.size
                        else -> ImageSize(1, 1)
                    }

                    field = size
                }
                return field
            }

        /**
         * False for static images that have a resource id, which setContent sets directly; true
         * for any other non-null source.
         */
        val loadInBackground = imageSource != null && (
                !imageSource.hasResourceId() || !imageSource.isStaticImage
                )
    }

    companion object {
        /**
         * A single switch shared by every instance; turning it off decodes GIFs as still bitmaps.
         */
        @JvmField
        var ANIMATE_GIF = true
    }
}
