/*
 * Shows and saves the trim range of a single video. The TrimSlider in the layout edits
 * TrimSettings, and the panel itself only keeps two labels up to date. updateTimeViews runs on
 * presentation-time and trim events and writes the current time and the trimmed length as minutes
 * and seconds.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider

/**
 * The trim tool of a single video: a [TrimSlider] sets the start and the end of the
 * [TrimSettings], the labels show the current time and the trimmed duration.
 */
open class VideoTrimToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val trimSettings = stateHandler[TrimSettings::class]
    private val videoState = stateHandler[VideoState::class]

    /**
     * Found in preAttach; they stay null if the layout lacks them, and the updates then skip them.
     */
    private var durationTextView: TextView? = null
    private var currentTimeTextView: TextView? = null

    final override fun feature(): Feature = Feature.TRIM

    override fun getLayoutResource() = R.layout.imgly_panel_tool_video_trim

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(TrimSettings::class.java)

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        durationTextView = view.findViewById(R.id.duration)
        currentTimeTextView = view.findViewById(R.id.currentTime)
        // The slider defaults to its advanced information mode, unless its theme sets otherwise.
        view.findViewById<TrimSlider?>(R.id.trimSlider)?.themeReader?.setDefaultValue(R.styleable.TrimSlider_advancedInformationMode, true)
    }

    /**
     * Runs on each presentation time change and each change of the trim start or end.
     */
    @OnEvent("VideoState.PRESENTATION_TIME", "TrimSettings.START_TIME", "TrimSettings.END_TIME")
    fun updateTimeViews() {
        // Negative times are clamped to 0 before they are shown.
        currentTimeTextView?.setTime(R.string.vesdk_trim_current_time, videoState.resultFramePresentationTimeInNano.coerceAtLeast(0))
        durationTextView?.setTime(R.string.vesdk_trim_duration, trimSettings.trimDurationInNanoseconds.coerceAtLeast(0))
    }

    private fun TextView.setTime(format: Int, timeInNano: Long) {
        // Whole seconds, cut down: 125_500_000_000 ns gives 125.
        val seconds = (timeInNano / 1_000_000_000.0).toLong()
        // For 125 s, 125 / 60 = 2.08 and the floor gives 2 minutes; the format then gets 2 and 125
        // - 120 = 5.
        val minutes = floor(seconds / 60f).toLong()
        text = resources.getString(format, minutes, seconds - minutes * 60)
    }

    override fun onDetached() {}

    companion object {
        const val TOOL_ID = "imgly_tool_trim"
    }
}
