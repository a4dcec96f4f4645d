/*
 * Applies an optional sticker-tool configuration to a SettingsList. Before applyOn runs, the
 * caller sets the nullable fields at the bottom; applyOn reads them only once, while it runs. It
 * first collects built-in categories and stickers from the optional asset packs, skipping any pack
 * whose classes are absent. Then each non-null field rewrites its own list in UiConfigSticker
 * (colors, options, quick options, sticker lists) or sets the personal-sticker tint mode. A null
 * field leaves the existing setting alone, except categories, where null installs the standard
 * category set.
 */
package ly.img.android.sdk.config

import android.util.Log

import java.util.ArrayList

import ly.img.android.R as CoreResourceIds
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.assets.sticker.animated.StickerPackAnimated
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem
import ly.img.android.pesdk.ui.R as ResourceIds
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.sticker.R as StickerResourceIds
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Use to config the different behaviors of the sticker tool
 */
class StickerClass {

    /**
     * A NoClassDefFoundError that escapes the inner catches ends the method silently, and the
     * RuntimeExceptions thrown for missing identifiers or values reach the caller. In both cases,
     * changes already written to uiConfigSticker stay applied.
     */
    fun applyOn(settingsList: SettingsList) {
        try {
            // Start with all built-in categories as base set
            val builtInCategories: DataSourceIdItemList<AbstractIdItem> = DataSourceIdItemList()
            // The default set used when categories is null. Unlike builtInCategories, it never
            // holds the Giphy category and holds the animated pack only for VESDK.
            val standardCategories = DataSourceIdItemList<AbstractIdItem>()
            // Each pack has its own try, so a missing pack drops only itself; for example, without
            // the shapes classes, emoticons and animated still load.
            try {
                builtInCategories.add(StickerPackEmoticons.getStickerCategory())
                standardCategories.add(StickerPackEmoticons.getStickerCategory())
            } catch (ignore: NoClassDefFoundError) {
            }
            try {
                builtInCategories.add(StickerPackShapes.getStickerCategory())
                standardCategories.add(StickerPackShapes.getStickerCategory())
            } catch (ignore: NoClassDefFoundError) {
            }
            try {
                builtInCategories.add(StickerPackAnimated.getStickerCategory())
                // For other products, the animated category is still in builtInCategories, so a
                // configured category can reach it by identifier.
                if (settingsList.product == IMGLYProduct.VESDK) {
                    standardCategories.add(StickerPackAnimated.getStickerCategory())
                }
            } catch (ignore: NoClassDefFoundError) {
            }
            try {
                // Giphy is added only to builtInCategories, so it appears only when a configured
                // category uses its identifier.
                builtInCategories.add(GiphyStickerCategoryItem())
            } catch (ignore: NoClassDefFoundError) {
            }

            // Also collect all stickers from all categories as base set
            val builtInStickers: DataSourceIdItemList<ImageStickerItem> = DataSourceIdItemList()
            // This pool is searched by identifier for each configured sticker item, so a config
            // item can reuse a pack sticker instead of defining a new asset.
            try {
                val stickers = StickerPackEmoticons.getStickerPack()
                builtInStickers.addAll(stickers)
            } catch (ignore: NoClassDefFoundError) {
            }
            try {
                val stickers = StickerPackShapes.getStickerPack()
                builtInStickers.addAll(stickers)
            } catch (ignore: NoClassDefFoundError) {
            }
            try {
                val stickers = StickerPackAnimated.getStickerPack()
                builtInStickers.addAll(stickers)
            } catch (ignore: NoClassDefFoundError) {
            }
            val uiConfigSticker = settingsList.getSettingsModel(UiConfigSticker::class.java)

            // A non-null colors array replaces the whole color list; an empty array leaves only
            // the pipette item.
            colors?.let { colors ->
                val stickerColorList = uiConfigSticker.stickerColorList
                stickerColorList.clear()
                // The pipette item is always the first entry of the rebuilt list.
                stickerColorList.add(ColorPipetteItem(
                        ResourceIds.string.pesdk_common_title_pipettableColor))
                for (color in colors) {
                    val itemName = color.name
                    // The list was already cleared, so a color with no value aborts applyOn and
                    // leaves only the colors added before it.
                    val intColor = color.color?.value
                            ?: throw RuntimeException("Sticker color value is not defined")
                    stickerColorList.add(ColorItem(itemName, ColorAsset(intColor)))
                }
            }

            // The mode is written to ImageStickerAsset itself rather than to settingsList.
            defaultPersonalStickerTintMode?.let { tintMode ->
                val mode = when (tintMode) {
                    // This mapping sends SOLID and COLORIZED to TINT_STICKER and INK_STICKER,
                    // while new sticker items further down map them to SOLID_STICKER and
                    // COLORIZED_STICKER.
                    TintMode.NONE -> ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                    TintMode.SOLID -> ImageStickerAsset.OPTION_MODE.TINT_STICKER
                    TintMode.COLORIZED -> ImageStickerAsset.OPTION_MODE.INK_STICKER
                    TintMode.ADJUSTMENTS -> ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS
                }
                ImageStickerAsset.PERSONAL_STICKER_OPTION_MODE = mode
            }

            // actions

            actions?.let { actions ->
                val optionList = uiConfigSticker.optionList
                // Options follow the order of the actions array, and a repeated action adds a
                // repeated option.
                optionList.clear()
                for (action in actions) {
                    // the numbers are the option ids of the sticker tool
                    when (action) {
                        StickerAction.STRAIGHTEN -> optionList.add(StickerOption(5))
                        StickerAction.BRIGHTNESS -> optionList.add(StickerOption(12))
                        StickerAction.SATURATION -> optionList.add(StickerOption(11))
                        StickerAction.CONTRAST -> optionList.add(StickerOption(10))
                        StickerAction.OPACITY -> optionList.add(StickerOption(13))
                        // One COLOR action adds two color options, so the option list can be
                        // longer than the actions array.
                        StickerAction.COLOR -> {
                            optionList.add(StickerColorOption(2, 0))
                            optionList.add(StickerColorOption(1, 0))
                        }
                        StickerAction.REPLACE -> optionList.add(StickerOption(14))
                        // Background removal uses an ActivatableOption with its own label and icon
                        // rather than a StickerOption.
                        StickerAction.REMOVE_BACKGROUND -> {
                            optionList.add(ActivatableOption(
                                    15,
                                    StickerResourceIds.string.pesdk_sticker_button_remove_bg,
                                    ResourceIds.drawable.imgly_icon_option_bgremoval))
                        }
                        // Each action maps to exactly one branch, and no entry is skipped.
                        StickerAction.DURATION -> optionList.add(StickerOption(16))
                    }
                }
            }

            // Quick options are laid out in three fixed groups: add and delete, flip and bring to
            // front, undo and redo. takeIf yields null for any action missing from the array, and
            // the order of the array has no effect on positions.
            canvasActions?.let { actions ->
                SpaceItem.fillListSpacedByGroups(
                        list = uiConfigSticker.quickOptionList,
                        groups = listOf(
                                listOf(
                                        QuickOptionItem(
                                                0,
                                                StickerResourceIds.string.pesdk_sticker_button_add,
                                                ImageSource.create(ResourceIds.drawable.imgly_icon_add)
                                        ).takeIf { StickerCanvasAction.ADD in actions },
                                        QuickOptionItem(
                                                7,
                                                StickerResourceIds.string.pesdk_sticker_button_delete,
                                                ImageSource.create(ResourceIds.drawable.imgly_icon_delete)
                                        ).takeIf { StickerCanvasAction.DELETE in actions }
                                ),
                                listOf(
                                        QuickOptionItem(
                                                3,
                                                StickerResourceIds.string.pesdk_sticker_button_flipH,
                                                ImageSource.create(ResourceIds.drawable.imgly_icon_horizontal_flip)
                                        ).takeIf { StickerCanvasAction.FLIP in actions },
                                        QuickOptionItem(
                                                6,
                                                StickerResourceIds.string.pesdk_sticker_button_bringToFront,
                                                ImageSource.create(ResourceIds.drawable.imgly_icon_to_front)
                                        ).takeIf { StickerCanvasAction.BRINGTOFRONT in actions }
                                ),
                                listOf(
                                        HistoryOption(
                                                9,
                                                ResourceIds.drawable.imgly_icon_undo,
                                                false
                                        ).takeIf { StickerCanvasAction.UNDO in actions },
                                        HistoryOption(
                                                8,
                                                ResourceIds.drawable.imgly_icon_redo,
                                                false
                                        ).takeIf { StickerCanvasAction.REDO in actions }
                                )
                        )
                )
            }

            // The elvis branch runs only when categories is null, because this lambda ends in a
            // for loop and so never returns null.
            categories?.let { categories ->
                val config = settingsList.config
                val stickerLists = uiConfigSticker.stickerLists
                // A non-null categories array replaces every sticker list, and an empty array
                // leaves at most the personal-sticker add item.
                stickerLists.clear()
                // Null personalStickers counts as false, so the add item is placed first only when
                // it is explicitly true.
                if (personalStickers == true) {
                    stickerLists.add(
                            PersonalStickerAddItem()
                    )
                }

                // Categories are added to stickerLists in array order.
                for (category in categories) {
                    val categoryIdentifier = category.identifier
                            ?: throw RuntimeException("Sticker category must have an identifier")

                    // foundBuildIn is null when no built-in category has this identifier; the
                    // provider and the fallbacks below accept that.
                    val foundBuildIn = builtInCategories.findById(categoryIdentifier, true)

                    // The provider runs before any items are read and receives the matching
                    // built-in category or null.
                    category.provider?.applyOn(settingsList, foundBuildIn)

                    // There are three cases. With items, a new category is built. Without items
                    // but with a matching built-in, that built-in is reused with the configured
                    // overrides. Otherwise the category is logged and skipped.
                    if (category.items != null) {
                        /**
                         * In case there are some sticker
                         * import this into the list of stickers
                         */
                        val items = category.items
                        // category.items was checked as non-null just above, and the list is sized
                        // to the item count.
                        val stickerItems = ArrayList<ImageStickerItem>(items!!.size)
                        for (item in items.indices) {
                            val stickerConfigItem = items[item]
                            val stickerIdentifier = stickerConfigItem.identifier
                                    ?: throw RuntimeException("Sticker item must have an identifier")

                            // try to acquire an existing sticker by its identifier
                            var sticker = builtInStickers.findById(stickerIdentifier)
                            // A found pack sticker is changed in place; only a non-null configured
                            // name or thumbnail overrides its value.
                            sticker?.let {
                                // Name
                                stickerConfigItem.name?.let { name ->
                                    it.name = name
                                }

                                // Thumbnail
                                stickerConfigItem.thumbnailURI?.uri?.let { uri ->
                                    it.thumbnailSource = ImageSource.create(uri)
                                }
                            }

                            // builtInStickers holds only ImageStickerItem, so this branch means
                            // that no pack sticker matched. A new sticker then requires a
                            // stickerURI.
                            if (sticker !is ImageStickerItem) {
                                val source = stickerConfigItem.stickerURI?.uri?.let { ImageSource.create(it) }
                                        ?: throw RuntimeException("Sticker stickerURI is missing")

                                /**
                                 * or create a new sticker if none found with the id
                                 */
                                val stickerAsset = ImageStickerAsset(
                                        stickerIdentifier,
                                        source,
                                        when (stickerConfigItem.tintMode) {
                                            TintMode.NONE -> ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                                            TintMode.SOLID -> ImageStickerAsset.OPTION_MODE.SOLID_STICKER
                                            TintMode.COLORIZED -> ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER
                                            TintMode.ADJUSTMENTS -> ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS
                                            // An item without a tint mode gets no sticker options.
                                            null -> ImageStickerAsset.OPTION_MODE.NO_OPTIONS
                                        })

                                // The image source is stored only in this asset; the item built
                                // below carries just the identifier, name and thumbnail.
                                config.addAsset(true, stickerAsset)

                                val thumbnailUri = stickerConfigItem.thumbnailURI?.uri
                                // A missing thumbnail falls back to the sticker image itself. For
                                // example, an item with only a stickerURI shows that image as its
                                // thumbnail.
                                val thumbnail = thumbnailUri?.let { ImageSource.create(thumbnailUri) }
                                        ?: stickerConfigItem.stickerURI?.uri?.let { ImageSource.create(it) }

                                sticker = ImageStickerItem(
                                        stickerIdentifier,
                                        stickerConfigItem.name,
                                        thumbnail
                                )
                            }

                            // By this point sticker is non-null: it is either the pack item or the
                            // one just created.
                            stickerItems.add(sticker)
                        }

                        // An explicit category thumbnail wins over every fallback below.
                        var thumbnailSource = category.thumbnailURI?.uri?.let { ImageSource.create(it) }
                        if (thumbnailSource == null) {
                            // Order of fallback: the built-in category's thumbnail, then the first
                            // sticker item that has a thumbnail URI, then the
                            // broken-or-missing-file drawable.
                            thumbnailSource = foundBuildIn?.thumbnailSource
                                    ?: category.items
                                            ?.firstOrNull { it.thumbnailURI?.uri != null }
                                            ?.thumbnailURI?.uri
                                            ?.let { ImageSource.create(it) }
                                    ?: ImageSource.create(CoreResourceIds.drawable.imgly_broken_or_missing_file)
                        }

                        /**
                         * Create the new sticker category object
                         */
                        stickerLists.add(StickerCategoryItem(
                                categoryIdentifier,
                                category.name ?: foundBuildIn?.name,
                                thumbnailSource,
                                stickerItems
                        ))
                    } else if (foundBuildIn != null) {
                        // Overrides change the built-in category object itself, which is then
                        // added as it is.
                        category.thumbnailURI?.uri?.let { uri ->
                            foundBuildIn.thumbnailSource = ImageSource.create(uri)
                        }
                        category.name?.let { name ->
                            foundBuildIn.name = name
                        }
                        stickerLists.add(foundBuildIn)
                    } else {
                        // The category is only logged, not treated as an error, and processing
                        // continues with the next one.
                        Log.i("ConfigLoader", "Does not found sticker category with id $categoryIdentifier")
                    }
                }
            } ?: run {
                // The defaults are copied into a new list, so standardCategories stays unchanged.
                // For example, a non-VESDK setup with emoticons and shapes and personalStickers
                // true gives the add item, then emoticons, then shapes.
                uiConfigSticker.setStickerLists(ArrayList(standardCategories).also { list ->
                    if (personalStickers == true) {
                        list.add(0, PersonalStickerAddItem())
                    }
                })
            }

        } catch (ignore: NoClassDefFoundError) {
        }
    }

    /**
     * Null and false both leave out the personal-sticker add item.
     */
    var personalStickers: Boolean? = null
    /**
     * Null leaves the class-wide personal-sticker mode unchanged.
     */
    var defaultPersonalStickerTintMode: TintMode? = null
    /**
     * Null installs the standard categories; any array, even an empty one, replaces them.
     */
    var categories: Array<StickerCategoryClass>? = null
    /**
     * Null keeps the current color list; a non-null array rebuilds it behind the pipette item.
     */
    var colors: Array<ColorPalette>? = null
    /**
     * Null keeps the current option list.
     */
    var actions: Array<StickerAction>? = null
    /**
     * Null keeps the current quick options; a non-null array rebuilds them from the fixed groups.
     */
    var canvasActions: Array<StickerCanvasAction>? = null
}
