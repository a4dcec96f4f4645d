/*
 * Shows a crop mask option as a label plus a mask image, with a thumbnail bitmap requested in
 * createAsyncData at size 64 × uiDensity; only CropMaskItem instances get a label, and a click
 * dispatches selection before the item click.
 */
package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.CropMaskItem
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.view.CropMaskView

@Keep
open class CropMaskViewHolder @Keep constructor(v: View) :
    DataSourceListAdapter.DataSourceViewHolder<CropAspectItem, Bitmap>(v),
    View.OnClickListener {
    private var currentItemData: CropAspectItem? = null

    /**
     * The !! makes a layout without contentHolder fail as soon as the holder is constructed.
     */
    val contentHolder: View = v.findViewById<View>(R.id.contentHolder)!!.also {
        it.setOnClickListener(this)
    }

    private val textView: TextView? = v.findViewById(R.id.label)

    private val maskImage: CropMaskView? = v.findViewById(R.id.aspectImage)
    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)
    private val cropAspectAssets: ConfigMap<CropAspectAsset> = assetConfig.getAssetMap(CropAspectAsset::class.java)

    override fun onClick(v: View) {
        dispatchSelection()
        this.dispatchOnItemClick()
    }

    override fun bindData(rawItem: CropAspectItem) {
        currentItemData = rawItem

        // Other CropAspectItem types leave item null, so the label text becomes null.
        val item = (rawItem as? CropMaskItem)

        textView?.text = item?.getName(cropAspectAssets)
        maskImage?.visibility = View.VISIBLE

    }

    /**
     * A null item yields no bitmap; otherwise the size is 64 × uiDensity rounded, e.g. 128 at
     * density 2.
     */
    override fun createAsyncData(item: CropAspectItem?): Bitmap? {
        if (item == null) {
            return null
        }
        return item.getThumbnailBitmap((64 * uiDensity).roundToInt())

    }

    override fun setSelectedState(isSelected: Boolean) {
        contentHolder.isSelected = isSelected
    }

}
