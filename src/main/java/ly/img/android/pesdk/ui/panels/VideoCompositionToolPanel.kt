/*
 * Runs the video composition tool panel, which shows a trim slider, current-time and duration
 * labels, and a quick option list for play/pause, undo and redo. preAttach binds the labels and
 * slider, and onAttached then builds the option list and its adapter. Until both have run, the
 * event handlers find null views or lists and skip them. Annotated handlers react to state events:
 * they refresh toggle items on history and playback changes, reformat the time labels on time
 * changes, animate the panel in or out when the tool stack changes, and save a local history entry
 * after trim or composition edits.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import kotlin.math.floor

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.video_trim.R as VideoTrimR
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * In this stage the user can trim and manage the composed video clips.
 *
 * @see UiConfigComposition
 * @see VideoCompositionSettings
 *
 * @param stateHandler The reference to the state handler of the active instance of VideoEditor.
 */
open class VideoCompositionToolPanel @Keep constructor(stateHandler: StateHandler)
    : AbstractToolPanel(stateHandler) {
    override fun isCancelable() = false
    final override fun feature(): Feature = Feature.COMPOSITION

    companion object {

        /* The menu ID of this Tool. */
        const val TOOL_ID = "imgly_tool_composition"

        private val LAYOUT: Int = R.layout.imgly_panel_tool_video_composition
        /**
         * These ids link the items from createQuickOptionList to both the click listener and
         * onMenuChanged. An item whose id matches none of them gets no click action and, if it is
         * a ToggleOption, is always shown as disabled.
         */
        public const val OPTION_PLAY_PAUSE = 0
        private const val OPTION_UNDO = 1
        private const val OPTION_REDO = 2
    }

    /**
     * The state objects are looked up once at construction and shared by every handler below.
     */
    private val videoComposition: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
    private val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val loadState: LoadState = stateHandler[LoadState::class]
    private val uiConfig: UiConfigComposition = stateHandler[UiConfigComposition::class]
    /**
     * Both this list and quickListAdapter stay null unless onAttached finds the list view, so the
     * handlers use safe calls on them.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null
    private var trimView: TrimSlider? = null
    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null

    private var quickListAdapter: DataSourceListAdapter? = null

    /**
     * Keeps the running show or exit animator so that the next tool-stack change can cancel it
     * before starting its own.
     */
    private var visibilityAnimationSet: Animator? = null

    /**
     * Detaching is refused only when the composition has no videos and the loaded source is of the
     * empty type. The read lock covers the check and is released in finally, including on the
     * early return.
     */
    override fun canDetach(): Boolean {
        videoComposition.acquirePartListReadLock()
        try {
            if (videoComposition.videos.isEmpty()
                    && loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY) {
                return false
            }
        } finally {
            videoComposition.releasePartListReadLock()
        }
        return true
    }

    /**
     * After the base handling, a close request is sent to the menu state.
     */
    override fun onDetachPrevented(prevented: Boolean?) {
        super.onDetachPrevented(prevented)
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }

    override fun onDetached() {}

    /**
     * Fades the panel out while sliding it down by its own height over 600 ms.
     */
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            addListener(SetHardwareAnimatedViews(panelView))
            duration = 600
        }
    }

    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            addListener(SetHardwareAnimatedViews(panelView))
            // When this panel is the only tool, it appears with no animation delay; otherwise the
            // slide-in takes 300 ms.
            duration = when (stateHandler[UiStateMenu::class].getSingleToolId()) {
                TOOL_ID -> 0L
                else -> 300L
            }
        }
    }

    override fun getLayoutResource() = LAYOUT

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        // If the layout has no quickOptionList view, no adapter is created and onMenuChanged
        // becomes a no-op.
        panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.also { list ->
            val items = createQuickOptionList().also { quickOptionList = it }
            val adapter = DataSourceListAdapter()
            adapter.setData(items)
            adapter.setOnItemClickListener { dsi ->
                when ((dsi as? OptionItem)?.id ?: -1) {
                    OPTION_PLAY_PAUSE -> if (videoState.isPlaying()) {
                        videoState.stopVideo()
                    } else {
                        videoState.startVideo()
                    }
                    OPTION_UNDO -> undoLocalState()
                    OPTION_REDO -> redoLocalState()
                }
            }
            list.adapter = adapter
            quickListAdapter = adapter
        }
    }

    /**
     * Binds the time labels using the trim module's view ids. It also makes advanced information
     * mode the slider's default theme value.
     */
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        durationTextView = view.findViewById(VideoTrimR.id.duration)
        currentTimeTextView = view.findViewById(VideoTrimR.id.currentTime)
        trimView = view.findViewById<TrimSlider?>(R.id.trimSlider)?.also {
            it.themeReader.setDefaultValue(VideoTrimR.styleable.TrimSlider_advancedInformationMode, true)
        }
    }

    /**
     * Undo, redo and saveLocalState cover these two settings at history level 1.
     */
    override fun getHistorySettings(): Array<Class<out ImglySettings>> = arrayOf(TrimSettings::class.java, VideoCompositionSettings::class.java)
    override fun getHistoryLevel(): Int = 1

    protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionList

    @OnEvent(
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "TrimSettings.MUTE_STATE",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP"
    )
    /**
     * Play/pause is shown as enabled while the video plays. Undo and redo are enabled when the
     * history holds a state at this panel's level. Each toggle is invalidated so the list redraws
     * it.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach { item ->
            if (item is ToggleOption) {
                item.isEnabled = when (item.id) {
                    OPTION_PLAY_PAUSE -> videoState.isPlaying()
                    OPTION_UNDO -> historyState.hasUndoState(historyLevel)
                    OPTION_REDO -> historyState.hasRedoState(historyLevel)
                    else -> false
                }
                quickListAdapter?.invalidateItem(item)
            }
        }
    }

    /**
     * With doInitCall false, this handler does not run at registration, only on later tool-stack
     * changes.
     */
    @OnEvent(value = ["UiStateMenu.TOOL_STACK_CHANGED"], doInitCall = false, ignoreReverts = true)
    @JvmName("onUpdateVisibility\$pesdk_mobile_ui_video_composition_release")
    internal fun onUpdateVisibility(menu: UiStateMenu) {
        toolView?.let { view ->
            visibilityAnimationSet?.cancel()
            // The panel shows itself when it is the current tool and runs its exit animation for
            // any other tool.
            val animator = when (menu.getCurrentTool()) {
                this -> createShowAnimator(view)
                else -> createExitAnimator(view)
            }
            visibilityAnimationSet = animator
            animator.start()
        }
    }

    @OnEvent(
            "VideoState.PRESENTATION_TIME",
            "TrimSettings.START_TIME",
            "TrimSettings.END_TIME"
    )
    open fun updateTimeViews() {
        var time = videoState.resultFramePresentationTimeInNano
        time = butMin(time, 0)

        // A negative end time falls back to the full video duration. Example: end -1, video 10 s,
        // start 2 s gives a duration of 8 s.
        var duration = when {
            trimSettings.endTimeInNanoseconds < 0 -> videoState.durationInNano
            else -> trimSettings.endTimeInNanoseconds
        }
        duration -= trimSettings.startTimeInNanoseconds
        duration = butMin(duration, 0)

        currentTimeTextView?.also {
            // Nanoseconds are truncated to whole seconds, then split into minutes and remainder.
            // For example, 125.7e9 ns becomes 125 s, which is 2 min and 5 s.
            var seconds = (time / 1_000_000_000.0).toLong().toFloat()
            val min = floor(seconds / 60).toLong()
            seconds -= min * 60
            it.text = it.resources.getString(VideoTrimR.string.vesdk_trim_current_time, min, seconds.toLong())
        }

        durationTextView?.also {
            // Uses the same split as the current time. For example, 8e9 ns becomes 0 min and 8 s.
            var seconds = (duration / 1_000_000_000.0).toLong().toFloat()
            val min = floor(seconds / 60).toLong()
            seconds -= min * 60
            it.text = it.resources.getString(VideoTrimR.string.vesdk_trim_duration, min, seconds.toLong())
        }
    }

    @OnEvent(
            value = [
                "TrimSettings.START_TIME",
                "TrimSettings.END_TIME",
                "VideoCompositionSettings.VIDEO_START_TIME",
                "VideoCompositionSettings.VIDEO_LIST_CHANGED"
            ],
            doInitCall = false,
            ignoreReverts = true,
            triggerDelay = 100
    )
    /**
     * Runs 100 ms after trim or composition changes, never at registration, with ignoreReverts
     * set. It saves the settings from getHistorySettings as a level-1 entry.
     */
    open fun createHistoryEntry() {
        saveLocalState()
    }

}
