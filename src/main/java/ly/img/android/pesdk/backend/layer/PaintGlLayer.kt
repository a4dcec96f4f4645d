/*
 * Records brush strokes from touch and draws them as a GL layer. Each stroke becomes a paint chunk
 * in the brush settings' painting. Its points are stored as fractions of the source image size.
 * onTouchEnd closes the open chunk and dispatches PAINTING. On draw, every chunk is rendered by a
 * PaintChunkDrawer into a canvas texture the size of the requested region, each in its own saved
 * layer, and the texture is then drawn over the region.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The brush's layer: while the brush tool is active, a finger paints a stroke with the brush of the
 * [BrushSettings], its points recorded relative to the image; the strokes are drawn over the image
 * with their colour, size and hardness.
 */
open class PaintGlLayer(stateHandler: StateHandler, private val settings: BrushSettings) : GlLayer(stateHandler) {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }

    private val paintTexture: GlCanvasTexture by GlLayerBase.SetupInit { GlCanvasTexture().apply { setBehave(GLES20.GL_LINEAR) } }
    private val glLayerRect: GlLayerRect by GlLayerBase.SetupInit(::GlLayerRect)
    private val glProgram: GlProgramStickerDraw by GlLayerBase.SetupInit(::GlProgramStickerDraw)

    /**
     * True while a chunk is open. The first event of a stroke sets it and onTouchEnd clears it, so
     * a chunk is finalized once.
     */
    private var isPainting = false

    override fun isSelectable(): Boolean = false

    override fun shouldDrawLayer(): Boolean = settings.painting.paintChunks.isNotEmpty()

    /** A finger down starts a stroke with the current brush; moving adds points; lifting ends it. */
    override fun onMotionEvent(event: TransformedMotionEvent) {
        val size = loadState.sourceSize
        // Without a positive source size no relative point can be computed, so the touch is
        // ignored.
        if (size.width <= 0 || size.height <= 0) return
        // Lifting the finger or using more than one finger ends the stroke without adding a point.
        if (event.isRelease || event.pointerCount != 1) return onTouchEnd()
        // A checkpoint event, or the first event after a stroke ended, starts a new chunk with a
        // brush made from the current settings.
        if (event.isCheckpoint || !isPainting) {
            settings.painting.startPaintChunk(settings.createBrush())
            isPainting = true
        }
        val position = event.getPosition(0)
        // Points are fractions of the source size. For example, on a 2000 x 1000 image a position
        // of (500, 250) is stored as (0.25, 0.25).
        settings.painting.addPoint(position[0] / size.width, position[1] / size.height)
        render()
    }

    /**
     * Also runs on a cancelled layer event, so an interrupted gesture closes its chunk. It does
     * nothing when no stroke is open.
     */
    @OnEvent("EditorShowState.CANCELED_LAYER_EVENT")
    fun onTouchEnd() {
        if (isPainting) {
            isPainting = false
            settings.painting.finalizePaintChunk()
            settings.dispatchEvent(BrushSettings.Event.PAINTING)
            render()
        }
    }

    @OnEvent("EditorShowState.TRANSFORMATION")
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        // Only passes through to super; the override exists to subscribe to
        // EditorShowState.TRANSFORMATION.
        super.onWorldTransformationChanged(showState)
    }

    override fun onDrawLayer(requested: Requested) {
        val region = requested.region
        val size = loadState.sourceSize
        val width = region.width.roundToInt().coerceIn(1, MAXIMUM_TEXTURE_SIZE)
        val height = region.height.roundToInt().coerceIn(1, MAXIMUM_TEXTURE_SIZE)
        // The image's full area, mapped by the requested transformation and rounded outward,
        // becomes the rect that RelativeContext scales the relative points into.
        val imageArea = MultiRect.obtain(0, 0, size.width, size.height)
        imageArea.mapRectWith(requested.transformation)
        val area = Rect()
        imageArea.roundOut(area)
        imageArea.recycle()

        paintTexture.setSize(width, height)
        // When no canvas can be locked, the layer is flagged incomplete and nothing is drawn.
        val canvas = paintTexture.lockCanvas() ?: return flagAsIncomplete()
        try {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.scale(width / region.width, height / region.height)
            canvas.translate(-region.left, -region.top)
            val chunks = settings.painting.paintChunks
            // The chunk list stays locked while it is iterated. It is unlocked in finally, so a
            // throw while drawing does not leave it locked.
            chunks.lock()
            try {
                for (chunk in chunks) {
                    val drawer = PaintChunkDrawer(chunk, RelativeContext(area))
                    // Each chunk is drawn into its own layer with the drawer's layer paint. That
                    // paint applies to the chunk as a whole when restoreToCount composites it
                    // back.
                    val save = canvas.saveLayer(null, drawer.layerPaint)
                    drawer.drawPath(canvas, 0)
                    canvas.restoreToCount(save)
                }
            } finally {
                chunks.unlock()
            }
        } finally {
            paintTexture.unlock()
        }
        // A failed upload is flagged incomplete and nothing is drawn.
        if (!paintTexture.updateTexture()) return flagAsIncomplete()

        glLayerRect.setShape(region, null, region)
        glLayerRect.setBackgroundTexture(region, null, region)
        glProgram.setProgramConfig(paintTexture.isExternalTexture)
        glLayerRect.enable(glProgram)
        glProgram.setUniformImage(paintTexture)
        // The range is centred at 0.5, 0.5 with size 1, 1, relative to the region, so it spans the
        // whole region.
        glProgram.setUniformOutsideRangeRect(0.5f, 0.5f, 1f, 1f)
        glLayerRect.draw()
        glLayerRect.disable()
    }

    companion object {
        private const val MAXIMUM_TEXTURE_SIZE = 4096
    }
}
