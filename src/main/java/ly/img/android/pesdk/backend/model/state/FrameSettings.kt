/*
 * Holds the frame layer's state: the chosen frame asset, its group, scale and opacity, each stored
 * through an ImglySettings value delegate. Choosing a frame through setFrameConfig also copies the
 * asset's fixed relative scale and group id before FRAME_CONFIG is dispatched. When the transform
 * aspect changes, onAspectInvalidate replaces the frame with one of the same group whose aspect
 * matches. reset restores the defaults only when the frame feature is licensed, and onBind saves
 * the initial state once the superclass has bound the handler.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.FrameGlLayer
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class FrameSettings : AbsLayerSettings {

    @ImglyEvents
    object Event {
        private const val CLASS = "FrameSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        const val FRAME_CONFIG = "$CLASS.FRAME_CONFIG"

        const val FRAME_SCALE = "$CLASS.FRAME_SCALE"
        const val FRAME_OPACITY = "$CLASS.FRAME_OPACITY"
    }

    /**
     * Written directly by onAspectInvalidate and reset, which bypasses setFrameConfig, so in those
     * paths frameScale and groupId keep their previous values.
     */
    private var frameConfigValue: FrameAsset by ImglySettings.ValueImp(FrameAsset.NONE_FRAME, FrameAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    /**
     * @param frameConfig Pass a FrameAsset to change a part of the layer
     */
    fun setFrameConfig(frameConfig: FrameAsset) {
        frameConfigValue = frameConfig
        frameScale = frameConfig.fixedRelativeScale
        // The stored group id is what onAspectInvalidate later uses to find a sibling frame for a
        // new aspect.
        groupId = frameConfig.groupId
        dispatchEvent(Event.FRAME_CONFIG)
    }

    val frameConfig: FrameAsset
        get() = frameConfigValue

    private var groupId: Int by ImglySettings.ValueImp(-1, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * The scale of the frame
     */
    var frameScale: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf("FrameSettings.FRAME_SCALE"), null, null, null, null, null)

    /**
     * Current frame opacity
     */
    var frameOpacity: Float by ImglySettings.ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf("FrameSettings.FRAME_OPACITY"), null, null, null, null, null)


    @OnEvent("TransformSettings.ASPECT")
    fun onAspectInvalidate(transformSettings: TransformSettings, config: AssetConfig) {
        val aspectConfig = transformSettings.aspectConfig
        // No replacement happens when the current frame fits any aspect or already has the new
        // aspect.
        if (
            !frameConfigValue.isAspectFittingFrame &&
            !frameConfigValue.hasEqualAspect(transformSettings.aspectConfig)
        ) {
            val frameAssets = config.getAssetMap(FrameAsset::class.java)
            // Example: if the current group is 3 and holds a 1:1 and a 16:9 frame, switching the
            // aspect to 16:9 picks the 16:9 frame of group 3. If no asset in the group matches,
            // the last asset in the map is used.
            val myFrame = frameAssets.firstOrNull { asset ->
                asset.groupId == groupId &&
                        asset.hasEqualAspect(aspectConfig)
            } ?: frameAssets.last()
            frameConfigValue = myFrame
            dispatchEvent(Event.FRAME_CONFIG)
        }
    }

    constructor() : super()
    constructor(parcel: Parcel) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    /**
     * Any two instances of the same class compare equal, in line with isSingleton returning true.
     */
    override fun equals(other: Any?): Boolean = this === other || javaClass == other?.javaClass

    /**
     * The hash uses the class, as equals only compares the class.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // Saving runs after super.onBind so the state that is recorded is the bound one.
        saveInitState()
    }

    override fun reset() {
        super.reset()
        // Without the frame feature, reset leaves the frame values untouched, and groupId is never
        // reset here.
        if (isAllowedWithLicensed()) {
            frameOpacity = 1f
            frameScale = 0f
            frameConfigValue = FrameAsset.NONE_FRAME
        }
    }

    protected override fun createLayer(): FrameGlLayer {
        return FrameGlLayer(settingsHandler, this)
    }

    /**
     * Reads the mutable companion field on every call, so changing it affects later calls.
     */
    override fun getScaleDownFactor(): Float = DOWN_SCALE_FACTOR_IN_FRAME_MODE

    override fun layerCanvasMode(): Int = 0

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.FRAME)
    }

    override fun isSingleton(): Boolean {
        return true
    }

    override fun getLayerToolId(): String {
        return "imgly_tool_frame"
    }

    companion object {
        /**
         * Can be changed to control the render scale
         */
        @JvmField
        var DOWN_SCALE_FACTOR_IN_FRAME_MODE = 1.1f

        @JvmField
        val CREATOR: Parcelable.Creator<FrameSettings> = object : Parcelable.Creator<FrameSettings> {
            override fun createFromParcel(source: Parcel): FrameSettings {
                return FrameSettings(source)
            }

            override fun newArray(size: Int): Array<FrameSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
