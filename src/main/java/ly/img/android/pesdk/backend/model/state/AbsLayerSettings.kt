package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The settings of one layer of the image, kept in the layer list.
 */
abstract class AbsLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** The layer that draws these settings, once made; the layer list clears it on release. */
    @JvmField
    var layerI: LayerI? = null

    /** Held while the layer is made or released. */
    @JvmField
    val layerCreationLock = ReentrantLock()

    /**
     * Only internalSetInEditMode with throughLayerList false writes this, so selection stays with
     * the layer list.
     */
    private var inEditMode = false

    /** True while a touch moves the layer without it being selected. */
    @Volatile
    var isInTempMoveMode = false

    /**
     * @return the layer that draws these settings, made on first use
     */
    val layer: LayerI get() = layerCreationLock.withLock { layerI ?: createLayer().also { layerI = it } }

    /** The layer, if it is made already. */
    val layerIfExist: LayerI? get() = layerI

    /**
     * Called only under layerCreationLock from layer, and only once until resetLayer clears it.
     */
    protected abstract fun createLayer(): LayerI

    /** Drops the layer; the next use of [layer] makes a new one. */
    fun resetLayer() {
        // Taken under the lock, so a concurrent call to layer sees either the old layer or makes a
        // new one after the reset.
        layerCreationLock.withLock { layerI = null }
    }

    /** @return the id of the tool that edits this layer, or null for none */
    open fun getLayerToolId(): String? = null

    /** @return the factor the preview's resolution is scaled down by while the layer is edited */
    open fun getScaleDownFactor(): Float = 1f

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

    /**
     * @return the canvas mode of the editor while this layer is in edit mode, or null for the default
     */
    open fun layerCanvasMode(): Int? = null

    /**
     * Binds the settings to the holder of the layer list they are in.
     */
    fun crossBind(holder: SettingsHolderInterface) {
        if (holder is StateHandler) onBind(holder) else onBind(holder)
    }

    /** Called when the settings come into the layer list. */
    open fun onAttached() {
        // Nothing is told if no layer has been made yet.
        layerI?.onAttached()
    }

    /** Called when the settings leave the layer list. */
    open fun onDetached() {
        // Nothing is told if no layer has been made yet.
        layerI?.onDetached()
    }

    /**
     * True while the layer is selected for editing; set it to select or deselect the layer in the list.
     */
    var isInEditMode: Boolean
        get() = inEditMode
        set(value) = internalSetInEditMode(value, true)

    /**
     * @param throughLayerList true to select or deselect the layer in the layer list, which calls
     * back with false; false to only take the mode and, when entering it, the layer's canvas mode
     */
    open fun internalSetInEditMode(inEditMode: Boolean, throughLayerList: Boolean) {
        // The field isn't set on this path. It changes only when the list calls back with false.
        if (throughLayerList) {
            val layerList = getStateModel(LayerListSettings::class.java)
            if (inEditMode) layerList.setSelected(this) else layerList.deselect(this)
        } else {
            this.inEditMode = inEditMode
            // If the layer exists, it hears of the change before the canvas mode is set.
            layerI?.let { if (inEditMode) it.onActivated() else it.onDeactivated() }
            if (inEditMode) {
                // Leaving edit mode keeps the current canvas mode. Entering takes the layer's
                // mode, or the default if it gives none.
                getStateModel(EditorShowState::class.java).setCanvasMode(layerCanvasMode() ?: EditorShowState.DEFAULT_CANVAS_MODE)
            }
        }
    }

    /** Moves the layer to the top of the layer list. */
    fun bringToFront() {
        getStateModel(LayerListSettings::class.java).bringLayerToFront(this)
    }
}
