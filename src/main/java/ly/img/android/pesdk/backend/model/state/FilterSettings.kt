/*
 * Holds the chosen filter asset and its strength as editor settings, each stored through an
 * ImglySettings value delegate that is given a default, a revert strategy and the event name tied
 * to that value. The public filter and intensity properties wrap private backing values, and only
 * intensity is adjusted on the way in. reset puts both defaults back only when the FILTER feature
 * is available, and the Parcelable CREATOR rebuilds instances through the parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils

open class FilterSettings : ImglySettings {




	@ImglyEvents
	object Event {
		private const val CLASS = "FilterSettings"
		const val STATE_REVERTED: String = "$CLASS.STATE_REVERTED"
		const val FILTER = "$CLASS.FILTER"
		const val INTENSITY = "$CLASS.INTENSITY"
	}

	/**
	 * Defaults to FilterAsset.NONE_FILER and is linked to Event.FILTER; reset assigns the same
	 * default again.
	 */
	private var filterValue: FilterAsset by ImglySettings.ValueImp(
		FilterAsset.NONE_FILER, FilterAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.FILTER),
		null, null, null, null, null)
	private var filterIntensityValue: Float by ImglySettings.ValueImp(
		1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.INTENSITY),
		null, null, null, null, null)

	var filter: FilterAsset
		get() = filterValue
		set(value) {
			filterValue = value
		}


	var intensity: Float
		get() = filterIntensityValue
		set(value) {
			// Out-of-range input is clamped, not rejected: setting 1.3 stores 1.0, and setting
			// -0.2 stores 0.0.
			filterIntensityValue = MathUtils.clamp(value, 0f, 1f)
		}

	constructor() : super()

	protected constructor(parcel: Parcel) : super(parcel)

	override fun onBind(stateHandler: StateHandler) {
		super.onBind(stateHandler)
		// The initial state is saved only after the base class has finished its own binding to the
		// handler.
		saveInitState()
	}

	override fun reset() {
		super.reset()

		// Without the FILTER feature, the values are left as they were after the base reset.
		if (isAllowedWithLicensed()) {
			filterValue = FilterAsset.NONE_FILER
			filterIntensityValue = 1f
		}
	}

	final override fun isAllowedWithLicensed(): Boolean {
		return hasFeature(Feature.FILTER)
	}

	@Throws(CloneNotSupportedException::class)
	public override fun clone(): Any {
		return super.clone()
	}

	companion object {


		@JvmField
		val CREATOR: Parcelable.Creator<FilterSettings> = object : Parcelable.Creator<FilterSettings> {
			override fun createFromParcel(source: Parcel): FilterSettings {
				return FilterSettings(source)
			}

			override fun newArray(size: Int): Array<FilterSettings?> {
				return arrayOfNulls(size)
			}
		}
	}
}
