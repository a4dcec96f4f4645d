package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

/**
 * This class holds all properties of a sticker which we need to serialize.
 */
open class TextDesignLayerSettings @JvmOverloads @Keep constructor(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

    @Keep
    constructor(stickerConfig: TextDesign) : this() {
        // Goes through the backing property directly, so no CONFIG event is dispatched during
        // construction.
        stickerConfigValue = stickerConfig
    }

    /**
     * The sticker size value relative to the image.
     */
    private var sizeValue: Double by ImglySettings.ValueImp(0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE)

    var padding: Double by ImglySettings.ValueImp(0.1, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.PADDING))
    private var isTextDesignInverted: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE)

    /**
     * This is the current sticker config for this sticker.
     */
    private var stickerConfigValue: TextDesign? by ImglySettings.ValueImp<TextDesign?>(null,
            TextDesign::class.java, RevertStrategy.CLONE_REVERT)
    var text: String by ImglySettings.ValueImp("", String::class.java, RevertStrategy.PRIMITIVE, propertyDispatch = arrayOf(Event.TEXT))

    /**
     * Return the seed used to generate the sticker.
     */
    var seed: Long by ImglySettings.ValueImp(System.nanoTime(), Long::class.javaObjectType, RevertStrategy.PRIMITIVE)
        private set
    var color: Int by ImglySettings.ValueImp(-1, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.COLOR))

    /**
     * This is the aspect value of the image this sticker is aligned to.
     */
    var serializeAspect = -1.0 // Negative number means undefined

    fun setInverted(isInverted: Boolean) {
        isTextDesignInverted = isInverted
        dispatchEvent(Event.INVERT)
    }

    fun setStickerConfig(value: TextDesign) {
        stickerConfigValue = value
        dispatchEvent(Event.CONFIG)
    }

    /**
     * POSITION is dispatched before PLACEMENT_INVALID, the same order as setPosition.
     */
    fun setStickerSize(stickerSize: Double) {
        sizeValue = stickerSize
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
    }

    /**
     * The size is stored unclamped. Clamping happens only when it is read through
     * getStickerSize(); relativeWidth and the padding helpers do not clamp.
     */
    override fun setPosition(normalizedX: Double, normalizedY: Double, rotation: Float, normalizedSize: Double): TextDesignLayerSettings {
        hasInitialPosition = true
        normalizedXValue = normalizedX
        normalizedYValue = normalizedY
        sizeValue = normalizedSize
        rotationValue = rotation
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    fun setSeed(seed: Long?) {
        // A null seed throws a NullPointerException before anything is stored or dispatched.
        this.seed = seed!!
        dispatchEvent(Event.SEED)
    }

    fun newSeed() {
        // Like setSeed, this dispatches a SEED event, so listeners are told about the new seed.
        seed = System.nanoTime()
        dispatchEvent(Event.SEED)
    }

    override fun isSingleton(): Boolean = false

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT_DESIGN)

    /**
     * Throws if settingsHandler is not attached yet.
     */
    override fun createLayer(): LayerI = TextDesignGlLayer(settingsHandler!!, this)

    override fun layerCanvasMode(): Int = 12

    override fun getScaleDownFactor(): Float = 1f

    /**
     * Returns the current sticker scaling value, clamped to [MIN_STICKER_SCALING]..[MAX_STICKER_SCALING]
     */
    fun getStickerSize(): Double = sizeValue.coerceIn(MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    /**
     * The width follows the image aspect only when it is below 1: aspect 0.5 with size 0.75 gives
     * 0.375. A negative (undefined) aspect or an aspect of 1 or more returns the size unchanged.
     * This reads the raw sizeValue, not the clamped getStickerSize().
     */
    val relativeWidth: Double get() {
        // Negative number means undefined
        return if (serializeAspect < 0) {
            sizeValue
        } else if (serializeAspect < 1) {
            sizeValue * serializeAspect
        } else {
            sizeValue
        }
    }
    /**
     * Returns the current sticker config.
     */
    fun getStickerConfig(): TextDesign {
        // Throws if no config was ever set, for example after the no-argument constructor.
        return stickerConfigValue!!
    }

    /**
     * Returns `true` if the this is rendered as inverted.
     */
    fun isInverted(): Boolean {
        return isTextDesignInverted
    }

    /**
     * Returns if is, constrained to its with or not
     */
    fun hasStickerConstraintWidth(): Boolean {
        // Negative number means undefined
        return this.serializeAspect < 0
    }

    /**
     * Converts the stored fraction back: padding 0.1 times size 0.75 gives 0.075 of the image's
     * smaller side.
     */
    fun getPaddingRelativeToImageSmallerSide(): Double = padding * sizeValue

    override fun getLayerToolId(): String {
        return "imgly_tool_text_design_options"
    }

    /**
     * Padding is stored as a fraction of the sticker size, so this divides by sizeValue: 0.075
     * with size 0.75 stores 0.1. A size of 0 gives Infinity, or NaN if the padding is also 0.
     */
    fun setPaddingRelativeToImageSmallerSide(padding: Double) {
        this.padding = padding / sizeValue
    }

    @ImglyEvents
    object Event {
        const val CLASS: String = "TextDesignLayerSettings"

        /**
         * Called when the CONFIG variable changed.
         */
        const val CONFIG = "$CLASS.CONFIG"

        /**
         * Called when the TextDesignSetting should edit its content.
         */
        const val EDIT_MODE = "$CLASS.EDIT_MODE"

        /**
         * Called when the POSITION variable changed.
         */
        const val POSITION: String = "$CLASS.SpriteLayer.POSITION"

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

        /**
         * Called when the INVERT variable changed.
         */
        const val INVERT = "$CLASS.INVERT"

        /**
         * Called when the PADDING variable changed.
         */
        const val PADDING = "$CLASS.PADDING"

        /**
         * Called when the SEED variable changed.
         */
        const val SEED = "$CLASS.SEED"

        /**
         * Called when the TEXT variable changed.
         */
        const val TEXT = "$CLASS.TEXT"

        /**
         * Called when the COLOR variable changed.
         */
        const val COLOR = "$CLASS.COLOR"

    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun hasNonDefaults(): Boolean = true

    /**
     * Builds names such as "TextDesignLayerSettings.<event>", which keeps the sprite events of
     * this class apart from other layer types.
     */
    override fun getSpriteEventName(event: String): String = "${Event.CLASS}.$event"

    companion object {

        /**
         * These are mutable static fields, so changing them affects the clamping of every
         * instance, including values already stored.
         */
        @JvmField
        var MIN_STICKER_SCALING = 0.05
        @JvmField
        var MAX_STICKER_SCALING = 2.5

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignLayerSettings> = object : Parcelable.Creator<TextDesignLayerSettings> {
            override fun createFromParcel(source: Parcel): TextDesignLayerSettings {
                return TextDesignLayerSettings(source)
            }

            override fun newArray(size: Int): Array<TextDesignLayerSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
