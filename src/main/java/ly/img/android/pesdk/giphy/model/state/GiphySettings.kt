/*
 * Holds the Giphy sticker options as parcelable settings state: API key, rating, language and
 * service address, matching the query values the sticker endpoints take, plus grid layout values.
 * Stored values are ValueImp delegates with defaults, and the grid ratio and column count sit in
 * private fields that only their public properties write, after clamping.
 */
package ly.img.android.pesdk.giphy.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.giphy.network.ApiService
import ly.img.android.pesdk.utils.clamp
import java.util.Locale

class GiphySettings : ImglySettings {

    var apiKey: String? by ValueImp(null)

    var rating: String? by ValueImp("g")

    /**
     * Where the service is asked, with a trailing slash; tests and tries point it at a server on
     * this machine.
     */
    var baseUrl: String by ValueImp(ApiService.GIPHY_URL)

    /**
     * Taken from the device locale when the object is built, for example "en".
     */
    var language: String? by ValueImp(Locale.getDefault().language)

    private var internalGridCellRatio: Float by ValueImp(1f)

    private var internalGridColumnCount: Int by ValueImp(5)

    internal var searchText: String = ""

    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    override fun clone(): Any = super.clone()

    var gridCellRatio: Float
        set(value) {
            // Kept within 0 to 1, so 1.5 stores 1 and -0.2 stores 0.
            internalGridCellRatio = value.clamp(0f, 1f)
        }
        get() = internalGridCellRatio

    var gridColumnCount: Int
        set(it) {
            // Never below one column, so 0 or -3 stores 1.
            internalGridColumnCount = Math.max(1, it)
        }
        get() = internalGridColumnCount

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GiphySettings> {
            override fun createFromParcel(source: Parcel) = GiphySettings(source)

            override fun newArray(size: Int): Array<GiphySettings?> = arrayOfNulls(size)
        }
    }
}
