/*
 * Provides a tool panel for adjusting sprite timing on a TrimSpriteSlider, with video playback and
 * a local undo/redo history. On attach it records whether video was playing, stops playback, fills
 * the quick option list from UiConfigSpriteDuration and routes clicks by option id. On detach it
 * restarts playback only if it had been playing. Event handlers keep the slider's controls
 * disabled during playback, refresh the toggle options after history or playback events, and save
 * a local history step after sprite, trim or composition timing changes. History covers
 * LayerListSettings at level -2.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

import androidx.annotation.Keep

import java.util.ArrayList

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk_mobile_ui_sprite_duration.R
import ly.img.android.pesdk_mobile_ui_sprite_duration.model.state.UiConfigSpriteDuration
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider

@Keep
open class SpriteDurationToolPanel @Keep constructor(stateHandler: StateHandler)
    : AbstractToolPanel(stateHandler) {

    /**
     * Stays null until preAttach finds the slider, and every use goes through ?., so a layout
     * without R.id.trimSlider does not crash.
     */
    private var trimView: TrimSpriteSlider? = null
    private var quickListAdapter = DataSourceListAdapter()
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val uiConfig: UiConfigSpriteDuration = stateHandler[UiConfigSpriteDuration::class]

    /**
     * Set in onAttached before playback is stopped and read in onDetached to decide whether to
     * resume.
     */
    var videoWasInitiallyPlayed = false

    protected override fun getLayoutResource() = LAYOUT

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        // Sets the slider's default for the TrimSlider advancedInformationMode attribute to true.
        trimView = view.findViewById<TrimSpriteSlider?>(R.id.trimSlider)?.apply {
            themeReader.setDefaultValue(
                    ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode,
                    true
            )
        }
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // This must be read before stopVideo, because reading it afterwards would always give
        // false.
        videoWasInitiallyPlayed = videoState.isPlaying()
        videoState.stopVideo()

        panelView.findViewById<HorizontalListView?>(R.id.quickOptionList)?.also { listView ->
            quickListAdapter.setData(createQuickOptionList())

            quickListAdapter.setOnItemClickListener { item ->
                (item as? OptionItem)?.also {
                    when (it.id) {
                        OPTION_PLAY_PAUSE -> {
                            if (videoState.isPlaying()) {
                                videoState.stopVideo()
                            } else {
                                videoState.startVideo()
                            }
                            // The slider controls are enabled only while the video is paused; this
                            // matches onPlayStateChanged but applies the change right after the
                            // toggle.
                            trimView?.setControlsEnabled(!videoState.isPlaying())
                        }
                        OPTION_UNDO -> undoLocalState()
                        OPTION_REDO -> redoLocalState()
                    }
                }
            }

            listView.setAdapter(quickListAdapter)
        }
    }

    /**
     * When detaching is blocked, this runs the base handling and then reports a close click to
     * UiStateMenu.
     */
    override fun onDetachPrevented(back: Boolean?) {
        super.onDetachPrevented(back)
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }

    override fun onDetached() {
        // Playback resumes only if the video was playing when the panel attached.
        if (videoWasInitiallyPlayed) videoState.startVideo()
    }

    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().also {
            // The panel fades in while sliding up from one panel height below its place. For
            // example, a 200 px tall panel starts at translationY 200 and ends at 0. The height is
            // read when the animator is created.
            it.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            it.addListener(SetHardwareAnimatedViews(panelView))
            it.duration = 300
        }
    }

    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().also {
            // This mirrors the show animator: the panel fades out while sliding down by its own
            // height over the same 300 ms.
            it.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            it.addListener(SetHardwareAnimatedViews(panelView))
            it.duration = 300
        }
    }

    //region state changes


    @OnEvent("HistoryState.UNDO", "HistoryState.REDO", "HistoryState.HISTORY_CREATED",
            "VideoState.VIDEO_START", "VideoState.VIDEO_STOP")
    /**
     * Each ToggleOption takes isEnabled from its id. Play/pause mirrors isPlaying, undo and redo
     * depend on whether the history has a step at historyLevel, and any other id gets true. Each
     * item is then invalidated so its row is redrawn.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickListAdapter.data?.forEach {
            if (it is ToggleOption) {
                when (it.id) {
                    OPTION_PLAY_PAUSE -> videoState.isPlaying()
                    OPTION_UNDO -> historyState.hasUndoState(historyLevel)
                    OPTION_REDO -> historyState.hasRedoState(historyLevel)
                    else -> true
                }.let { result ->
                    it.isEnabled = result
                    quickListAdapter.invalidateItem(it)
                }
            }
        }
    }

    @OnEvent("VideoState.VIDEO_START", "VideoState.VIDEO_STOP")
    fun onPlayStateChanged() {
        // Keeps the slider locked while playing and unlocked while stopped, whatever started or
        // stopped the video.
        trimView?.setControlsEnabled(!videoState.isPlaying())
    }

    @OnEvent(value = ["SpriteLayer.START_TIME", "SpriteLayer.END_TIME",
        "TrimSettings.START_TIME", "TrimSettings.END_TIME",
        "VideoCompositionSettings.VIDEO_START_TIME", "VideoCompositionSettings.VIDEO_LIST_CHANGED"],
            triggerDelay = 100, doInitCall = false, ignoreReverts = true)
    /**
     * Runs after any timing change listed above, with a 100 triggerDelay. It is not called when
     * registered, and it skips events caused by reverts, so undo and redo do not save new steps
     * themselves.
     */
    protected fun onSettingsChangedEvents() {
        saveLocalState()
    }
    //endregion

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)
    /**
     * This level is the one passed to hasUndoState and hasRedoState in onMenuChanged.
     */
    override fun getHistoryLevel() = -2

    /**
     * Returns the config's list itself rather than a copy, so the adapter displays that same
     * instance.
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> {
        return uiConfig.quickOptionListTrimView
    }

    companion object {
        private val LAYOUT = R.layout.imgly_panel_tool_sprite_duration

        const val TOOL_ID = "imgly_tool_sprite_duration"

        /**
         * Ids of the quick options.
         * @see UiConfigSpriteDuration
         */
        const val OPTION_PLAY_PAUSE: Int = 0
        /**
         * These ids must match the ones used in UiConfigSpriteDuration's default list and in the
         * when branches of this panel.
         */
        const val OPTION_UNDO: Int = 1
        const val OPTION_REDO: Int = 2
    }
}
