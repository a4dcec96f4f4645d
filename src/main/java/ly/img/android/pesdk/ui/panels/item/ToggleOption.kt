/*
 * A quick-option item that carries an enabled flag and its own layout resource. Every constructor
 * wraps a drawable id in an ImageSource if needed and ends in one of two base constructors, one
 * taking a name and one a title resource. When bound, the item pushes its enabled state onto its
 * view's children and makes them non-focusable. The flag and layout travel through the parcel
 * after the superclass data.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.utils.ViewUtils.eachChild

open class ToggleOption : OptionItem {
    /**
     * Changed through setEnabled and applied to the view only at the next onBind.
     */
    protected var enabledFlag = true
    private val layoutRes: Int

    @JvmOverloads
    internal constructor(id: Int, drawable: Int,
            enabled: Boolean = true, layout: Int = R.layout.imgly_list_item_quick_option)
            : this(id, "", ImageSource.create(drawable), enabled, layout)

    @JvmOverloads
    internal constructor(id: Int, titleRes: Int, drawable: Int,
            enabled: Boolean = true, layout: Int = R.layout.imgly_list_item_quick_option)
            : this(id, titleRes, ImageSource.create(drawable), enabled, layout)

    @JvmOverloads
    internal constructor(id: Int, name: String, drawable: Int,
            enabled: Boolean = true, layout: Int = R.layout.imgly_list_item_quick_option)
            : this(id, name, ImageSource.create(drawable), enabled, layout)

    @JvmOverloads
    internal constructor(id: Int, name: String, imageSource: ImageSource,
            enabled: Boolean = true, layout: Int = R.layout.imgly_list_item_quick_option)
            : super(id, name, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layout
    }

    @JvmOverloads
    internal constructor(id: Int, titleRes: Int, imageSource: ImageSource,
            enabled: Boolean = true, layout: Int = R.layout.imgly_list_item_quick_option)
            : super(id, titleRes, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layout
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabledFlag = enabled
    }

    override fun onBind(item: View) {
        super.onBind(item)
        // Each child of the item view gets the same enabled state, and none of them can take
        // focus.
        item.eachChild { child ->
            child.isFocusable = false
            child.isEnabled = enabledFlag
        }
    }

    override fun getLayout(): Int = layoutRes

    override fun describeContents(): Int = 0
    override fun isSelectable(): Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The flag is stored as 1 or 0 because it is written as an int, and the constructor reads
        // it back by comparing with 1.
        dest.writeInt(if (this.enabledFlag) 1 else 0)
        dest.writeInt(this.layoutRes)
    }

    /**
     * Must read the superclass data, then the flag, then the layout, matching writeToParcel.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        this.enabledFlag = parcel.readInt() == 1
        this.layoutRes = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleOption> = object : Parcelable.Creator<ToggleOption> {
            override fun createFromParcel(source: Parcel): ToggleOption {
                return ToggleOption(source)
            }

            override fun newArray(size: Int): Array<ToggleOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
