/*
 * A ToggleOption that starts enabled exactly when its initial value is true. Parceling comes from
 * ToggleOption, and CREATOR rebuilds parceled instances as HistoryOption.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes

open class HistoryOption : ToggleOption {
    constructor(id: Int, @StringRes textRes: Int, value: Boolean)
            : super(id, textRes, value) {
        this.isEnabled = value
    }

    protected constructor(source: Parcel) : super(source)

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            HistoryOption(
                it
            )
        }
    }
}
