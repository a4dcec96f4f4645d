package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import java.util.concurrent.TimeUnit

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * Use this settings class to configure trim start and end time of the input video.
 */
open class TrimSettings(parcel: Parcel? = null):
    ImglySettings(parcel) {

    private val forceTrimModeDelegate = ValueImp(ForceTrim.SILENT, ForceTrim::class.java, feature = Feature.TRIM)
    /**
     * Configure this setting to [ForceTrim.ALWAYS] if the trim should always performed
     */
    var forceTrimMode by forceTrimModeDelegate

    private val isMutedDelegate = ValueImp(false, Boolean::class.javaObjectType, propertyEvents = Event.MUTE_STATE)
    /**
     * Whether the audio of the video is muted.
     */
    var isMuted by isMutedDelegate

    /**
     * This uses the MUTE_STATE event, so toggling shifting notifies mute listeners.
     */
    private val allowEndFrameShiftingValueDelegate = ValueImp(false, Boolean::class.javaObjectType, propertyEvents = Event.MUTE_STATE)
    /**
     * If enabled the end timestamp can move the start one.
     */
    private var allowEndFrameShifting: Boolean
        get() = allowEndFrameShiftingValue
        set(value) {
            // Snapshot both effective values before the flag flips, because the getters clamp
            // differently depending on the flag.
            val localStartInNanoseconds = startTimeInNanoseconds
            val localEndTimeInNanoseconds = endTimeInNanoseconds

            // After change the allowEndFrameShifting property, we need to
            // force the current set values of start and end.
            allowEndFrameShiftingValue = value

            // Don't remove! These are needed because of the call order!
            startTimeInNanoseconds = localStartInNanoseconds
            // Start must be written before end: the end setter clamps against the stored start, so
            // the reverse order would clamp end against a stale start.
            endTimeInNanoseconds = localEndTimeInNanoseconds
        }
    private var allowEndFrameShiftingValue by allowEndFrameShiftingValueDelegate

    private val startTimeValueDelegate = ValueImp(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, feature = Feature.TRIM, propertyEvents = Event.START_TIME)
    private var startTimeValue by startTimeValueDelegate

    private val endTimeValueDelegate = ValueImp(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, feature = Feature.TRIM, propertyEvents = Event.END_TIME)
    private var endTimeValue by endTimeValueDelegate

    private val minimalVideoLengthValueDelegate = ValueImp(MINIMAL_VIDEO_LENGTH, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, false, feature = Feature.TRIM, propertyEvents = Event.MIN_TIME)
    private var minimalVideoLengthValue by minimalVideoLengthValueDelegate
    /**
     * Minimum length of the video in nanoseconds. The end timestamps can be extended until
     * the "minimum length" is reached.
     */
    var minimalVideoLengthInNanoseconds: Long
        get() = minimalVideoLengthValue
        set(value) {
            // Lengths below 0.5s are raised to 0.5s, so the start-to-end window is never shorter
            // than that.
            minimalVideoLengthValue = butMin(value, MINIMAL_VIDEO_LENGTH)
        }

    private val maximumVideoLengthInNanosecondsValueDelegate = ValueImp(UNSPECIFIED_LENGTH, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, false, feature = Feature.TRIM, propertyEvents = Event.MAX_TIME)
    private var maximumVideoLengthInNanosecondsValue by maximumVideoLengthInNanosecondsValueDelegate

    /**
     * Maximum length of the video in nanoseconds. The end timestamps can be trimmed until
     * the "maximum length" is reached.
     * If the value is [UNSPECIFIED_LENGTH] then there is no maximum length.
     */
    var maximumVideoLengthInNanoseconds: Long
        get() = if (maximumVideoLengthInNanosecondsValue > 0) maximumVideoLengthInNanosecondsValue.clamp(minimalVideoLengthValue, videoDurationInNanoseconds) else videoDurationInNanoseconds
        set(value) {
            // Any negative value normalizes to UNSPECIFIED_LENGTH; positive values are raised to
            // at least 0.5s.
            maximumVideoLengthInNanosecondsValue = if (value < 0) UNSPECIFIED_LENGTH else butMin(value, MINIMAL_VIDEO_LENGTH)
        }

    /**
     * The start timestamp of the trim range in nanoseconds
     */
    var startTimeInNanoseconds: Long
        get() {
            val localEndTimeInNanoseconds = endTimeInNanoseconds
            // Start is kept within [end - max, end - min], and both bounds are floored at 0.
            // Example: end 4s, max 3s, min 0.5s allows a start in [1s, 3.5s].
            return startTimeValue.clamp(butMin(localEndTimeInNanoseconds - maximumVideoLengthInNanoseconds, 0), butMin(localEndTimeInNanoseconds - minimalVideoLengthInNanoseconds, 0))
        }
        set(value) {
            // With end-frame shifting on, start is stored unclamped; the getter still clamps it on
            // read, so a later end change can move the effective start.
            startTimeValue = if (!allowEndFrameShiftingValue) {
                val localEndTimeInNanoseconds = endTimeInNanoseconds
                value.clamp(butMin(localEndTimeInNanoseconds - maximumVideoLengthInNanoseconds, 0), butMin(localEndTimeInNanoseconds - minimalVideoLengthInNanoseconds, 0))
            } else {
                value
            }
        }

    /**
     * The end timestamp of the trim range in nanoseconds
     */
    var endTimeInNanoseconds: Long
        get() {
            // A duration of 0 or 1 counts as unknown, so the upper bound becomes Long.MAX_VALUE
            // and end is limited only by start plus the min and max lengths.
            val end = videoDurationInNanoseconds.takeIf { it > 1 } ?: Long.MAX_VALUE
            val localStartTimeInNanoseconds = startTimeValue
            var localEndTimeInNanoseconds = endTimeValue

            // An unset end falls back to the video duration, which is stored when a maximum length is set.
            if (localEndTimeInNanoseconds <= 0) {
                localEndTimeInNanoseconds = videoDurationInNanoseconds
                if (maximumVideoLengthInNanosecondsValue != UNSPECIFIED_LENGTH) {
                    // Storing the duration here re-enters the setter, which clamps it against
                    // start and the current min/max, so later reads see a concrete end.
                    endTimeInNanoseconds = localEndTimeInNanoseconds
                }
            }

            // End is kept within [start + min, start + max], and each bound is capped at the
            // duration. Example: start 1s, min 0.5s, max 3s, duration 10s gives an end in [1.5s,
            // 4s].
            return localEndTimeInNanoseconds.clamp(butMax(localStartTimeInNanoseconds + minimalVideoLengthInNanoseconds, end),
                    butMax(localStartTimeInNanoseconds + maximumVideoLengthInNanoseconds, end))
        }
        set(value) {
            // A non-positive value is stored as "unset" without clamping. The equality check
            // avoids firing END_TIME when nothing changes.
            if (value <= 0) {
                if (endTimeValue != value) {
                    endTimeValue = value
                }
            } else {
                if (allowEndFrameShiftingValue) {
                    // Freeze the currently effective (clamped) start before the new end changes
                    // the clamp window.
                    startTimeValue = startTimeInNanoseconds
                    endTimeValue = value
                } else {
                    val localStartTimeInNanoseconds = startTimeValue
                    // As in the getter, a duration of 0 or 1 counts as unknown and lifts the
                    // cap.
                    val end = videoDurationInNanoseconds.takeIf { it > 1 } ?: Long.MAX_VALUE
                    endTimeValue = value.clamp(butMax(localStartTimeInNanoseconds + minimalVideoLengthInNanoseconds, end),
                            butMax(localStartTimeInNanoseconds + maximumVideoLengthInNanoseconds, end))
                }
            }
        }

    /**
     * The trim duration in nanoseconds
     */
    val trimDurationInNanoseconds: Long
        get() = absoluteEndTimeInNanoseconds - startTimeInNanoseconds

    /**
     * The video duration in nanoseconds
     */
    val videoDurationInNanoseconds: Long
        get() = getStateModel(VideoState::class).durationInNano

    /**
     * Returns the trim end in nanoseconds or, if [endTimeInNanoseconds] is not positive, the video duration in nanoseconds
     */
    val absoluteEndTimeInNanoseconds: Long
        get() = endTimeInNanoseconds.takeIf { it > 0 } ?: getStateModel(VideoState::class).durationInNano

    /**
     * Configure the trim time of the video to export by denotion of the start time and the duration to trim.
     */
    fun setStartAndDuration(start: Long, duration: Long, unit: TimeUnit) {
        val localStartInNanoseconds = start.convert(unit, TimeUnit.NANOSECONDS)
        val durationInNanoseconds = duration.convert(unit, TimeUnit.NANOSECONDS)
        // Start is capped so that start + duration does not run past the video end. Example: video
        // 10s, duration 4s, requested start 8s gives start 6s.
        val startInNanoseconds = butMax(localStartInNanoseconds, videoDurationInNanoseconds - durationInNanoseconds)
        // Raw start is written first so the end setter clamps against the new start rather than
        // the old one.
        startTimeValue = startInNanoseconds
        endTimeInNanoseconds = startInNanoseconds + durationInNanoseconds
    }

    /**
     * Configure the range to trim the input video
     */
    fun setTime(start: Long, end: Long, unit: TimeUnit) {
        // Raw start is written first so the end setter clamps against the new start, then start is
        // set again so it is clamped against the new end.
        val startInNanoseconds = start.convert(unit, TimeUnit.NANOSECONDS)
        startTimeValue = startInNanoseconds
        endTimeInNanoseconds = end.convert(unit, TimeUnit.NANOSECONDS)
        startTimeInNanoseconds = startInNanoseconds
    }

    /**
     * Configure the end time of the video to export
     */
    fun setEndTime(time: Long, unit: TimeUnit) {
        endTimeInNanoseconds = time.convert(unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Configure the start time of the video to export
     */
    fun setStartTime(time: Long, unit: TimeUnit) {
        startTimeInNanoseconds = time.convert(unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Configure the minimal possible video length
     */
    fun setMinimumVideoLength(time: Long, unit: TimeUnit) {
        minimalVideoLengthInNanoseconds = time.convert(unit, TimeUnit.NANOSECONDS)
    }

    /**
     * Configure the maximum possible video length
     */
    fun setMaximumVideoLength(time: Long, unit: TimeUnit) {
        maximumVideoLengthInNanoseconds = time.convert(unit, TimeUnit.NANOSECONDS)
    }

    /** @suppress */
    override fun reset() {
        super.reset()

        // Start and end are cleared only when the TRIM feature is licensed, matching the feature
        // gate on their delegates.
        if (isAllowedWithLicensed(Feature.TRIM)) {
            startTimeValue = 0
            endTimeValue = -1
        }
    }

    /**
     * Use this class to set the force trim behaviour
     */
    enum class ForceTrim {
        /**
         * Always trim a video to match requirements if any is given
         */
        ALWAYS,
        /**
         * Trim a video silently to match requirements without showing an user interface
         */
        SILENT,
        /**
         * Only show the trim ui if required
         */
        IF_NEEDED,
    }

    /**
     * Event names of [TrimSettings].
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "TrimSettings"

        /** @suppress */
        const val MUTE_STATE = CLASS + ".MUTE_STATE"
        /** @suppress */
        const val START_TIME = CLASS + ".START_TIME"
        /** @suppress */
        const val END_TIME = CLASS + ".END_TIME"
        /** @suppress */
        const val MIN_TIME = CLASS + ".MIN_TIME"
        /** @suppress */
        const val MAX_TIME = CLASS + ".MAX_TIME"
        /** @suppress */
        const val STATE_REVERTED = CLASS + ".STATE_REVERTED"
    }

    /** @suppress */
    override fun clone() = super.clone()

    /** @suppress */
    final override fun isAllowedWithLicensed(feature: Feature?) = feature == null || hasFeature(feature)

    companion object {
        /** @suppress */
        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object: Parcelable.Creator<TrimSettings> {

            override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = TrimSettings(source)
        }

        /**
         * @suppress
         * Minimum length of a video.
         */
        private const val MINIMAL_VIDEO_LENGTH = 500_000_000L
        /**
         * Value indicating there is no maximum length
         */
        const val UNSPECIFIED_LENGTH = -1L
    }
}
