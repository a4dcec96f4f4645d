package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The colour pipette's UI: while the pipette is in edit mode a touch places it on the stage, and
 * it is drawn as a ring filled with the colour under it.
 */
class ColorPipetteUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    private val pipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        // The width is scaled by uiDensity so the ring looks the same on any screen, for example 9
        // px at density 3.
        strokeWidth = 3 * uiDensity
    }

    override fun isSelectable(): Boolean = false

    override fun onMotionEvent(transformedMotionEvent: TransformedMotionEvent) {
        // This takes the first pointer's screen position. onDrawUI draws at these same values
        // without mapping them.
        val position = transformedMotionEvent.screenEvent.getPosition(0)
        pipetteState.setPosition(position[0], position[1])
        renderUi()
    }

    override fun onDrawUI(canvas: Canvas) {
        if (!isEnabled) return
        fill.color = pipetteState.smoothColor
        // The fill is drawn before the ring so the ring stays visible on top. The radius is 24 ×
        // uiDensity, for example 72 px at density 3.
        canvas.drawCircle(pipetteState.positionX, pipetteState.positionY, RADIUS * uiDensity, fill)
        canvas.drawCircle(pipetteState.positionX, pipetteState.positionY, RADIUS * uiDensity, ring)
    }

    companion object {
        private const val RADIUS = 24f
    }
}
