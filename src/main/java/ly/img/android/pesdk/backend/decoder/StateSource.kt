/*
 * Pairs a Uri with the DrawableState it is used in and lets the pair pass through a Parcel. The
 * resource constructor converts a resource id to a Uri and delegates to the primary constructor.
 * The parcel constructor reads the fields back in the same order writeToParcel writes them.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * A [Uri] source bound to the [DrawableState] in which it is used.
 */
open class StateSource : Parcelable {

    @JvmField
    val drawableState: DrawableState
    @JvmField
    val uri: Uri


    constructor(drawableState: DrawableState, uri: Uri) {
        this.drawableState = drawableState
        this.uri = uri
    }

    constructor(drawableState: DrawableState, resources: Resources?, resourceId: Int): this(drawableState, Decoder.resourceToUri(resources, resourceId))

    /**
     * The named arguments are evaluated in written order, so uri is read before drawableState. The
     * double-bang throws if either value was written as null.
     */
    protected constructor(parcel: Parcel) : this(
            uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader)!!,
            drawableState = parcel.readParcelable<DrawableState>(DrawableState::class.java.classLoader)!!
    )

    override fun describeContents(): Int = 0


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order must match the parcel constructor, or each read gets the other field's data.
        dest.writeParcelable(uri, flags)
        dest.writeParcelable(drawableState, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
            override fun createFromParcel(source: Parcel): StateSource = StateSource(source)

            override fun newArray(size: Int): Array<StateSource?> = arrayOfNulls(size)
        }
    }
}
