/*
 * Shows a trim panel for the composition part selected in VideoState, with a trim slider,
 * current-time and duration labels, and quick options to play/pause or delete that part. preAttach
 * finds the slider and labels and hands the slider the selected part. onAttached then builds the
 * option list from UiConfigComposition and wires its clicks, and the event handlers later update
 * that same list and adapter. Detaching the panel clears the selected part.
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
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * This Panel show the gui elements for [VideoCompositionTrimToolPanel].
 */
@Suppress("UNCHECKED_CAST")
open class VideoCompositionTrimToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    /**
     * State objects from the shared state handler; the panel reads and changes the selected part,
     * playback and menu flow through them.
     */
    private val videoComposition = stateHandler[VideoCompositionSettings::class]
    private val trimSettings = stateHandler[TrimSettings::class]
    private val videoState = stateHandler[VideoState::class]
    private val menuState = stateHandler[UiStateMenu::class]
    private val uiConfig = stateHandler[UiConfigComposition::class]

    final override fun feature(): Feature = Feature.TRIM

    private var trimSliderView: TrimSlider? = null

    /**
     * Returns an empty array, so this panel registers no settings with history.
     */
    override fun getHistorySettings() = arrayOf<Class<out Settings<*>>>()
    override fun getLayoutResource() = LAYOUT
    override fun isCancelable(): Boolean = false

    /**
     * Fades in while sliding up from one panel height below to its resting place, over 300 ms.
     */
    override fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0.0f)
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = 300L
    }

    /**
     * Mirror of the show animation, fading out and sliding down by the panel height over a slower
     * 600 ms.
     */
    override fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0.0f, panelView.height.toFloat())
        )
        addListener(SetHardwareAnimatedViews(panelView))
        duration = 600L
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        val listView = panelView.findViewById<HorizontalListView>(R.id.quickOptionList)
        if (listView != null) {
            quickListAdapter = DataSourceListAdapter()
            quickOptionList = createQuickOptionList()
            quickListAdapter.setData(quickOptionList)
            // Items that are not OptionItem map to -1, which matches neither branch, so their
            // clicks do nothing.
            quickListAdapter.setOnItemClickListener { item ->
                when ((item as? OptionItem)?.id ?: -1) {
                    OPTION_PLAY_PAUSE -> if (videoState.isPlaying())
                        videoState.stopVideo() else videoState.startVideo()
                    OPTION_DELETE -> {
                        // Removes the selected part and then fires an accept click, just as if the
                        // user had confirmed the panel.
                        videoComposition.removeCompositionPart(videoState.selectedPart)
                        menuState.notifyAcceptClicked()
                    }
                }
            }
            listView.adapter = quickListAdapter
        }
    }

    override fun onDetach() {
        // Cleared before super so the part does not stay selected once the panel is gone.
        videoState.selectedPart = null
        super.onDetach()
    }

    @OnEvent(
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "TrimSettings.MUTE_STATE",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP"
    )
    /**
     * Every toggle option is set enabled only when it is the play/pause option and the video is
     * playing, so any other toggle ends up disabled. For example, VIDEO_START turns play/pause on
     * and VIDEO_STOP turns it off. Each item is then invalidated so the adapter redraws it.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        for (optionItem in quickOptionList) {
            if (optionItem is ToggleOption) {
                optionItem.isEnabled = optionItem.id == OPTION_PLAY_PAUSE && videoState.isPlaying()
                quickListAdapter.invalidateItem(optionItem)
            }
        }
    }

    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null

    private lateinit var quickListAdapter: DataSourceListAdapter
    private lateinit var quickOptionList: ArrayList<OptionItem>

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        // The default for advanced information mode is set before anything else, so the theme can
        // still override it.
        trimSliderView = view.findViewById<TrimSlider>(R.id.trimSlider)?.apply {
            themeReader.setDefaultValue(ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode, true)
        }
        // The selected part may be null here.
        trimSliderView?.setSelectedVideo(videoState.selectedPart)
        durationTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.duration)
        currentTimeTextView = view.findViewById(ly.img.android.pesdk.ui.video_trim.R.id.currentTime)
    }


    @OnEvent("VideoState.PRESENTATION_TIME", "TrimSettings.START_TIME", "TrimSettings.END_TIME")
    fun updateTimeViews() {
        // With no part selected, the labels keep their old text.
        val part = videoState.selectedPart ?: return
        // Maps the global frame time into the part's own timeline and measures it from the trim
        // start. The result is clamped at zero, so a frame before the trim start shows 0:00.
        val currentTimeInNano = (part.getInternalPresentationTimeInNano(videoState.framePresentationTimeInNano) - part.trimStartInNano) butMin 0L
        // The part's trimmed length, clamped at zero so an end earlier than the start shows 0:00.
        val durationInNano = (part.globalEndInNano - part.globalStartInNano) butMin 0L

        currentTimeTextView?.apply {
            // Whole seconds are split into minutes and remaining seconds. For example, 125.7e9 ns
            // gives 125 s, floor(125/60f) gives 2 minutes, and 125 - 120 leaves 5 seconds, so 2
            // and 5 go into the format string.
            val seconds = (currentTimeInNano / 1e9).toLong()
            val minutes = floor(seconds / 60f)
            text = resources.getString(ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_current_time, minutes.toLong(), (seconds - minutes * 60L).toLong())
        }

        durationTextView?.apply {
            // Same minute and second split as for the current time, applied to the duration.
            val seconds = (durationInNano / 1e9).toLong()
            val minutes = floor(seconds / 60f)
            text = resources.getString(ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_duration, minutes.toLong(), (seconds - minutes * 60L).toLong())
        }

    }

    /**
     * Overridable, so subclasses can supply different quick options than the configured trim list.
     */
    protected open fun createQuickOptionList() = uiConfig.quickOptionListTrimView

    /**
     * Left empty; the selection cleanup happens in onDetach instead.
     */
    override fun onDetached() {}

    companion object {
        /**
         * Default id of this panel instance.
         */
        const val TOOL_ID = "imgly_tool_composition_trim"

        private val LAYOUT = R.layout.imgly_panel_tool_video_composition_trim
        /**
         * Compared against OptionItem.id in the click handler, and against the toggle ids in
         * onMenuChanged.
         */
        const val OPTION_PLAY_PAUSE = 2
        const val OPTION_DELETE = 3
    }
}
