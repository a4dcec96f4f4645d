package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] that reads an item with the given function.
 */
inline fun <reified T> creator(crossinline create: (Parcel) -> T): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)
    // T is reified because arrayOfNulls needs the element class at runtime.
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
