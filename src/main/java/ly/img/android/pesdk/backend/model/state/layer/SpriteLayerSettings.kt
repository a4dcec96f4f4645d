package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The settings of a sprite, a layer placed on the image: its centre relative to the image, its
 * rotation, flip, colour filter and the time range in which it shows.
 */
abstract class SpriteLayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    protected var normalizedXValue: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE)
    protected var normalizedYValue: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE)
    protected var rotationValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE)
    protected var hasInitialPosition: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE)
    private var horizontalFlipValue: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE)
    private var startTimeValue: Long by ImglySettings.ValueImp(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE)
    /**
     * The default end never comes, so the sprite shows until the end.
     */
    private var endTimeValue: Long by ImglySettings.ValueImp(Long.MAX_VALUE, Long::class.javaObjectType, RevertStrategy.PRIMITIVE)
    private var solidColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE)
    private var colorizeColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE)

    /** The sprite's opacity and its own colour adjustments, kept for the settings file. */
    var opacity: Float by ImglySettings.ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE)
    var brightness: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE)
    var contrast: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE)
    var saturation: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE)

    /** @return the event name of this settings class for a sprite event such as "SpriteLayer.POSITION" */
    abstract fun getSpriteEventName(event: String): String

    /**
     * Places the sprite.
     *
     * @param normalizedX the centre's x relative to the image width
     * @param normalizedY the centre's y relative to the image height
     * @param rotation the rotation in degrees
     * @param normalizedSize the size relative to the image's shorter side
     */
    abstract fun setPosition(normalizedX: Double, normalizedY: Double, rotation: Float, normalizedSize: Double): SpriteLayerSettings

    /** @return true once the sprite was placed */
    fun hasInitialPosition(): Boolean = hasInitialPosition

    val spriteX: Double get() = normalizedXValue
    val spriteY: Double get() = normalizedYValue
    val stickerRotation: Float get() = rotationValue

    val isHorizontalFlipped: Boolean get() = horizontalFlipValue

    /** Mirrors the sprite along its vertical axis. */
    fun flipHorizontal() {
        horizontalFlipValue = !horizontalFlipValue
        // The generic name is turned into this class's own event. PLACEMENT_INVALID follows after
        // the flip event.
        dispatchEvent(getSpriteEventName("SpriteLayer.FLIP_HORIZONTAL"))
        dispatchEvent(getSpriteEventName("SpriteLayer.PLACEMENT_INVALID"))
    }

    /** Mirrors the sprite along its horizontal axis: a horizontal flip turned by half a turn. */
    fun flipVertical() {
        horizontalFlipValue = !horizontalFlipValue
        // Together with the toggled flip, this mirrors the sprite vertically: 270 becomes 90 and 0
        // becomes 180.
        rotationValue = (rotationValue + 180f) % 360f
        dispatchEvent(getSpriteEventName("SpriteLayer.FLIP_VERTICAL"))
        dispatchEvent(getSpriteEventName("SpriteLayer.PLACEMENT_INVALID"))
    }

    /** The time from which the sprite shows, in nanoseconds of the video. */
    var startTimeInNano: Long
        get() = startTimeValue
        set(value) {
            startTimeValue = value
            dispatchEvent(getSpriteEventName("SpriteLayer.START_TIME"))
        }

    /** The time until which the sprite shows, in nanoseconds of the video. */
    var endTimeInNano: Long
        get() = endTimeValue
        set(value) {
            endTimeValue = value
            dispatchEvent(getSpriteEventName("SpriteLayer.END_TIME"))
        }

    /** A colour that replaces the sprite's colours, keeping its alpha; 0 for none. */
    var solidColor: Int
        get() = solidColorValue
        set(value) {
            solidColorValue = value
            dispatchEvent(getSpriteEventName("SpriteLayer.SOLID_COLOR"))
            dispatchEvent(getSpriteEventName("SpriteLayer.COLOR_FILTER"))
        }

    /** A colour the sprite's colours are multiplied with; 0 for none. */
    var colorizeColor: Int
        get() = colorizeColorValue
        set(value) {
            colorizeColorValue = value
            dispatchEvent(getSpriteEventName("SpriteLayer.COLORIZE_COLOR"))
            dispatchEvent(getSpriteEventName("SpriteLayer.COLOR_FILTER"))
        }

    /** The colour filter of the sprite: the solid colour before the colorize colour, else none. */
    val colorMatrix: ColorMatrix
        get() = ColorMatrix().also {
            val solid = solidColor
            val colorize = colorizeColor
            // When both colours are set, the solid colour wins and colorize is ignored.
            if (solid != 0) {
                // Each output colour is the solid colour's channel, given as a 0 to 255 offset.
                // The output alpha is the source alpha times the solid alpha: 0x80FF0000 gives
                // pure red at about half of the sprite's alpha.
                it.set(floatArrayOf(
                    0f, 0f, 0f, 0f, Color.red(solid).toFloat(),
                    0f, 0f, 0f, 0f, Color.green(solid).toFloat(),
                    0f, 0f, 0f, 0f, Color.blue(solid).toFloat(),
                    0f, 0f, 0f, Color.alpha(solid) / 255f, 0f
                ))
            } else if (colorize != 0) {
                // Each channel is multiplied by the colour's fraction: 0xFF808080 roughly halves
                // red, green and blue and keeps the alpha.
                it.setScale(Color.red(colorize) / 255f, Color.green(colorize) / 255f, Color.blue(colorize) / 255f, Color.alpha(colorize) / 255f)
            }
        }
}
