/*
 * Draws the focus region over the image preview and lets touch gestures move, scale and turn it,
 * writing the results into FocusSettings. The settings keep the centre as fractions of the image
 * size and the radii as fractions of its shorter side. onDrawUI turns these into image pixels and
 * maps them through the layer's transformation to the screen. At each gesture checkpoint the
 * current settings are copied into startValues, and every later move sets the start values plus
 * the gesture's difference.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The focus tool's UI: while it is active, the focus's inner and outer radius (radial) or lines
 * (linear, mirrored) are drawn over the image; one finger moves the focus, two scale and turn it.
 * Positions are relative to the image, radii to its shorter side.
 */
class FocusUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    private val focusSettings = stateHandler.getStateModel(FocusSettings::class.java)
    private val loadState = stateHandler.getStateModel(LoadState::class.java)
    /**
     * Settings at the last checkpoint, in this order: x, y, angle, inner radius, outer radius.
     */
    private val startValues = DoubleArray(5)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        // The stroke width is scaled by uiDensity so the lines look the same thickness on every
        // screen.
        strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
    }

    public override fun onTransformationUpdated(editorShowState: EditorShowState) {
        super.onTransformationUpdated(editorShowState)
    }

    /**
     * Each change of the focus settings only triggers a redraw of the overlay.
     */
    fun onFocusAdjust() = renderUi()

    fun onFocusIntensityChanged() = renderUi()

    fun onFocusModeChanged() = renderUi()

    override fun isSelectable(): Boolean = false

    override fun onDrawUI(canvas: Canvas) {
        val size = loadState.sourceSize
        // Nothing is drawn while the layer is disabled or before the image size is known.
        if (!isEnabled || size.isZero) return
        val shortSide = min(size.width, size.height)
        // Example: focusX 0.5 on a 4000-pixel-wide image gives x 2000 in image pixels, which is
        // then mapped to the screen.
        val center = floatArrayOf((focusSettings.focusX * size.width).toFloat(), (focusSettings.focusY * size.height).toFloat())
        transformation.mapPoints(center)
        // Radii are fractions of the shorter side: inner 0.2 on a 4000x3000 image is 600 pixels
        // before mapping.
        val inner = transformation.mapRadius((focusSettings.focusInnerRadius * shortSide).toFloat())
        val outer = transformation.mapRadius((focusSettings.focusOuterRadius * shortSide).toFloat())
        when (focusSettings.focusMode) {
            FocusSettings.MODE.RADIAL -> {
                canvas.drawCircle(center[0], center[1], inner, linePaint)
                canvas.drawCircle(center[0], center[1], outer, linePaint)
            }
            FocusSettings.MODE.LINEAR, FocusSettings.MODE.MIRRORED -> {
                // Width plus height is at least the stage's diagonal, so a line reaching this far
                // on either side of the centre spans the whole view at any angle.
                val length = stage.width() + stage.height().toFloat()
                canvas.save()
                canvas.rotate(focusSettings.focusAngle, center[0], center[1])
                // Linear draws two lines on one side of the centre, at the inner and outer radius;
                // mirrored draws the same pair on both sides.
                val radii = if (focusSettings.focusMode == FocusSettings.MODE.LINEAR) floatArrayOf(inner, outer) else floatArrayOf(-outer, -inner, inner, outer)
                for (radius in radii) {
                    canvas.drawLine(center[0] - length, center[1] + radius, center[0] + length, center[1] + radius, linePaint)
                }
                canvas.restore()
            }
            else -> {}
        }
    }

    /** One finger moves the focus; two fingers scale its radii and turn it. */
    override fun onMotionEvent(transformedMotionEvent: TransformedMotionEvent) {
        val size = loadState.sourceSize
        if (size.isZero) return
        // A checkpoint stores the current values so that the moves that follow are measured from
        // them rather than added up step by step.
        if (transformedMotionEvent.isCheckpoint) {
            startValues[0] = focusSettings.focusX
            startValues[1] = focusSettings.focusY
            startValues[2] = focusSettings.focusAngle.toDouble()
            startValues[3] = focusSettings.focusInnerRadius
            startValues[4] = focusSettings.focusOuterRadius
            return
        }
        if (transformedMotionEvent.isRelease) return
        val diff = transformedMotionEvent.obtainTransformDifference()
        // The move is divided by the image size to get fractions and is clamped to the image; the
        // angle difference is added, and both radii scale by the same factor so their ratio stays
        // fixed.
        focusSettings.setFocusPosition(
            (startValues[0] + diff.xDiff / size.width).coerceIn(0.0, 1.0),
            (startValues[1] + diff.yDiff / size.height).coerceIn(0.0, 1.0),
            (startValues[2] + diff.angleDiff).toFloat(),
            startValues[3] * diff.scale,
            startValues[4] * diff.scale
        )
        // The difference object is recycled only after all of its values have been read.
        diff.recycle()
    }
}
