/*
 * Shows one crop aspect option as a static thumbnail icon, as a drawn aspect shape, or as nothing
 * for free crop, with a label taken from the item or, for a toggle item, from its current variant.
 * Tapping an already selected toggle item advances it to its next variant and invalidates the row
 * before selection and item click are dispatched. Generated thumbnails come from createAsyncData
 * and land in the icon view.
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
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.view.CropAspectView
import ly.img.android.pesdk.ui.widgets.ImageSourceView

@Keep
open class CropViewHolder @Keep constructor(v: View) :
    DataSourceListAdapter.DataSourceViewHolder<CropAspectItem, Bitmap>(v),
    View.OnClickListener {
    private var currentItemData: CropAspectItem? = null

    val contentHolder: View = v.findViewById<View>(R.id.contentHolder)!!.also {
        it.setOnClickListener(this)
    }

    private val textView: TextView? = v.findViewById(R.id.label)
    private val iconView: ImageSourceView? = v.findViewById(R.id.icon)

    private val aspectImage: CropAspectView? = v.findViewById(R.id.aspectImage)
    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)
    private val cropAspectAssets: ConfigMap<CropAspectAsset> = assetConfig.getAssetMap(CropAspectAsset::class.java)

    override fun onClick(v: View) {
        // Selection is read before dispatchSelection, so only a second tap on the selected item
        // cycles the toggle; a first tap just selects it.
        if (contentHolder.isSelected) {
            val cItem = currentItemData
            if (cItem is ToggleAspectItem) {
                cItem.next()
                dispatchInvalidate()
            }
        }
        dispatchSelection()

        this.dispatchOnItemClick()

    }

    override fun createAsyncData(item: CropAspectItem): Bitmap? {
        // Static thumbnails are shown through thumbnailSource in bindData, so no bitmap is
        // generated for them.
        if (item.hasStaticThumbnail()) {
            return null
        }
        return item.getThumbnailBitmap((64 * uiDensity).roundToInt())

    }

    override fun bindData(rawItem: CropAspectItem) {
        currentItemData = rawItem

        // Toggle items are displayed through their current variant, which onClick changes with
        // next().
        val item = (rawItem as? ToggleAspectItem)?.currentItem ?: rawItem

        textView?.text = item.getName(cropAspectAssets)

        if (item.hasStaticThumbnail()) {
            iconView?.visibility = View.VISIBLE
            iconView?.setImageSource(item.thumbnailSource)
            aspectImage?.visibility = View.INVISIBLE
        } else {
            iconView?.visibility = View.INVISIBLE
            // An asset not found in the map is treated as free crop, which hides the aspect shape.
            val asset = item.getData<CropAspectAsset>(cropAspectAssets)
                ?: CropAspectAsset.FREE_CROP

            if (asset.isFreeCrop) {
                aspectImage?.visibility = View.INVISIBLE
            } else {
                aspectImage?.aspect = asset.aspect
                aspectImage?.visibility = View.VISIBLE
            }
        }
    }

    override fun bindData(item: CropAspectItem, bitmap: Bitmap) {
        iconView?.setImageBitmap(bitmap)
    }

    override fun setSelectedState(isSelected: Boolean) {
        contentHolder.isSelected = isSelected
    }

}
