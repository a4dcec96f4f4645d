/*
 * Keeps the editor's theme style resource as a setting that can be parcelled through CREATOR; it
 * defaults to the library's Theme_Imgly style.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.R
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The editor's theme: a style resource.
 */
open class UiConfigTheme @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** The style resource id of the editor's theme. */
    var theme: Int by ValueImp(R.style.Theme_Imgly, Int::class.javaObjectType)

    /**
     * Always reports default values, even after theme is set.
     */
    override fun hasNonDefaults() = false

    companion object {
        /**
         * A plain static field, so Parcelable loading finds the creator.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigTheme> {
            override fun createFromParcel(source: Parcel) = UiConfigTheme(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigTheme>(size)
        }
    }
}
