package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.panels.item.FilterItem as UiFilterItem

/**
 * The filter tool: the filters listed, category by category, in the given order. An item with a dark
 * and a light colour is a duotone filter, registered under its identifier; any other names an
 * existing filter.
 */
class FilterClass {
    var categories: Array<FilterCategoryClass>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            // With no categories, the filter list is left as it was.
            val categories = categories ?: return
            val filterList = settingsList.getSettingsModel(UiConfigFilter::class.java).filterList
            // The list is cleared before any item is checked, so a missing identifier throws with
            // the list partly rebuilt.
            filterList.clear()
            for (category in categories) {
                // A category without items adds nothing.
                for (filter in category.items ?: continue) {
                    val identifier = filter.identifier ?: throw RuntimeException("Filter item must have an identifier")
                    val darkColor = filter.darkColor
                    val lightColor = filter.lightColor
                    // Both colours are needed; a filter with only one is listed as an existing
                    // filter.
                    if (darkColor != null && lightColor != null) {
                        settingsList.config.addAsset(false, DuotoneFilterAsset(identifier, lightColor.value, darkColor.value))
                    }
                    // The name falls back to the identifier.
                    filterList.add(UiFilterItem(identifier, filter.name ?: identifier))
                }
            }
        } catch (e: NoClassDefFoundError) {
        }
    }
}
