/*
 * Shows a filter option with a label, a rendered preview of its filter asset and, for intensity
 * filters, a percentage value shown only while the row is selected. bindData decides whether the
 * value applies, setSelectedState uses that decision, and intensity change events update the text.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.item.FilterItem

/**
 * Holds a filter item.
 */
@Keep
open class ImageFilterViewHolder @Keep constructor(v: View) :
    DataSourceListAdapter.DataSourceViewHolder<FilterItem, Void>(v),
    View.OnClickListener {

    protected val contentHolder: View = v.findViewById<View>(R.id.contentHolder)!!
    protected val labelTextView: TextView? = v.findViewById(R.id.label)
    protected val valueTextView: TextView? = v.findViewById(R.id.value)
    protected val filterPreviewView: FilterPreviewView? = v.findViewById(R.id.filterPreview)

    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)

    init {
        contentHolder.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.dispatchSelection()
        super.dispatchOnItemClick()
    }

    /**
     * Set by bindData; setSelectedState reads the value from the last bind, so the value label's
     * visibility follows that item.
     */
    private var showValue: Boolean = false

    /**
     * Intensity is shown as a rounded percentage, e.g. 0.756 gives 76.
     */
    @OnEvent("FilterSettings.INTENSITY")
    open fun onValueChanged(filterSettings: FilterSettings) {
        valueTextView?.text = PESDK.getAppResource().getString(
            R.string.pesdk_filter_text_intensityValue,
            Math.round(filterSettings.intensity * 100)
        )
    }

    override fun setSelectedState(isSelected: Boolean) {
        valueTextView?.visibility = if (isSelected && showValue) View.VISIBLE else View.INVISIBLE
        contentHolder.isSelected = isSelected
    }

    override fun bindData(data: FilterItem) {
        labelTextView?.text = data.name
        // The preview is only updated when the asset is found; otherwise it keeps what it last
        // rendered.
        data.getData<FilterAsset>(assetConfig.getAssetMap(FilterAsset::class.java))?.let {
            filterPreviewView?.setFilter(it)
            filterPreviewView?.render()
        }
        // True only for intensity-capable filter assets; a missing asset gives false.
        showValue =
            data.getData<FilterAsset>(assetConfig.getAssetMap(FilterAsset::class.java)) is FilterAsset.FilterConfigIntensity
    }
}
