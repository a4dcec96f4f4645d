/*
 * Holds the overlay layer's asset, blend mode and intensity. Each is a ValueImp value with its own
 * event and the OVERLAY feature. The settings are a singleton layer, so the layer list keeps at
 * most one. The first use of layer makes an OverlayGlLayer from the settings handler and these
 * settings. While the layer is edited the canvas mode is 0, so hasCanvasMode is false for every
 * default gesture flag.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.OverlayGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The overlay: an image blended over the whole image with a blend mode and an intensity.
 */
open class OverlaySettings @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    /**
     * Starts as NONE_BACKDROP and uses CLONE_REVERT, where the two plain values below use
     * PRIMITIVE.
     */
    var overlayAsset: OverlayAsset by ImglySettings.ValueImp(
        OverlayAsset.NONE_BACKDROP, OverlayAsset::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(Event.BACKDROP), Feature.OVERLAY
    )
    var blendMode: BlendMode by ImglySettings.ValueImp(
        BlendMode.NORMAL, BlendMode::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.BLEND_MODE), Feature.OVERLAY
    )
    var intensity: Float by ImglySettings.ValueImp(
        1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.INTENSITY), Feature.OVERLAY
    )

    override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.OVERLAY)

    override fun isSingleton(): Boolean = true

    /**
     * The settings handler must be set before the layer is first made, as the !! throws on null.
     */
    override fun createLayer(): LayerI = OverlayGlLayer(settingsHandler!!, this)

    override fun getLayerToolId(): String = "imgly_tool_overlay"

    override fun layerCanvasMode(): Int = 0

    @ImglyEvents
    object Event {
        private const val CLASS = "OverlaySettings"
        const val BACKDROP = "$CLASS.BACKDROP"
        const val BLEND_MODE = "$CLASS.BLEND_MODE"
        const val INTENSITY = "$CLASS.INTENSITY"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OverlaySettings> {
            override fun createFromParcel(source: Parcel) = OverlaySettings(source)
            override fun newArray(size: Int) = arrayOfNulls<OverlaySettings>(size)
        }
    }
}
