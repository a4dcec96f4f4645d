/*
 * Runs the options panel for a selected audio overlay: a slider that sets the mix level between
 * video and overlay audio, a quick option list for play/pause and delete, and a title line built
 * from the overlay's title and artist. Shared state objects are fetched from the StateHandler at
 * construction, and event handlers react to menu, overlay, history and playback events. preAttach
 * binds the title and slider, and onAttached fills the quick list. If no overlay is chosen yet
 * when the panel is attached, it opens the audio gallery sub tool.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R as AudioCompositionResources
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

open class AudioOverlayOptionsToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val videoComposition = stateHandler[VideoCompositionSettings::class]
    private val audioComposition = stateHandler[AudioOverlaySettings::class]


    private val videoState = stateHandler[VideoState::class]
    private val menuState = stateHandler[UiStateMenu::class]
    private val loadState = stateHandler[LoadState::class]
    private val uiConfig = stateHandler[UiConfigAudio::class]
    private var quickListAdapter = DataSourceListAdapter()
    /**
     * Stays null until onAttached finds the quick option list view, so onMenuChanged does nothing
     * before then.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null

    /**
     * Keeps the running show or exit animation so the next visibility change can cancel it first.
     */
    private var visibilityAnimationSet: Animator? = null

    private var titleTextView: TextView? = null
    private var seekBar: SeekSlider? = null

    override fun isCancelable() = false

    @OnEvent(value = ["UiStateMenu.TOOL_STACK_CHANGED", "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"], doInitCall = false, ignoreReverts = true)
    @JvmName("onUpdateVisibility\$pesdk_mobile_ui_audio_composition_release")
    internal fun onUpdateVisibility(menu: UiStateMenu) {
        toolView?.let { toolPanelView ->
            visibilityAnimationSet?.cancel()
            // Shows the panel when it is the current tool and animates it out otherwise.
            // Cancelling the previous set first keeps two animators from driving alpha and
            // translationY at once.
            visibilityAnimationSet = if (menu.currentTool == this@AudioOverlayOptionsToolPanel) {
                createShowAnimator(toolPanelView)
            } else {
                createExitAnimator(toolPanelView)
            }

            visibilityAnimationSet?.start()
        }
    }


    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        titleTextView = view.findViewById(AudioCompositionResources.id.title)
        // Cleared first so the panel shows no leftover text when onOverlayAudioChange finds
        // neither a title nor an artist.
        titleTextView?.text = ""

        // Fills the title now that titleTextView is bound; the event handler only covers later
        // overlay selections.
        onOverlayAudioChange()

        seekBar = view.findViewById(AudioCompositionResources.id.seekBar)
        seekBar?.let { slider ->
            slider.toolTipLabelMaker = { value ->
                when {
                    // The tooltip follows the sign of the value. For example, 0 shows the equal
                    // level label, -0.4 the video level label and 0.3 the overlay level label.
                    value == 0f -> view.resources.getString(AudioCompositionResources.string.vesdk_audio_composition_equal_level)
                    value < 0f -> view.resources.getString(AudioCompositionResources.string.vesdk_audio_composition_video_level)
                    else -> view.resources.getString(AudioCompositionResources.string.vesdk_audio_composition_overlay_level)
                }
            }
        }

        seekBar?.run {
            // The range is -1 to 1 with a snap at the neutral centre 0. The slider starts at the
            // stored level, and each change is written straight back to AudioOverlaySettings.
            min = -1f
            max = 1f
            snapValue = 0f
            neutralStartPoint = 0f
            value = audioComposition.getAudioLevel()
            onSeekBarChangeListener = object : SeekSlider.OnSeekBarChangeListener {
                override fun onOnSeekBarValueChange(seekSlider: SeekSlider, value: Float) {
                    audioComposition.setAudioLevel(value)
                }

                // Releasing the thumb needs no extra work because every change has already been
                // stored.
                override fun onOnSeekBarThumbLeaved(seekSlider: SeekSlider, value: Float) {}
            }
        }
    }

    @OnEvent("HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "TrimSettings.MUTE_STATE",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP")
    /**
     * Re-evaluates each ToggleOption: it is enabled only if it is the play/pause option and the
     * video is playing. For example, play/pause while the video is stopped becomes disabled. The
     * adapter then redraws the item.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach {
            if (it is ToggleOption) {
                it.isEnabled = it.id == OPTION_PLAY_PAUSE && videoState.isPlaying()
                quickListAdapter.invalidateItem(it)
            }
        }
    }

    override fun canDetach(): Boolean {
        // The part list read lock is held only while the video list is read, and finally releases
        // it even if the read throws.
        videoComposition.acquirePartListReadLock()
        return try {
            // Detach is allowed when the composition has a video or the loaded source type is not
            // EMPTY. A null videoSource also passes, because null differs from EMPTY.
            videoComposition.videos.isNotEmpty() || loadState.videoSource?.sourceType != VideoSource.SOURCE_TYPE.EMPTY
        } finally {
            videoComposition.releasePartListReadLock()
        }
    }

    override fun onDetachPrevented(canDetach: Boolean?) {
        super.onDetachPrevented(canDetach)
        // When detaching is blocked, the close click is forwarded to the menu state.
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }

    final override fun feature(): Feature {
        return Feature.AUDIO
    }

    override fun createExitAnimator(panelView: View): Animator {
        // Fades the panel from its current alpha to 0 and slides it down by its own height over
        // 600 ms, twice the length of the show animation.
        val sets = AnimatorSet()
        sets.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", panelView.alpha, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        sets.addListener(SetHardwareAnimatedViews(panelView))
        sets.duration = 600L
        return sets
    }

    override fun createShowAnimator(panelView: View): Animator {
        // NOTE this need to happen before the animation start
        panelView.visibility = if (audioComposition.audioOverlay == null) View.GONE else View.VISIBLE

        val sets = AnimatorSet()
        // Fades in from 0 and slides up from one panel height below to its resting position over
        // 300 ms.
        sets.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        sets.addListener(SetHardwareAnimatedViews(panelView))
        sets.duration = 300L
        return sets
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        val qkv = panelView.findViewById<HorizontalListView?>(AudioCompositionResources.id.quickOptionList)

        // Without the list view, no adapter or click handler is installed and quickOptionList
        // stays null.
        if (qkv != null) {
            val list = createQuickOptionList()
            quickOptionList = list
            quickListAdapter.setData(list)
            quickListAdapter.setOnItemClickListener { dataSourceItem ->
                when ((dataSourceItem as? OptionItem)?.id
                        ?: -1) {
                    OPTION_PLAY_PAUSE -> {
                        if (videoState.isPlaying()) {
                            videoState.stopVideo()
                        } else {
                            videoState.startVideo()
                        }
                    }
                    OPTION_DELETE -> {
                        // Deleting clears the overlay, resets its start offset to 0 and returns to
                        // the main menu.
                        audioComposition.audioOverlay = null
                        audioComposition.startInNanoseconds = 0L
                        menuState.openMainMenu()
                    }
                }
            }
            qkv.adapter = quickListAdapter
        }

        if (audioComposition.audioOverlay == null) {
            // With no overlay selected, the gallery is opened so one can be picked.
            menuState.openSubTool("imgly_tool_audio_gallery")
        }
    }

    override fun getLayoutResource() = LAYOUT

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = emptyArray()

    @OnEvent(value = ["AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"], doInitCall = false)
    @JvmName("onOverlayAudioChange\$pesdk_mobile_ui_audio_composition_release")
    internal fun onOverlayAudioChange() {
        // Does nothing until preAttach has bound the title view.
        titleTextView?.let { titleView ->
            val audioOverlay = audioComposition.audioOverlay
            var title: String? = audioOverlay?.fetchTitle()
            // Empty strings are treated like missing values, so they fall through to the other
            // field.
            if (title.isNullOrEmpty()) title = null

            var artist: String? = audioOverlay?.fetchArtist()
            if (artist.isNullOrEmpty()) artist = null

            object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    // If both title and artist exist, they are combined through the title string
                    // resource. Otherwise whichever one exists is shown, or null if neither does.
                    // For example, a title with no artist shows only the title.
                    titleView.text = when {
                        title != null && artist != null -> {
                            titleView.resources.getString(
                                    AudioCompositionResources.string.vesdk_audio_composition_title,
                                    title,
                                    artist)
                        }
                        else -> title ?: artist
                    }
                }
            }.invoke()
        }
    }

    /**
     * The default list comes from UiConfigAudio; subclasses can override this to supply other
     * items.
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> {
        return uiConfig.quickOptionList
    }

    override fun onDetached() {}

    companion object {
        /**
         * These ids are matched by the click handler and by onMenuChanged.
         */
        const val OPTION_PLAY_PAUSE = 0
        const val OPTION_DELETE = 1

        const val TOOL_ID = "imgly_tool_audio_overlay_options"
        private val LAYOUT = AudioCompositionResources.layout.imgly_panel_tool_audio_composition
    }

}
