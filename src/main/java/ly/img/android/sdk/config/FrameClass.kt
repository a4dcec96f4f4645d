/*
 * Applies a frame configuration to a SettingsList. The optional actions replace the frame tool's
 * option list. The optional items replace the frame list: each item either reuses and renames a
 * frame from the basic frame pack with the same identifier, or is registered as a new patch frame
 * asset. When items is null, the whole basic pack becomes the frame list instead. A
 * NoClassDefFoundError thrown anywhere inside is swallowed, so nothing after that point is
 * applied.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class FrameClass {
    var actions: Array<FrameAction>? = null
    var items: Array<FrameItem>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            // Candidate frames from the basic pack, used both for identifier lookups and as the
            // default list; if the pack class is missing, the list stays empty.
            val frameList = DataSourceIdItemList<ly.img.android.pesdk.ui.panels.item.FrameItem>().apply {
                try {
                    val framePack = FramePackBasic.getFramePack()
                    addAll(framePack)
                } catch (e: NoClassDefFoundError) {
                    // no op
                }
            }
            val config = settingsList.config
            val uiConfigFrame: UiConfigFrame = settingsList.getSettingsModel()
            // A null actions array leaves the existing option list untouched; an empty array
            // clears it.
            actions?.also { actions ->
                fun getId(action: FrameAction): FrameOption = when (action) {
                    // Each action gets a fixed numeric id: opacity 4, width 3, replace 5.
                    FrameAction.OPACITY -> FrameOption(
                        4,
                        ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_button_opacity,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_tool_overlay)
                    )
                    FrameAction.WIDTH -> FrameOption(
                        3,
                        ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_button_width,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_align_resize)
                    )
                    FrameAction.REPLACE -> FrameOption(
                        5,
                        ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_button_replace,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_tool_sticker)
                    )
                }

                // Clearing first means the options end up in exactly the order given in actions,
                // with duplicates kept.
                uiConfigFrame.optionList.apply {
                    clear()
                    actions.forEach {
                        add(getId(it))
                    }
                }
            }
            // Because also returns items itself, the elvis branch below runs only when items is
            // null.
            items?.also { items ->
                fun FrameItem.buildPatchFrameAsset(): CustomPatchFrameAsset {
                    // Only reached for identifiers not found in the basic pack, so pack frames
                    // need no image groups.
                    val imageGroups = imageGroups
                        ?: throw RuntimeException("Frame image groups must be non null")
                    val top = imageGroups.top
                    val left = imageGroups.left
                    val right = imageGroups.right
                    val bottom = imageGroups.bottom

                    // Sides without an image group are passed as null.
                    return CustomPatchFrameAsset(layoutMode.native, top?.native, left?.native, right?.native, bottom?.native)
                }

                // Clearing first and then adding the "none" entry keeps it as the first item,
                // ahead of all configured items.
                uiConfigFrame.frameList.apply {
                    clear()
                    add(
                        ly.img.android.pesdk.ui.panels.item.FrameItem(
                            "imgly_frame_none",
                            ly.img.android.pesdk.assets.frame.basic.R.string.pesdk_frame_button_none,
                            ImageSource.create(ly.img.android.pesdk.ui.frame.R.drawable.imgly_icon_option_frame_none)
                        )
                    )

                    // Items are added in array order; an item without an identifier throws
                    // RuntimeException and stops the loop partway.
                    items.forEach { item ->
                        val identifier = item.identifier
                            ?: throw RuntimeException("Frame item must have an identifier")

                        // For example, an identifier found in the pack reuses that entry, and only
                        // a non-null name or thumbnail overrides it; an unknown id like "my_frame"
                        // is registered with config as a FrameAsset built from its image groups
                        // and relativeScale, then shown through a new UI item.
                        add(
                            frameList.findById(identifier, true)?.apply {
                                item.name?.also { name = it }
                                item.thumbnailURI?.uri?.also { thumbnailSource = ImageSource.create(it) }
                            }
                                ?: config.addAsset(
                                    true,
                                    FrameAsset(
                                        identifier,
                                        item.buildPatchFrameAsset(),
                                        item.relativeScale,
                                        false
                                    )
                                ).let {
                                    ly.img.android.pesdk.ui.panels.item.FrameItem(
                                        identifier,
                                        item.name,
                                        item.thumbnailURI?.let { thumbnail -> ImageSource.create(thumbnail.uri) }
                                    )
                                }
                        )
                    }
                }
            } ?: uiConfigFrame.setFrameList(frameList)

        } catch (e: NoClassDefFoundError) {
            // no op
        }
    }
}
