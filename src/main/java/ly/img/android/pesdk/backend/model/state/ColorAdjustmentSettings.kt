package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Settings for the color adjustments; every value change fires its own event plus PREVIEW_DIRTY,
 * so a listener on PREVIEW_DIRTY alone sees any adjustment change.
 */
open class ColorAdjustmentSettings : ImglySettings {
  /**
   * Initializes a new instance.
   */
  constructor()

  /**
   * Used by CREATOR to restore an instance from a parcel; the base class reads the stored values.
   */
  protected constructor(parcel: Parcel) : super(parcel)

  override fun reset() {
    super.reset()
    // Defaults are only written back when the adjustments feature is licensed; without it, reset
    // leaves the values to whatever the base reset produced.
    if (isAllowedWithLicensed()) setDefaultValues()
  }

  /**
   * Use this method to set all default values
   */
  fun setDefaultValues() {
    // Each assignment goes through its delegate and so dispatches that value's event and
    // PREVIEW_DIRTY, one pair per line even when the value is already at its default.
    gamma = DEFAULT_GAMMA
    blacks = DEFAULT_BLACKS
    whites = DEFAULT_WHITES
    shadow = DEFAULT_SHADOW
    clarity = DEFAULT_CLARITY
    exposure = DEFAULT_EXPOSURE
    contrast = DEFAULT_CONTRAST
    highlight = DEFAULT_HIGHLIGHT
    sharpness = DEFAULT_SHARPNESS
    saturation = DEFAULT_SATURATION
    brightness = DEFAULT_BRIGHTNESS
    temperature = DEFAULT_TEMPERATURE
  }

  /**
   * Adding a new adjustment needs a delegate here, an Event constant, a DEFAULT constant and a
   * line in setDefaultValues, or reset will skip it.
   */
  var gamma: Float by ValueImp(
      DEFAULT_GAMMA, propertyDispatch = arrayOf(Event.GAMMA, Event.PREVIEW_DIRTY))

  var blacks: Float by ValueImp(
      DEFAULT_BLACKS, propertyDispatch = arrayOf(Event.BLACKS, Event.PREVIEW_DIRTY))

  var whites: Float by ValueImp(
      DEFAULT_WHITES, propertyDispatch = arrayOf(Event.WHITES, Event.PREVIEW_DIRTY))

  var shadow: Float by ValueImp(
      DEFAULT_SHADOW, propertyDispatch = arrayOf(Event.SHADOW, Event.PREVIEW_DIRTY))

  var clarity: Float by ValueImp(
      DEFAULT_CLARITY, propertyDispatch = arrayOf(Event.CLARITY, Event.PREVIEW_DIRTY))

  var exposure: Float by ValueImp(
      DEFAULT_EXPOSURE,
      propertyDispatch = arrayOf(Event.EXPOSURE, Event.PREVIEW_DIRTY)
  )

  var contrast: Float by ValueImp(
      DEFAULT_CONTRAST,
      propertyDispatch = arrayOf(Event.CONTRAST, Event.PREVIEW_DIRTY)
  )

  var highlight: Float by ValueImp(
      DEFAULT_HIGHLIGHT,
      propertyDispatch = arrayOf(Event.HIGHLIGHT, Event.PREVIEW_DIRTY)
  )

  var sharpness: Float by ValueImp(
      DEFAULT_SHARPNESS,
      propertyDispatch = arrayOf(Event.SHARPNESS, Event.PREVIEW_DIRTY)
  )

  var saturation: Float by ValueImp(
      DEFAULT_SATURATION,
      propertyDispatch = arrayOf(Event.SATURATION, Event.PREVIEW_DIRTY)
  )

  var brightness: Float by ValueImp(
      DEFAULT_BRIGHTNESS,
      propertyDispatch = arrayOf(Event.BRIGHTNESS, Event.PREVIEW_DIRTY)
  )

  var temperature: Float by ValueImp(
      DEFAULT_TEMPERATURE,
      propertyDispatch = arrayOf(Event.TEMPERATURE, Event.PREVIEW_DIRTY)
  )

  /**
   * Widened to public so callers can copy the settings; the copy comes from the base class clone.
   */
  public override fun clone(): Any {
    return super.clone()
  }

  /**
   * The Event list for [ColorAdjustmentSettings].
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "ColorAdjustmentSettings"

    /**
     * Dispatched after [gamma] was changed.
     */
    const val GAMMA = "$CLASS.GAMMA"

    /**
     * The event dispatched after the [blacks] adjustment was changed.
     */
    const val BLACKS = "$CLASS.BLACKS"

    /**
     * The event dispatched after the [whites] adjustment was changed.
     */
    const val WHITES = "$CLASS.WHITES"

    /**
     * The event dispatched after the [shadow] adjustment was changed.
     */
    const val SHADOW = "$CLASS.SHADOW"

    /**
     * The event dispatched after the [clarity] adjustment was changed.
     */
    const val CLARITY = "$CLASS.CLARITY"

    /**
     * The event dispatched after the [exposure] adjustment was changed.
     */
    const val EXPOSURE = "$CLASS.EXPOSURE"

    /**
     * The event dispatched after the [contrast] adjustment was changed.
     */
    const val CONTRAST = "$CLASS.CONTRAST"

    /**
     * The event dispatched after the [highlight] adjustment was changed.
     */
    const val HIGHLIGHT = "$CLASS.HIGHLIGHT"

    /**
     * The event dispatched after the [sharpness] adjustment was changed.
     */
    const val SHARPNESS = "$CLASS.SHARPNESS"

    /**
     * The event dispatched after the [saturation] adjustment was changed.
     */
    const val SATURATION = "$CLASS.SATURATION"

    /**
     * The event dispatched after the [brightness] adjustment was changed.
     */
    const val BRIGHTNESS = "$CLASS.BRIGHTNESS"

    /**
     * The event dispatched after the [temperature] adjustment was changed.
     */
    const val TEMPERATURE = "$CLASS.TEMPERATURE"

    /**
     * The event dispatched after the state was changed.
     */
    const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"

    /**
     * Is dispatched if the state is reverted to previous.
     */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  companion object {
    /**
     * Gamma is the only non-zero default; 1 is neutral here while every other adjustment is
     * neutral at 0, so resetting gamma to 0 would not mean "no change".
     */
    const val DEFAULT_GAMMA = 1f

    const val DEFAULT_BLACKS = 0f
    const val DEFAULT_WHITES = 0f
    const val DEFAULT_SHADOW = 0f
    const val DEFAULT_CLARITY = 0f
    const val DEFAULT_EXPOSURE = 0f
    const val DEFAULT_CONTRAST = 0f
    const val DEFAULT_HIGHLIGHT = 0f
    const val DEFAULT_SHARPNESS = 0f
    const val DEFAULT_SATURATION = 0f
    const val DEFAULT_BRIGHTNESS = 0f
    const val DEFAULT_TEMPERATURE = 0f

    @JvmField
    val CREATOR: Parcelable.Creator<ColorAdjustmentSettings> = object : Parcelable.Creator<ColorAdjustmentSettings> {
      /**
       * @see Parcelable.Creator
       */
      override fun createFromParcel(source: Parcel): ColorAdjustmentSettings =
        ColorAdjustmentSettings(source)

      /**
       * @see Parcelable.Creator
       */
      override fun newArray(size: Int): Array<ColorAdjustmentSettings?> =
        arrayOfNulls(size)
    }
  }

  /**
   * Final so subclasses cannot lift the license check that reset depends on.
   */
  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.ADJUSTMENTS)

}
