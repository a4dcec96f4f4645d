package ly.img.android.pesdk.backend.model.state

import android.os.Parcel

/**
 * The settings of a layer that only shows a tool's controls over the image; the layer list makes
 * it active instead of selected.
 */
abstract class AbsUILayerState @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    override fun internalSetInEditMode(inEditMode: Boolean, throughLayerList: Boolean) {
        if (throughLayerList) {
            val layerList = getStateModel(LayerListSettings::class.java)
            // setActive takes the place of setSelected; deselecting works as for other layers.
            if (inEditMode) layerList.setActive(this) else layerList.deselect(this)
        } else {
            // The list's callback goes to the base class, which sets the mode.
            super.internalSetInEditMode(inEditMode, false)
        }
    }
}
