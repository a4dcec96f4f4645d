/*
 * Paints the frame of the frame settings into a canvas-backed texture and draws it as a GL layer.
 * On each draw, FrameDrawer paints the frame into a texture the size of the requested region. The
 * texture is uploaded and drawn over that region through the sticker program. The frame opacity is
 * applied as the alpha scale of a colour matrix. Frame, scale, crop, aspect, opacity and export
 * events call render.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.ColorMatrix
import android.graphics.PorterDuff
import android.opengl.GLES20
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws the frame of the [FrameSettings] around the crop: the frame is drawn on a canvas the size
 * of the requested region, at the crop's place in it, and blended over the image with the frame's
 * opacity. A change of the crop moves it with the crop.
 */
open class FrameGlLayer(stateHandler: StateHandler, private val settings: FrameSettings) : GlLayer(stateHandler) {

    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    private val frameTexture: GlCanvasTexture by GlLayerBase.SetupInit { GlCanvasTexture().apply { setBehave(GLES20.GL_LINEAR) } }
    private val glLayerRect: GlLayerRect by GlLayerBase.SetupInit(::GlLayerRect)
    private val glProgram: GlProgramStickerDraw by GlLayerBase.SetupInit(::GlProgramStickerDraw)

    /**
     * CROP_RECT is listed on both handlers, so one crop change calls render from each of them.
     */
    @OnEvent("FrameSettings.FRAME_CONFIG", "FrameSettings.FRAME_SCALE", "TransformSettings.CROP_RECT", "EditorSaveState.EXPORT_DONE")
    fun onSettingsChangeEvent() {
        render()
    }

    @OnEvent("FrameSettings.FRAME_OPACITY", "TransformSettings.ASPECT", "TransformSettings.CROP_RECT", "TransformSettings.CROP_RECT_TRANSLATE")
    @JvmName("onLayerDirty\$pesdk_backend_frame_release")
    internal fun onLayerDirty() {
        render()
    }

    /**
     * A non-frame config skips the layer; onDrawLayer repeats the check before drawing.
     */
    override fun shouldDrawLayer(): Boolean = !settings.frameConfig.isNonFrame

    override fun onDrawLayer(requested: Requested) {
        val frameConfig = settings.frameConfig
        if (frameConfig.isNonFrame) return
        val region = requested.region
        // The fit rect comes from the transform settings under the requested transformation. It
        // must be recycled on every exit, including both early returns below.
        val frameRect = transformSettings.obtainFitRect(requested.transformation)
        // The texture is the region's size rounded, kept between 1 and 4096 per side. For example,
        // a region of 5000.4 x 0.3 gives a 4096 x 1 texture.
        val width = region.width.roundToInt().coerceIn(1, MAXIMUM_TEXTURE_SIZE)
        val height = region.height.roundToInt().coerceIn(1, MAXIMUM_TEXTURE_SIZE)

        frameTexture.setSize(width, height)
        val canvas = frameTexture.lockCanvas()
        // When no canvas can be locked, the frame rect is recycled and the layer is flagged
        // incomplete instead of drawing.
        if (canvas == null) {
            frameRect.recycle()
            return flagAsIncomplete()
        }
        try {
            // Clears what the texture held from the previous draw, because the frame is drawn with
            // transparency.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            // The scale maps region units onto the clamped texture. With the 5000.4-wide region
            // above, x is scaled by 4096 / 5000.4, about 0.82, so the whole region still fits. The
            // translate then puts the region's top-left corner at the texture's origin.
            canvas.scale(width / region.width, height / region.height)
            canvas.translate(-region.left, -region.top)
            FrameDrawer.draw(frameConfig, canvas, frameRect, settings.frameScale)
        } finally {
            // The unlock sits in finally so the canvas is released even when drawing throws.
            frameTexture.unlock()
        }
        // A failed upload is flagged incomplete, the same as a failed lock.
        if (!frameTexture.updateTexture()) {
            frameRect.recycle()
            return flagAsIncomplete()
        }

        glLayerRect.setShape(region, null, region)
        glLayerRect.setBackgroundTexture(region, null, region)
        glProgram.setProgramConfig(frameTexture.isExternalTexture)
        glLayerRect.enable(glProgram)
        glProgram.setUniformImage(frameTexture)
        // Only alpha is scaled; an opacity of 0.5 halves the frame's alpha and leaves its colours
        // as drawn.
        glProgram.setAndroidColorMatrix(ColorMatrix().apply { setScale(1f, 1f, 1f, settings.frameOpacity) })
        // The centre is 0.5, 0.5 and the size 1, 1, relative to the region, so the range covers
        // the whole region.
        glProgram.setUniformOutsideRangeRect(0.5f, 0.5f, 1f, 1f)
        glLayerRect.draw()
        glLayerRect.disable()
        frameRect.recycle()
    }

    companion object {
        private const val MAXIMUM_TEXTURE_SIZE = 4096
    }
}
