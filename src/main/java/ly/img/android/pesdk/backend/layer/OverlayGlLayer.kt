/*
 * Draws the selected overlay image over the layer's input texture in a GL pass, blending the two
 * with the settings' intensity and blend mode. onDrawLayer gets a fit rect for the requested
 * transformation and derives a destination rect that covers it while keeping the overlay's aspect
 * ratio. It uploads the overlay bitmap when needed, then draws a scissored quad through the
 * layer-draw program. The isTextureInitialized flag is shared by the events, glSetup and drawing:
 * preview draws reuse the uploaded texture until the flag is cleared, while export draws upload
 * every time.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.programs.GlProgramLayerDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This Layer is used to draw the overlay image over the backdrop.
 *
 * @constructor
 * @param settings The overlaySettings which contains the overlayAsset to display
 */
@SuppressLint("ViewConstructor")
open class OverlayGlLayer(
    stateHandler: StateHandler,
    private val settings: OverlaySettings
) : GlBackdropLayer(stateHandler) {
    /**
     * Set only by uploadTexture after a bitmap has gone into overlayTexture; cleared by glSetup
     * and by the cache-invalidating events.
     */
    private var isTextureInitialized = false

    private val transformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val scissor by SetupInit { GlClearScissor() }
    private val layerRect by SetupInit { GlLayerRect() }
    private val overlayTexture by SetupInit { GlImageTexture.Create.LINEAR() }
    private val programLayerDraw by SetupInit {
        GlProgramLayerDraw()
    }

    @OnEvent("OverlaySettings.INTENSITY", "OverlaySettings.BLEND_MODE")
    protected fun onRenderNeededEvent() {
        render()
    }

    @OnEvent("OverlaySettings.STATE_REVERTED", "OverlaySettings.BACKDROP", "EditorSaveState.EXPORT_DONE")
    protected fun onCacheInvalidEvent() {
        // Makes the next preview draw fetch and upload the overlay bitmap again instead of reusing
        // the old texture.
        isTextureInitialized = false
        render()
    }


    init {
        setWillDrawUi(false)
    }

    override fun glSetup(): Boolean {
        super.glSetup()

        isTextureInitialized = false // Invalidate cache in gl context

        return true
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
    }

    override fun onDrawUI(canvas: Canvas) {
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

    override fun onDrawLayer(requested: Requested, texture: GlTexture?) {
        val mark = RecyclerMark.obtain()
        val overlayAsset = settings.overlayAsset

        // With no overlay chosen nothing is drawn, but the mark is still recycled below.
        if (OverlayAsset.NONE_BACKDROP != overlayAsset) {
            val preciseRect = transformSettings.obtainFitRect(requested.transformation)
            // Each obtained rect is attached to the current last entry and then becomes the last,
            // so mark.recycle() at the end releases the whole chain.
            mark.last.alsoRecyclable = preciseRect
            mark.last = preciseRect

            val textureSize = overlayAsset.overlaySource.size
            val textureRect =
                obtainTextureDestinationRect(preciseRect, textureSize.width, textureSize.height)

            mark.last.alsoRecyclable = textureRect
            mark.last = textureRect

            val region = requested.region
            var dstRect = textureRect

            // The preview texture holds the whole overlay at the requested size and is placed in
            // textureRect, so it only needs uploading once per invalidation.
            if (requested.isPreviewMode) {
                if (!isTextureInitialized) {
                    uploadTexture(requested, dstRect)
                }
            } else {
                // The exported texture already covers exactly the requested region
                uploadTexture(requested, dstRect)
                dstRect = region
            }

            // Restricts drawing to preciseRect within the region, clipping whatever part of
            // textureRect spills past the fit rect.
            scissor.set(preciseRect, region)
            scissor.enable()

            // Shape and background coordinates both use dstRect relative to region, so the overlay
            // and the input texture are sampled over the same area.
            layerRect.setShape(dstRect, chunkContextRect = region)
            layerRect.setBackgroundTexture(dstRect, chunkContextRect = region)

            layerRect.enable(programLayerDraw)
            programLayerDraw.setUniformImage(overlayTexture)
            // The intensity is passed to the program as the alpha value.
            programLayerDraw.setUniformAlpha(settings.intensity)
            programLayerDraw.setUniformBlendmode(settings.blendMode)
            programLayerDraw.setUniformBackgroundImage(texture) // Set input texture
            layerRect.draw()
            layerRect.disable()

            scissor.disable()
        }

        mark.recycle()
    }

    private fun uploadTexture(requested: Requested, dstRect: MultiRect) {
        val overlayAsset = settings.overlayAsset
        if (overlayAsset != OverlayAsset.NONE_BACKDROP) {
            val overlaySource = overlayAsset.overlaySource
            var bitmap: Bitmap
            if (requested.isPreviewMode) {
                // In preview the bitmap is scaled to the requested size; if the source yields
                // nothing, a missing-or-broken icon is shown instead.
                bitmap = overlaySource.getBitmap(requested.width, requested.height, false) ?: BitmapFactoryUtils.missingOrBrokenIcon()!!
            } else {
                // For export only the part of dstRect inside the requested region is fetched; a
                // failed fetch falls back to NOTHING_BITMAP.
                bitmap = overlaySource.getBitmap(dstRect, requested.region)
                    ?: BitmapFactoryUtils.NOTHING_BITMAP
            }
            overlayTexture.setBitmap(bitmap)
            isTextureInitialized = true
            render()
        }
    }

    override fun setImageRect(rect: Rect) {
    }

    override fun needBackdrop(): Boolean {
        // A backdrop is requested only while an overlay asset is selected.
        return OverlayAsset.NONE_BACKDROP != settings.overlayAsset
    }

    companion object {
        /**
         * Scales the texture so that it covers contextRect, anchored at its top-left corner, and
         * lets the excess spill to the right or the bottom. For example, a 1000x500 texture in a
         * 400x400 rect at (0,0) gives sample = 500/400 = 1.25 and a result of 800x400. A 500x1000
         * texture uses the width branch, giving 400x800.
         */
        fun obtainTextureDestinationRect(contextRect: MultiRect, textureWidth: Int, textureHeight: Int): MultiRect {
            val textureRect = MultiRect.obtainEmpty()
            val sample = if (textureWidth.toFloat() / textureHeight < contextRect.aspect) {
                textureWidth.toFloat() / (contextRect.width())
            } else {
                textureHeight.toFloat() / (contextRect.height())
            }

            textureRect.top = contextRect.top
            textureRect.left = contextRect.left

            textureRect.right = contextRect.left + textureWidth / sample
            textureRect.bottom = contextRect.top + textureHeight / sample

            return textureRect
        }
    }
}
