package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Contains the source of the image/video
 */
open class LoadSettings : ImglySettings {

    @ImglyEvents
    object Event {
        private const val CLASS = "LoadSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val SOURCE = "$CLASS.SOURCE"
    }

    /**
     * The source Uri to the image.
     * This can be various kind of URIs
     */
    var source: Uri? by ImglySettings.ValueImp<Uri?>(null, Uri::class.java, RevertStrategy.PRIMITIVE, false, arrayOf("LoadSettings.SOURCE"), null, null, null, null, null)

    /**
     * Always false, so these settings never report non-default values.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    constructor() : super()
    protected constructor(parcel: Parcel) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * The creator rebuilds the settings from a parcel through the protected constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel): LoadSettings {
                return LoadSettings(source)
            }

            override fun newArray(size: Int): Array<LoadSettings?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Get the source url to create a rendered composition
         *
         * @param width        Render width
         * @param height       Render height
         * @param framesPerSecond  Frames per second of the composition
         * @return a source url to render the composition
         */
        @JvmStatic
        fun compositionSource(width: Int, height: Int, framesPerSecond: Int): Uri {
            // The values are put into the query unescaped, for example
            // width=1920&height=1080&fps=30.
            return Uri.parse("VESDK://composition_video?width=$width&height=$height&fps=$framesPerSecond")
        }
    }
}
