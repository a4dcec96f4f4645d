package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.clamp

/**
 * This class holds all properties of a TextLayer which we need to serialize.
 */
open class TextLayerSettings @JvmOverloads @Keep constructor(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

    @Keep
    constructor(stickerConfig: TextStickerConfig) : this() {
        // Assigning through the property dispatches CONFIG during construction.
        this.stickerConfig = stickerConfig
    }

    private var stickerTextSizeValue: Double by ImglySettings.ValueImp(0.05, Double::class.javaObjectType, RevertStrategy.PRIMITIVE)

    /**
     * The sticker text width value
     */
    private var stickerWidthValue: Double by ImglySettings.ValueImp(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE)

    /**
     * This is the current sticker config for this sticker.
     */
    var stickerConfig: TextStickerConfig by ImglySettings.ValueImp(TextStickerConfig.NO_CONFIG,
            TextStickerConfig::class.java, RevertStrategy.CLONE_REVERT,
            true, arrayOf(Event.CONFIG))

    /**
     * The width is stored unclamped. A negative value such as the default -1 marks an undefined
     * width.
     */
    var stickerWidth: Double
        get() = stickerWidthValue
        set(stickerWidth) {
            stickerWidthValue = stickerWidth
            dispatchEvent(Event.BOUNDING_BOX)
            dispatchEvent(Event.PLACEMENT_INVALID)
        }

    override fun setPosition(normalizedX: Double, normalizedY: Double, rotation: Float, normalizedSize: Double): TextLayerSettings {
        hasInitialPosition = true
        normalizedXValue = normalizedX
        normalizedYValue = normalizedY
        rotationValue = rotation

        // The comparison uses the raw request, but the stored value is clamped. When the request
        // equals the current value, nothing is clamped and no TEXT_SIZE event fires.
        if (stickerTextSizeValue != normalizedSize) {
            stickerTextSizeValue = MathUtils.clamp(normalizedSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }

        // This is the ratio of the stored size to the requested size, and it rescales the width to
        // match any clamping. A request of 2.0 clamped to 1.5 gives 0.75, so a width of 0.4
        // becomes 0.3. Without clamping the ratio is 1. A request of 0 makes the ratio infinite,
        // or NaN if the stored size is also 0.
        val scaleDiff = stickerTextSizeValue / normalizedSize
        // An undefined width of -1 stays negative after scaling, because the ratio is positive.
        stickerWidthValue *= scaleDiff

        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * Sets the [normalizedX] [normalizedY] [rotation] [normalizedSize] [normalizedWidth] values in one method call.
     */
    open fun setPosition(normalizedX: Double, normalizedY: Double, rotation: Float, normalizedSize: Double, normalizedWidth: Double): TextLayerSettings {
        hasInitialPosition = true
        normalizedXValue = normalizedX
        normalizedYValue = normalizedY
        rotationValue = rotation

        if (stickerTextSizeValue != normalizedSize) {
            stickerTextSizeValue = normalizedSize.clamp(MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(Event.TEXT_SIZE)
        }

        // This applies the same clamping ratio to the caller's width: size 0.05 with width 0.5
        // stays 0.5, while size 2.0 clamped to 1.5 turns width 0.8 into 0.6. A normalizedSize of 0
        // gives an infinite or NaN width.
        stickerWidthValue = stickerTextSizeValue / normalizedSize * normalizedWidth
        // BOUNDING_BOX is dispatched here, but not in the four-argument overload, even though that
        // one may change the width too.
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.BOUNDING_BOX)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    override fun isSingleton(): Boolean = false

    /**
     * Throws if settingsHandler is not attached yet.
     */
    override fun createLayer(): TextGlLayer = TextGlLayer(settingsHandler!!, this)

    override fun layerCanvasMode(): Int = 12

    override fun getScaleDownFactor(): Float = 1f

    /**
     * Returns the current sticker text size, clamped to [MIN_STICKER_SCALING]..[MAX_STICKER_SCALING]
     */
    val stickerTextSize: Double get() = MathUtils.clamp(stickerTextSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)


    override fun getLayerToolId(): String {
        return "imgly_tool_text_options"
    }

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT)

    override fun hasNonDefaults(): Boolean = true

    override fun getSpriteEventName(event: String): String = "${Event.CLASS}.$event"

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Re-announces CONFIG without changing the config, so listeners rebuild from the current
     * value.
     */
    open fun refreshConfig() {
        dispatchEvent(Event.CONFIG)
    }

    @ImglyEvents
    object Event {
        const val CLASS: String = "TextLayerSettings"

        /**
         * Called when the CONFIG variable changed.
         */
        const val CONFIG = "$CLASS.CONFIG"

        /**
         * Called when the TEXT_SIZE variable changed.
         */
        const val TEXT_SIZE = "$CLASS.TEXT_SIZE"

        /**
         * Called when the TextSettings should edit its content.
         */
        const val EDIT_MODE = "$CLASS.EDIT_MODE"

        /**
         * Called when the POSITION variable changed.
         */
        const val POSITION: String = "$CLASS.SpriteLayer.POSITION"

        /**
         * Called when the POSITION OR TEXT_SCALE  variable changed.
         */
        const val BOUNDING_BOX: String = "$CLASS.BOUNDING_BOX"

        /**
         * Called when the placementInvalid variable changed.
         */
        const val PLACEMENT_INVALID: String = "$CLASS.SpriteLayer.PLACEMENT_INVALID"

        /**
         * Called when the COLOR_FILTER variable changed.
         */
        const val COLOR_FILTER: String = "$CLASS.SpriteLayer.COLOR_FILTER"

        /**
         * Called when the START_TIME variable changed.
         */
        const val START_TIME: String = "$CLASS.SpriteLayer.START_TIME"

        /**
         * Called when the END_TIME variable changed.
         */
        const val END_TIME: String = "$CLASS.SpriteLayer.END_TIME"

        /**
         * Called when the FLIP_HORIZONTAL variable changed.
         */
        const val FLIP_HORIZONTAL: String = "$CLASS.SpriteLayer.FLIP_HORIZONTAL"

        /**
         * Called when the FLIP_VERTICAL variable changed.
         */
        const val FLIP_VERTICAL: String = "$CLASS.SpriteLayer.FLIP_VERTICAL"

        /**
         * Called when the STATE_REVERTED variable changed.
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    companion object {

        /**
         * These mutable statics are shared by every instance and are also used in
         * getStickerTextSize(), so changing them alters how sizes already stored are read.
         */
        @JvmField
        var MIN_STICKER_SCALING = 0.01
        @JvmField
        var MAX_STICKER_SCALING = 1.5

        @JvmField
        val CREATOR: Parcelable.Creator<TextLayerSettings> = object : Parcelable.Creator<TextLayerSettings> {
            override fun createFromParcel(source: Parcel): TextLayerSettings {
                return TextLayerSettings(source)
            }

            override fun newArray(size: Int): Array<TextLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
