/*
 * Shows video categories in one list and the clips of the chosen category in a second list. The
 * two adapters are created once per panel and filled again on each attach. The category index is
 * kept in UiStateVideoLibrary, so reopening shows the last category. Choosing a clip, or picking
 * videos from the gallery, goes through addVideos, which adds one VideoPart per source and then
 * steps the menu back. openIfEnabled checks the license and the categories before opening the
 * tool.
 */
package ly.img.android.pesdk.ui.panels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateVideoLibrary
import ly.img.android.pesdk.ui.panels.item.VideoClipAddItem
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem
import ly.img.android.pesdk.ui.panels.item.VideoClipItem
import ly.img.android.pesdk.ui.video_library.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.DownloadUtils

/**
 * The video library: the categories of [UiConfigVideoLibrary] and the clips of the chosen one;
 * a chosen clip is added to the [VideoCompositionSettings] and the library closes. Its add item
 * picks videos from the gallery instead.
 */
open class VideoLibraryToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val uiConfig = stateHandler[UiConfigVideoLibrary::class]
    private val uiState = stateHandler[UiStateVideoLibrary::class]
    private val compositionSettings = stateHandler[VideoCompositionSettings::class]

    /**
     * Created with the panel and reused across attaches; onDetached clears only the category data.
     */
    private val categoryAdapter = DataSourceListAdapter()
    private val clipAdapter = DataSourceListAdapter()

    final override fun feature(): Feature = Feature.COMPOSITION

    override fun getLayoutResource() = R.layout.imgly_panel_tool_video_library

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = emptyArray()

    /**
     * The clip list is filled by onCategoryClick, run at the end of this method for the restored
     * category.
     */
    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        categoryAdapter.setData(uiConfig.videoClipLists)
        categoryAdapter.setOnItemClickListener(::onCategoryClick)
        panelView.findViewById<HorizontalListView>(R.id.optionList)?.adapter = categoryAdapter
        clipAdapter.setOnItemClickListener(::onClipClick)
        panelView.findViewById<HorizontalListView>(R.id.videoList)?.adapter = clipAdapter
        // A stored index outside the list, such as -1, gives null from getOrNull, and the first
        // VideoClipCategoryItem is used instead. If there is none, the clip list stays as it was.
        val categories = uiConfig.videoClipLists
        (categories.getOrNull(uiState.selectedCategory) ?: categories.firstOrNull { it is VideoClipCategoryItem })?.let {
            onCategoryClick(it)
        }
    }

    /**
     * A category stores its index, becomes selected and fills the clip list; the add item opens
     * the gallery instead. Any other item type does nothing.
     */
    protected open fun onCategoryClick(item: DataSourceInterface) {
        when (item) {
            is VideoClipCategoryItem -> {
                uiState.selectedCategory = uiConfig.videoClipLists.indexOf(item)
                categoryAdapter.setSelection(item)
                clipAdapter.setData(item.getVideoClipList())
            }
            is VideoClipAddItem -> pickFromGallery()
        }
    }

    protected open fun onClipClick(item: DataSourceInterface) {
        // Items that are not clips are ignored; a clip is added on its own.
        if (item is VideoClipItem) addVideos(listOf(item.videoSource))
    }

    /**
     * Adds the videos to the composition and closes the library.
     */
    protected fun addVideos(videos: List<VideoSource>) {
        // Sources are added in list order, one VideoPart each. The menu steps back even for an
        // empty list, so a gallery pick that yields no usable video still closes the library.
        videos.forEach { compositionSettings.addCompositionPart(VideoPart(it)) }
        stateHandler[UiStateMenu::class].goBackwards(false)
    }

    protected open fun pickFromGallery() {
        val intent = Intent(Intent.ACTION_PICK).apply {
            setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
            // Asks the gallery to allow several videos at once.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // Nothing happens when there is no activity, or when the pick is cancelled or returns no
        // data.
        activity?.getActivityResult(intent) { resultCode, data ->
            if (resultCode == Activity.RESULT_OK && data != null) {
                // With several videos the URIs come from clipData, skipping null ones; otherwise
                // the single data URI is used, if any.
                val uris = data.clipData?.let { clips -> (0 until clips.itemCount).mapNotNull { clips.getItemAt(it).uri } } ?: listOfNotNull(data.data)
                // A URI for which downloadIfNeeded returns null is dropped; each remaining one
                // becomes a VideoSource.
                addVideos(uris.mapNotNull { DownloadUtils.downloadIfNeeded(stateHandler, it) }.map { VideoSource.create(it) })
            }
        }
    }

    override fun onDetached() {
        // The category list of the config no longer reports to this panel's adapter.
        categoryAdapter.setData(null)
    }

    companion object {
        const val TOOL_ID = "imgly_tool_video_library"

        /**
         * Opens the library over the current tool if it is licensed and has categories.
         *
         * @return true if it opened
         */
        @JvmStatic
        fun openIfEnabled(stateHandler: StateHandler): Boolean {
            val config = stateHandler[UiConfigVideoLibrary::class]
            // The add item alone does not count: at least one VideoClipCategoryItem must exist.
            if (!config.isAllowedWithLicensed() || config.videoClipLists.none { it is VideoClipCategoryItem }) return false
            // Opens as a sub tool, so the back step in addVideos returns to the tool that called
            // this.
            stateHandler[UiStateMenu::class].openSubTool(TOOL_ID)
            return true
        }
    }
}
