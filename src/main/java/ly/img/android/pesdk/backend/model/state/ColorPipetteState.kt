package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.ColorPipetteUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI

/**
 * The colour pipette: while in edit mode the preview reads the pixels around [positionX],
 * [positionY] on the stage into a preview; the colour under the pipette is taken from it at once
 * after a move, and followed smoothly while it stays.
 */
open class ColorPipetteState(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    @ImglyEvents
    object Event {
        private const val CLASS = "ColorPipetteState"
        const val POSITION = "$CLASS.POSITION"
        const val COLOR = "$CLASS.COLOR"
        const val SMOOTH_COLOR = "$CLASS.SMOOTH_COLOR"
    }

    /**
     * Set by a move and cleared by one atomic read-and-reset, so each move gives exactly one
     * immediate take.
     */
    private val colorDirty = AtomicBoolean(false)
    private var previewColor = Color.TRANSPARENT

    /** The pipette's position on the stage, in pixels. */
    var positionX = 0f
        private set
    var positionY = 0f
        private set

    /** The colour taken. */
    var color = Color.TRANSPARENT
        private set

    /** The colour shown, following the preview smoothly. */
    var smoothColor = Color.TRANSPARENT
        private set

    /** True once after the pipette moved: the next preview gives the colour at once. */
    val andRemoveColorDirtyFlag: Boolean get() = colorDirty.getAndSet(false)

    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
        // The next preview is to give its colour at once, not smoothly.
        colorDirty.set(true)
        dispatchEvent(Event.POSITION)
    }

    /**
     * @param argb the pixels around the pipette, row by row; the middle one is under it
     */
    fun setPreview(argb: IntArray, width: Int, height: Int) {
        // The middle pixel. 5 by 5 gives index 2 * 5 + 2 = 12; 4 by 4 gives row 2, column 2, index
        // 10. argb must hold width * height pixels.
        previewColor = argb[(height / 2) * width + width / 2]
    }

    fun takeColorFromPreview() {
        // Both colours jump, so the shown colour doesn't fade from the old spot.
        color = previewColor
        smoothColor = previewColor
        dispatchEvent(Event.COLOR)
        dispatchEvent(Event.SMOOTH_COLOR)
    }

    /** Moves the shown colour a quarter of the way to the preview's. */
    fun updateSmoothColor() {
        val from = smoothColor
        val to = previewColor
        // Integer steps: from 0 towards 200 a channel goes 50, 87, 115. Within 3 of the target it
        // no longer moves, since 3 / 4 is 0.
        fun step(a: Int, b: Int) = a + (b - a) / 4
        smoothColor = Color.argb(
            step(Color.alpha(from), Color.alpha(to)), step(Color.red(from), Color.red(to)),
            step(Color.green(from), Color.green(to)), step(Color.blue(from), Color.blue(to))
        )
        dispatchEvent(Event.SMOOTH_COLOR)
    }

    override fun isSingleton() = true

    /**
     * The pipette stays out of the layer list's save states.
     */
    override fun canDumpValue() = false

    /**
     * Throws if the settings aren't bound to a handler when the layer is first made.
     */
    override fun createLayer(): LayerI = ColorPipetteUILayer(getSettingsHandler()!!)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorPipetteState> = object : Parcelable.Creator<ColorPipetteState> {
            override fun createFromParcel(source: Parcel) = ColorPipetteState(source)
            override fun newArray(size: Int) = arrayOfNulls<ColorPipetteState>(size)
        }
    }
}
