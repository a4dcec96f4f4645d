/*
 * Holds the editor's main-menu settings: the tools in the bottom bar, the quick option buttons,
 * the initial tool, whether single tool mode is allowed, and whether closing asks for
 * confirmation. The init block fills the quick options with default groups. onCreate then turns
 * the video-only quick options into spaces for non-VESDK products. If the tool list is still
 * empty, it fills it with a default tool for each enabled feature whose panel class is present.
 * After onCreate and after every setToolList call, setSingleToolId pushes the resulting single
 * tool id, or null, into UiStateMenu, so the menu state follows the current tool list.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.throwIfClassNotPresent
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adjustment.R as AdjustmentResources
import ly.img.android.pesdk.ui.audio_composition.R as AudioCompositionResources
import ly.img.android.pesdk.ui.brush.R as BrushResources
import ly.img.android.pesdk.ui.filter.R as FilterResources
import ly.img.android.pesdk.ui.focus.R as FocusResources
import ly.img.android.pesdk.ui.frame.R as FrameResources
import ly.img.android.pesdk.ui.overlay.R as OverlayResources
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.sticker.R as StickerResourceIds
import ly.img.android.pesdk.ui.text.R as TextResources
import ly.img.android.pesdk.ui.text_design.R as TextDesignResources
import ly.img.android.pesdk.ui.transform.R as TransformResources
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.video_composition.R as VideoCompositionResources
import ly.img.android.pesdk.ui.video_trim.R as VideoTrimResources
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Configuration that specifies how the main menu should look and behave.
 */
class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Holds the transform tool id constant and the Parcelable creator used to rebuild these
     * settings from a Parcel.
     */
    companion object {
        /** The tool id of the transform tool. */
        val TRANSFORM_TOOL_ID = "imgly_tool_transform"

        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * mechanism looks for the creator.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigMainMenu> {
            // Rebuilds the settings by passing the parcel to the constructor, which forwards it to
            // ImglySettings.
            override fun createFromParcel(source: Parcel) = UiConfigMainMenu(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigMainMenu>(size)
        }
    }

    /**
     * Backing value for initialTool, kept private so that outside code can only write it through
     * setInitialTool.
     */
    private var initialToolValue: String? by ValueImp(null)

    /**
     * The tools to show in the bottom bar of the editor. You can append or remove tools from the default or your
     * custom list.
     */
    var toolList: DataSourceIdItemList<ToolItem> by ValueImp(DataSourceIdItemList()); private set

    /**
     * Indicates whether the Editor is in single tool mode. The value of this property is determined
     * automatically: singleToolUse must be enabled and toolList needs to contain only a single tool item
     * that is included in singleToolUseTools below.
     */
    val isInSingleToolMode: Boolean
        get() {
            // All three conditions must hold. For example, with singleToolUse true and a one-item
            // list ["imgly_tool_filter"] the result is true, while ["imgly_tool_text"] gives false
            // because that id is not in the set. An empty list fails the size check before first()
            // is reached, so it cannot throw.
            return singleToolUse
                && toolList.size == 1
                && singleToolUseTools.contains(toolList.first().id)
        }

    /**
     * Defaults to true.
     * Allows the single tool mode when the tool list contains only one supported tool.
     */
    var singleToolUse by ValueImp<Boolean>(true)

    /**
     * Defaults to true.
     * Indicates if the user is asked to confirm closing the editor.
     */
    var showConfirmCloseDialog by ValueImp<Boolean>(true)

    /**
     * The initial tool of the Editor. It is ignored while in single tool mode.
     */
    val initialTool: String?
        get() = initialToolValue

    /**
     * Always stores the value, even in single tool mode; it only logs a warning. The check uses
     * the tool list as it is at call time; if the list is replaced later, setSingleToolId logs the
     * same warning instead.
     */
    fun setInitialTool(initialTool: String) {
        initialToolValue = initialTool

        if (isInSingleToolMode) {
            Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * The tool ids that may run in single tool mode. This is a plain set, not declared through
     * ValueImp like the settings above, and it is read each time isInSingleToolMode is evaluated.
     */
    private val singleToolUseTools = setOf(
        "imgly_tool_composition",
        "imgly_tool_trim",
        "imgly_tool_transform",
        "imgly_tool_filter",
        "imgly_tool_adjustment",
        "imgly_tool_focus",
        "imgly_tool_overlay",
        "imgly_tool_brush"
    )

    /**
     * Writes the id of the only tool into UiStateMenu's singleToolId, or null when single tool
     * mode does not apply. Direct changes to toolList, such as add, do not call this, so only
     * setToolList and onCreate keep UiStateMenu in step with the list.
     */
    private fun setSingleToolId() {
        getStateModel(UiStateMenu::class).singleToolId =
            if (isInSingleToolMode) toolList.first().id else null

        // Warns whenever an initial tool is already set while single tool mode is active, covering
        // the case where setInitialTool ran before the list became a single supported tool.
        if (isInSingleToolMode && initialToolValue != null) {
            Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * Replaces the current list of tools shown in the bottom bar with the given ones.
     * @param toolList the list of tools.
     */
    fun setToolList(vararg toolList: ToolItem) {
        // Copies the vararg array into a List so the same set(List) call as the other overload can
        // be used.
        this.toolList.set(toolList.toList())
        // Must run after set, because isInSingleToolMode reads the new list contents.
        setSingleToolId()
    }

    /**
     * Replaces the current list of tools shown in the bottom bar with the given ones.
     * @param toolList the list of tools.
     */
    fun setToolList(toolList: List<ToolItem>) {
        // Replaces the whole list with the given items; the list object itself stays the same,
        // since toolList has a private setter.
        this.toolList.set(toolList)
        // Same ordering as the vararg overload: the single tool id is recomputed only after the
        // list has been replaced.
        setSingleToolId()
    }

    /**
     * The quick options list. The default options are separated into groups by spaces.
     *
     * To apply changes use one of:
     * * quickOptionsList.set(List)
     * * quickOptionsList.add(Option)
     */
    var quickOptionsList by ValueImp(DataSourceArrayList<OptionItem>(), revertStrategy = RevertStrategy.PRIMITIVE)

    /**
     * Builds three default groups: background removal and mute, then play/pause, then undo/redo.
     * The ids 2 and 3 are what onCreate later looks for to remove the video-only options.
     */
    init {
        SpaceItem.fillListSpacedByGroups(
            list = quickOptionsList,
            groups = listOf(
                listOf(
                    ToggleOption(id = 4, titleRes = R.string.pesdk_common_remove_bg, imageSource = ImageSource.create(R.drawable.imgly_icon_bgremoval)),
                    ToggleOption(id = 3, titleRes =  R.string.pesdk_editor_title_name, imageSource = ImageSource.create(R.drawable.imgly_icon_mute_unmute))
                ),
                listOf(
                    ToggleOption(id = 2, titleRes =  R.string.pesdk_editor_title_name, imageSource = ImageSource.create(R.drawable.imgly_icon_play_pause_option))
                ),
                listOf(
                    HistoryOption(0, R.drawable.imgly_icon_undo, false),
                    HistoryOption(1, R.drawable.imgly_icon_redo, false)
                )
            )
        )
    }

    /**
     * Runs the product-specific cleanup of the quick options, fills the default tools, and finally
     * syncs the single tool id.
     */
    override fun onCreate() {
        super.onCreate()

        // Replace the play and mute options by spaces outside of the video editor.
        if (product != IMGLYProduct.VESDK) {
            // Swaps items for SpaceItem in place rather than removing them, so the list length and
            // the positions of the other items do not change and the index loop stays valid.
            for (i in 0 until quickOptionsList.size) {
                val item = quickOptionsList[i]
                if (item.id == 3 || item.id == 2) {
                    quickOptionsList[i] = SpaceItem()
                }
            }
        }

        // Defaults are added only when nothing was configured before onCreate; a non-empty list
        // set by the caller is left as it is.
        if (toolList.size == 0) {
            // Records whether the composition tool was added. Trim is only offered when it was
            // not, so at most one of composition and trim appears, and composition wins when both
            // are available.
            var hasVE = false
            if (product == IMGLYProduct.VESDK) {
                if (hasFeature(Feature.COMPOSITION)) {
                    try {
                        // Each default tool is added only if this check passes. Only
                        // NoClassDefFoundError is caught, so when the check throws that error the
                        // tool is skipped silently and the remaining blocks still run.
                        throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel")
                        toolList.add(
                            ToolItem(
                                "imgly_tool_composition",
                                VideoCompositionResources.string.vesdk_video_composition_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_video_composition)
                            )
                        )
                        // Set only after the add succeeds, so a missing composition panel still
                        // lets trim be added below.
                        hasVE = true
                    } catch (ignored: NoClassDefFoundError) {
                    }
                }
                if (hasFeature(Feature.TRIM) && !hasVE) {
                    try {
                        throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.VideoTrimToolPanel")
                        toolList.add(
                            ToolItem(
                                "imgly_tool_trim",
                                VideoTrimResources.string.vesdk_video_trim_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_trim)
                            )
                        )
                    } catch (ignored: NoClassDefFoundError) {
                    }
                }
                // Audio does not depend on hasVE and can appear together with either composition
                // or trim.
                if (hasFeature(Feature.AUDIO)) {
                    try {
                        throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel")
                        toolList.add(
                            ToolItem(
                                "imgly_tool_audio_overlay_options",
                                AudioCompositionResources.string.vesdk_audio_composition_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_audio)
                            )
                        )
                    } catch (ignored: NoClassDefFoundError) {
                    }
                }
            }
            // The blocks from here on run for every product, after the video-only tools, and add
            // their tools in the order they are written.
            if (hasFeature(Feature.TRANSFORM)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.TransformToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_transform",
                            TransformResources.string.pesdk_transform_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_transform)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FILTER)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.FilterToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_filter",
                            FilterResources.string.pesdk_filter_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_filters)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.ADJUSTMENTS)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.AdjustmentToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_adjustment",
                            AdjustmentResources.string.pesdk_adjustments_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_adjust)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FOCUS)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.FocusToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_focus",
                            FocusResources.string.pesdk_focus_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_focus)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            // Sticker, text, text design and frame are not in singleToolUseTools, so a list
            // holding only one of them never enters single tool mode.
            if (hasFeature(Feature.STICKER)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.StickerToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_sticker_selection",
                            StickerResourceIds.string.pesdk_sticker_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_sticker)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.TEXT)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.TextToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_text",
                            TextResources.string.pesdk_text_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.TEXT_DESIGN)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.TextDesignToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_text_design",
                            TextDesignResources.string.pesdk_textDesign_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text_design)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.OVERLAY)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.OverlayToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_overlay",
                            OverlayResources.string.pesdk_overlay_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_overlay)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.FRAME)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.FrameOptionToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_frame",
                            FrameResources.string.pesdk_frame_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_frame)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
            if (hasFeature(Feature.BRUSH)) {
                try {
                    throwIfClassNotPresent("ly.img.android.pesdk.ui.panels.BrushToolPanel")
                    toolList.add(
                        ToolItem(
                            "imgly_tool_brush",
                            BrushResources.string.pesdk_brush_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_brush)
                        )
                    )
                } catch (ignored: NoClassDefFoundError) {
                }
            }
        }

        // Runs after the defaults are filled, so a product that ends up with one tool, for example
        // VESDK with only trim available, enters single tool mode as long as singleToolUse is
        // true.
        setSingleToolId()
    }

    /**
     * Both checks always return false, whatever values these settings hold.
     */
    override fun hasChanges() = false
    override fun hasNonDefaults() = false
    /**
     * Delegates to the superclass clone without copying any fields of its own.
     */
    override fun clone(): Any = super.clone()
}
