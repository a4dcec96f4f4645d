/*
 * A tab page container whose title comes from the tabTitle styled attribute and falls back to
 * "[Unknown]" when that attribute is not set. The title is wrapped in a TitleDataSource, a
 * selectable list item that compares, hashes and parcels itself by its name alone.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet

import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.ui.R as ResourceIds
import ly.img.android.pesdk.ui.panels.item.AbstractItem

open class ImgLyTabContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ImgLyUIRelativeContainer(context, attrs, defStyle) {

    val title: String
    val titleData: TitleDataSource

    init {

        val attributes = context.theme.obtainStyledAttributes(attrs, ResourceIds.styleable.ImgLyTabContent, defStyle, 0)

        title = attributes.getString(ResourceIds.styleable.ImgLyTabContent_tabTitle) ?: "[Unknown]"
        // Recycled once the title has been read; the typed array is not used afterwards.
        attributes.recycle()

        titleData = TitleDataSource(title)
    }

    class TitleDataSource(name: String) : AbstractItem(name) {
        override fun getLayout(): Int = ResourceIds.layout.imgly_widget_actionbar_tab

        override fun isSelectable(): Boolean = true

        /**
         * Only the name is written, matching the single string that CREATOR reads back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        /**
         * Two titles are equal when their names match, and hashCode uses the same name, so equal
         * items hash alike.
         */
        override fun equals(other: Any?): Boolean {
            return name == (other as? TitleDataSource)?.name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        companion object CREATOR : Parcelable.Creator<TitleDataSource> {
            /**
             * A null string read from the parcel becomes an empty name.
             */
            override fun createFromParcel(input: Parcel) = TitleDataSource(input.readString() ?: "")

            override fun newArray(size: Int): Array<TitleDataSource?> {
                return arrayOfNulls(size)
            }
        }


    }
}
