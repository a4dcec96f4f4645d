/*
 * Shows and edits the crop while the transform tool is active: onDrawUI dims the stage outside the
 * visible image region and outlines that region, and onMotionEvent turns a one-finger drag into a
 * shifted relative crop rect for TransformSettings, then refits the image. dragStart holds the
 * drag's starting rect between events.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The crop's UI: while the transform tool is open it frames the crop on the stage, dims the rest
 * of the image, and a drag moves the crop over the image. A new aspect or rotation fits the crop
 * into the stage again.
 */
class TransformUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    private val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)
    /**
     * The crop, relative to the image, that the current drag is measured from; null while no drag
     * is in progress.
     */
    private var dragStart: RelativeRectFast? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = LINE_COLOR
        // Scaled by display density, so at density 3 the line is 6 pixels wide.
        strokeWidth = EDGE_THICKNESS * uiDensity
    }
    private val dimPaint = Paint().apply { color = DIM_COLOR }

    public override fun onTransformationUpdated(editorShowState: EditorShowState) {
        super.onTransformationUpdated(editorShowState)
    }

    fun onFitRectInvalidAfterAspectChange() {
        showState.fitImageToStage(true)
        renderUi()
    }

    fun onFitRectInvalidAfterRotation() {
        showState.fitImageToStage(true)
        renderUi()
    }

    override fun isSelectable(): Boolean = false

    override fun onDrawUI(canvas: Canvas) {
        if (!isEnabled) return
        val crop = showState.getVisibleImageRegion(transformation, MultiRect.obtain())
        val outside = Path().apply {
            // With even-odd filling, the area inside both rectangles is left out, so only the
            // stage outside the crop gets dimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, stage.width().toFloat(), stage.height().toFloat(), Path.Direction.CW)
            addRect(crop, Path.Direction.CW)
        }
        canvas.drawPath(outside, dimPaint)
        canvas.drawRect(crop, linePaint)
        crop.recycle()
    }

    /** A one-finger drag moves the crop; it stays inside the image. */
    override fun onMotionEvent(transformedMotionEvent: TransformedMotionEvent) {
        if (transformedMotionEvent.pointerCount != 1 || transformedMotionEvent.isRelease) {
            dragStart = null
            return
        }
        val imageRect = MultiRect.obtain(showState.imageRect)
        // A checkpoint event or the first event of a drag takes a fresh start rect, so each offset
        // is added to that rect and not to the already moved crop.
        if (transformedMotionEvent.isCheckpoint || dragStart == null) {
            dragStart = transformSettings.getRelativeCropRectInLimits(imageRect)
        }
        val start = dragStart!!
        val diff = transformedMotionEvent.obtainTransformDifference()
        // On a zero-size image the offsets would divide by zero, so the crop is left unchanged.
        if (imageRect.width > 0 && imageRect.height > 0) {
            // The offset is a fraction of the image width, clamped so that left stays at least 0
            // and right at most 1. For example, with left 0.2 and right 0.7, a 500-pixel move on a
            // 1000-pixel image gives 0.5, which is cut to 0.3.
            val dx = (diff.xDiff / imageRect.width).toDouble().coerceIn(-start.left(), 1.0 - start.right())
            val dy = (diff.yDiff / imageRect.height).toDouble().coerceIn(-start.top(), 1.0 - start.bottom())
            transformSettings.setRelativeCropRect(
                RelativeRectFast(start.left() + dx, start.top() + dy, start.right() + dx, start.bottom() + dy, start.aspect)
            )
            showState.fitImageToStage(false)
        }
        diff.recycle()
        imageRect.recycle()
    }

    companion object {
        /** The width of the crop's lines, in density-independent pixels. */
        const val EDGE_THICKNESS = 2f

        @JvmField
        val LINE_COLOR = Color.WHITE

        /**
         * Black at alpha 160 of 255, about 63% opaque.
         */
        private val DIM_COLOR = Color.argb(160, 0, 0, 0)
    }
}
