package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.layer.PaintGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The brush: the strokes painted over the image ([painting]) and the brush the next stroke takes,
 * its colour, size (relative to the image's shorter side) and hardness.
 */
open class BrushSettings @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    /**
     * Opaque white by default. 0xFFFFFFFF is a Long in Kotlin, so toInt gives the ARGB int -1.
     */
    var brushColor: Int by ImglySettings.ValueImp(
        0xFFFFFFFF.toInt(), Int::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(Event.COLOR)
    )
    /**
     * 0.05 of the image's shorter side, so createBrush gives a radius of 0.025.
     */
    var brushSize: Float by ImglySettings.ValueImp(
        0.05f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(Event.SIZE)
    )
    var brushHardness: Float by ImglySettings.ValueImp(
        0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(Event.HARDNESS)
    )

    /** The strokes; a stroke is added by the brush layer while a finger paints. */
    val painting: Painting by ImglySettings.ValueImp(
        Painting(), Painting::class.java, RevertStrategy.REVERTIBLE_INTERFACE, true, arrayOf(Event.PAINTING)
    )

    /** @return the brush the next stroke is painted with: its radius is half the brush size */
    fun createBrush(): Brush = Brush(brushSize / 2.0, brushHardness.toDouble(), brushColor)

    /**
     * The brush is allowed only if the licence has the BRUSH feature.
     */
    override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.BRUSH)

    /**
     * Only strokes count as a change; colour, size and hardness alone don't.
     */
    override fun hasNonDefaults(): Boolean = painting.paintChunks.isNotEmpty()

    override fun isSingleton(): Boolean = true

    /**
     * Throws if the settings aren't bound to a handler when the layer is first made.
     */
    override fun createLayer(): LayerI = PaintGlLayer(settingsHandler!!, this)

    override fun getLayerToolId(): String = "imgly_tool_brush"

    /**
     * Mode 0 sets none of the default flags, so the stage takes no move, zoom, click or double tap
     * while painting.
     */
    override fun layerCanvasMode(): Int = 0

    @ImglyEvents
    object Event {
        private const val CLASS = "BrushSettings"
        const val COLOR = "$CLASS.COLOR"
        const val SIZE = "$CLASS.SIZE"
        const val HARDNESS = "$CLASS.HARDNESS"
        const val PAINTING = "$CLASS.PAINTING"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BrushSettings> {
            override fun createFromParcel(source: Parcel) = BrushSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<BrushSettings>(size)
        }
    }
}
