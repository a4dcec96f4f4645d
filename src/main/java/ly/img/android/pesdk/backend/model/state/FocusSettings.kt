/*
 * Stores the centre, angle, mode, intensity and inner and outer radii of a focus effect as
 * singleton layer settings, and creates a FocusUILayer to show them. The two radii are kept raw
 * and are clamped only when read, so any value written through setFocusPosition or reset is stored
 * unchanged. The coordinate, angle and radius delegates list no event names. Their change events
 * come from explicit dispatchEvent calls in the radius setters and in setFocusPosition. reset
 * restores all defaults only when the FOCUS feature is available.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.FocusUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class FocusSettings : AbsLayerSettings {


	@ImglyEvents
	object Event {
		private const val CLASS = "FocusSettings"
		const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
		const val MODE = "$CLASS.MODE"
		const val POSITION = "$CLASS.POSITION"
		const val GRADIENT_RADIUS = "$CLASS.GRADIENT_RADIUS"
		const val INTENSITY = "$CLASS.INTENSITY"
	}

	enum class MODE {
		NO_FOCUS,
		RADIAL,
		MIRRORED,
		LINEAR,
		GAUSSIAN
	}

	/**
	 * This value and the two focus coordinates can only be written from inside the class, through
	 * setFocusPosition or reset.
	 */
	var focusAngle: Float by ImglySettings.ValueImp(
		0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
		null, null, null, null, null)
		private set
	var focusX: Double by ImglySettings.ValueImp(
		0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
		null, null, null, null, null)
		private set
	var focusY: Double by ImglySettings.ValueImp(
		0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
		null, null, null, null, null)
		private set
	private var focusInnerRadiusValue: Double by ImglySettings.ValueImp(
		0.25, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
		null, null, null, null, null)
	private var focusOuterRadiusValue: Double by ImglySettings.ValueImp(
		0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
		null, null, null, null, null)
	var intensity: Float by ImglySettings.ValueImp(
		0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.INTENSITY),
		null, null, null, null, null)
	var focusMode: MODE by ImglySettings.ValueImp(
		MODE.NO_FOCUS, MODE::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.MODE),
		null, null, null, null, null)

	override fun getLayerToolId(): String? = null

	var focusInnerRadius: Double
		get() = focusInnerRadiusValue.coerceIn(MIN_FOCUS_RADIUS, 1.5)
		set(value) {
			focusInnerRadiusValue = value
			dispatchEvent(Event.GRADIENT_RADIUS)
		}
	var focusOuterRadius: Double
		get() = focusOuterRadiusValue.coerceIn(focusInnerRadius + intensity / 20, 2.5)
		set(value) {
			focusOuterRadiusValue = value
			dispatchEvent(Event.GRADIENT_RADIUS)
		}

	override fun layerCanvasMode(): Int {
		return 0
	}

	constructor() : super()

	override fun isSingleton(): Boolean {
		return true
	}

	override fun createLayer(): LayerI {
		// Throws a NullPointerException if no settings handler is attached yet, so this must not
		// be called before binding.
		return FocusUILayer(getSettingsHandler()!!)
	}

	protected constructor(parcel: Parcel) : super(parcel)

	override fun reset() {
		super.reset()
		if (isAllowedWithLicensed()) {
			focusX = 0.5
			focusY = 0.5
			focusMode = MODE.NO_FOCUS
			intensity = 0.5f
			focusAngle = 0f
			// The backing radius values are written directly, which skips the GRADIENT_RADIUS
			// dispatch that the public setters send.
			focusInnerRadiusValue = 0.25
			focusOuterRadiusValue = 0.5
		}
	}

	final override fun isAllowedWithLicensed(): Boolean {
		return hasFeature(Feature.FOCUS)
	}

	@Throws(CloneNotSupportedException::class)
	public override fun clone(): Any {
		return super.clone()
	}

	/**
	 * Writes all geometry at once without clamping, then raises POSITION and GRADIENT_RADIUS one
	 * time each, and returns this so calls can be chained.
	 */
	fun setFocusPosition(focusX: Double, focusY: Double, focusAngle: Float, focusRadiusSize: Double, focusRadiusWidth: Double): FocusSettings {
		this.focusX = focusX
		this.focusY = focusY
		this.focusAngle = focusAngle
		focusInnerRadiusValue = focusRadiusSize
		// The width is stored as the absolute outer radius, not as an offset from the inner one.
		focusOuterRadiusValue = focusRadiusWidth
		dispatchEvent(Event.POSITION)
		dispatchEvent(Event.GRADIENT_RADIUS)
		return this
	}

	companion object {

		/**
		 * Also serves as the lower clamp bound when focusInnerRadius is read.
		 */
		private val MIN_FOCUS_RADIUS = 0.01

		@JvmField
		val CREATOR: Parcelable.Creator<FocusSettings> = object : Parcelable.Creator<FocusSettings> {
			override fun createFromParcel(source: Parcel): FocusSettings {
				return FocusSettings(source)
			}

			override fun newArray(size: Int): Array<FocusSettings?> {
				return arrayOfNulls(size)
			}
		}
	}
}
