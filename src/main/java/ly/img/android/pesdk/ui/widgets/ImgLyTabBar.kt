/*
 * Shows the page titles of an ImgLyTabContentHolder as a horizontal list of tabs and turns a tap
 * on a tab into a page change on that holder. The list view comes from the inflated layout, and
 * every assignment to tabContentHolder builds a new adapter.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet

import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.ui.R as ResourceIds
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.utils.DataSourceArrayList

open class ImgLyTabBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ImgLyUIRelativeContainer(context, attrs, defStyle) {

    private val listView: HorizontalListView

    var tabContentHolder: ImgLyTabContentHolder? = null
        set(value) {
            field = value
            updateTabs()
        }
    private val inflater = ImgLyActivity.createStyledInflater(context, defStyle)


    init {
        inflater.inflate(ResourceIds.layout.imgly_widget_actionbar_tabs, this)

        listView = findViewById<HorizontalListView>(ResourceIds.id.tabList)!!
    }

    private fun updateTabs() {
        // Setting the holder to null leaves the existing adapter and tabs in place.
        val tabContentHolder = tabContentHolder ?: return
        val listViewAdapter = DataSourceListAdapter()
        listViewAdapter.data = DataSourceArrayList(tabContentHolder.pageTitles)
        // The clicked item's position in the adapter becomes the holder's page index.
        listViewAdapter.setOnItemClickListener {
            tabContentHolder.page = listViewAdapter.getPosition(it)
        }
        // The first title starts out selected; with no titles, getOrNull gives null and nothing is
        // selected.
        listViewAdapter.selection = tabContentHolder.pageTitles.getOrNull(0)

        listView.adapter = listViewAdapter
    }
}
