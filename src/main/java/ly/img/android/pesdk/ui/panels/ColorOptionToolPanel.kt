/*
 * Shows a list of colours and writes a clicked one into the abstract color property, which
 * subclasses map onto their own settings, saving a local history step per click. A pipette item
 * takes its colour from ColorPipetteState on click and when setPipetteColor is called. The adapter
 * is kept only from onAttached until onDetached.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView

/**
 * A list of colours; a click sets [color]. The pipette item takes the colour the pipette picks.
 */
abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceListAdapter.OnItemClickListener<ColorItem> {

    abstract var color: Int
    abstract val colorList: ArrayList<ColorItem>

    private val pipetteState = stateHandler[ColorPipetteState::class]
    private var adapter: DataSourceListAdapter? = null

    override fun getLayoutResource() = R.layout.imgly_panel_tool_color_option

    override fun onAttached(context: Context, view: View) {
        super.onAttached(context, view)
        adapter = DataSourceListAdapter().also {
            it.setData(colorList)
            it.setOnItemClickListener(this)
            // Selects the first non-pipette item whose colour equals the current one, or nothing
            // if none matches; the pipette is skipped so its picked colour never decides the
            // selection.
            it.setSelection(colorList.firstOrNull { item -> item !is ColorPipetteItem && item.data.color == color })
            view.findViewById<HorizontalListView>(R.id.optionList)!!.adapter = it
        }
    }

    override fun onItemClick(item: ColorItem) {
        // The pipette item is refreshed first so the colour written below is the current pick.
        if (item is ColorPipetteItem) item.setColor(pipetteState.color)
        color = item.data.color
        saveLocalState()
    }

    /** The pipette picked a colour: it becomes the colour while the pipette item is chosen. */
    fun setPipetteColor() {
        val pipette = colorList.firstOrNull { it is ColorPipetteItem } as? ColorPipetteItem ?: return
        pipette.setColor(pipetteState.color)
        adapter?.invalidateItem(pipette)
        // With no adapter the selection test is false, so after onDetached the colour is not
        // changed.
        if (adapter?.selection == pipette) color = pipetteState.color
    }

    override fun onDetached() {
        adapter = null
    }
}
