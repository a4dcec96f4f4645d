package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface

/**
 * Stands in a parcelled layer list for a singleton layer, which is looked up again by its class.
 */
class AbsStaticLayerReferance : AbsLayerSettings {
    private val layerClass: Class<out AbsLayerSettings>

    constructor(layerSettings: AbsLayerSettings) : super() {
        // Only the class is kept; the values stay with the holder's own instance.
        layerClass = layerSettings.javaClass
    }

    @Suppress("UNCHECKED_CAST")
    private constructor(parcel: Parcel) : super(parcel) {
        // Read after the base class's part, as writeToParcel writes it with writeSerializable.
        layerClass = parcel.readSerializable() as Class<out AbsLayerSettings>
    }

    /**
     * @return the holder's instance of the layer
     */
    fun getStatic(holder: SettingsHolderInterface): AbsLayerSettings = holder.getSettingsModel(layerClass)

    /**
     * A reference stands only for a singleton layer, found again by class.
     */
    override fun isSingleton() = true

    /** A reference draws nothing: the list puts the singleton back in its place before any layer is made. */
    override fun createLayer(): LayerI = throw UnsupportedOperationException("A layer reference has no layer")

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeSerializable(layerClass)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AbsStaticLayerReferance> {
            override fun createFromParcel(source: Parcel) = AbsStaticLayerReferance(source)
            override fun newArray(size: Int) = arrayOfNulls<AbsStaticLayerReferance>(size)
        }
    }
}
