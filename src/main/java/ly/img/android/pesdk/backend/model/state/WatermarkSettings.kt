/*
 * Holds the watermark setup for export: an optional image, its relative size, its inset and the
 * corner it is aligned to. Each value is a ValueImp-backed property registered with the Event name
 * passed to it. Size and inset are stored in private backing values and are reached through public
 * properties that clamp every write. The companion CREATOR rebuilds instances from a Parcel
 * through the same constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

/**
 * These settings manage a watermark. They can be added to this editors export.
 */
open class WatermarkSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    // <editor-fold defaultstate="collapsed" desc="ENUMS">

    @ImglyEvents
    object Event {
        private const val CLASS = "WatermarkSettings"
        const val IMAGE = "${CLASS}.IMAGE"
        const val SIZE = "${CLASS}.SIZE"
        const val ALIGNMENT = "${CLASS}.ALIGNMENT"
        const val INSET = "${CLASS}.INSET"
    }

    enum class Alignment {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Values">

    var image: ImageSource? by ImglySettings.ValueImp(null, ImageSource::class.java, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.IMAGE), null, null, null, null, null)

    /**
     * Default 0.2; writes through size are clamped to the range 0 to 1.
     */
    private var sizeValue: Float by ImglySettings.ValueImp(0.2f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE,
            true, arrayOf(Event.SIZE), null, null, null, null, null)
    /**
     * Default 0.05; writes through inset are clamped to the range 0 to 0.5.
     */
    private var insetValue: Float by ImglySettings.ValueImp(0.05f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE,
            true, arrayOf(Event.INSET), null, null, null, null, null)

    /**
     * Without any write, the watermark sits in the TOP_RIGHT corner.
     */
    var alignment: Alignment by ImglySettings.ValueImp(Alignment.TOP_RIGHT, Alignment::class.java,
            RevertStrategy.PRIMITIVE, true, arrayOf(Event.ALIGNMENT), null, null, null, null, null)

    /**
     * @see sizeValue
     */
    var size: Float
        get() = sizeValue
        set(value) {
            // For example, setting size to 1.4 stores 1.0, and setting it to -0.3 stores 0.
            sizeValue = value.clamp(0f, 1f)
        }

    var inset: Float
        get() = insetValue
        set(value) {
            // For example, setting inset to 0.7 stores 0.5.
            insetValue = value.clamp(0f, 0.5f)
        }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Lifecycle">

    @Throws(CloneNotSupportedException::class)
    public override fun clone() = super.clone()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WatermarkSettings> = object : Parcelable.Creator<WatermarkSettings> {
            // The source parcel goes to the ImglySettings constructor in place of the default
            // null.
            override fun createFromParcel(source: Parcel) = WatermarkSettings(source)

            // Returns a typed array of the requested length with every slot null.
            override fun newArray(size: Int) = arrayOfNulls<WatermarkSettings>(size)
        }
    }

    // </editor-fold>

}
