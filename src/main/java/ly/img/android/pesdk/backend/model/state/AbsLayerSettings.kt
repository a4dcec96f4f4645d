package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The settings of one layer of the image, kept in the layer list.
 */
abstract class AbsLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * @return true if the editor has one such layer at most, kept by the list in a fixed place
     */
    abstract fun isSingleton(): Boolean

    /**
     * @return true to leave the layer out when the layer list is parcelled
     */
    open fun excludeInParcel(): Boolean = false

    /**
     * @return false to leave the layer out of the layer list's save states
     */
    open fun canDumpValue(): Boolean = true
}
