package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

/**
 * Holds the audio overlay settings.
 *
 * @see ImglySettings
 *
 * @constructor Create empty Audio overlay settings
 */
open class AudioOverlaySettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * The selected audio overlay
     */
    var audioOverlay by ValueImp<AudioTrackAsset?>(null
        , eventId = Event.AUDIO_OVERLAY_SOURCE
        , aResetCanceled = true)

    /**
     * The start time in the audio
     */
    var startInNanoseconds by ValueImp<Long>(0L
        , eventId = Event.START_TIME
        , aResetCanceled = true)

    /**
     * The Audio level of the audio
     */
    private var audioLevelValue by ValueImp<Float>(0f
        , eventId = Event.AUDIO_LEVEL
        , aResetCanceled = true)


    /**
     * Each value is reset only when isAllowedWithLicensed is true. Otherwise the values kept after
     * super.reset() stay as they are.
     */
    override fun reset() {
        super.reset()
        if(isAllowedWithLicensed()){
            startInNanoseconds = 0
            audioOverlay = null
            audioLevelValue = 0f
        }
    }

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * The Duration of the overlay in Nanoseconds
     */
    fun getDurationInNanoseconds(): Long {
        // Returns 0 when there is no overlay, no audio source or no format info.
        return audioOverlay?.audioSource?.fetchFormatInfo()?.durationInNanoseconds ?: 0
    }

    /**
     * Get the audio level of the AudioOverlay that will be applied to the media.
     *
     * The audioLevel is a float between -1 and 1.
     *
     * @return the audio level
     */
    fun getAudioLevel(): Float {
        return audioLevelValue
    }

    /**
     * The audio level of the AudioOverlay that will be applied to the media.
     *
     * @param audioLevel: the level between -1 and 1. Values smaler then -1 wil be -1 and
     *  values bigger then 1 will be 1.
     */
    fun setAudioLevel(audioLevel: Float) {
        // Clamps the level into the range from -1 to 1. For example, 1.5 is stored as 1 and -3 is
        // stored as -1.
        audioLevelValue = clamp(audioLevel, -1f, 1f)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioOverlaySettings> {
            override fun createFromParcel(parcel: Parcel): AudioOverlaySettings {
                return AudioOverlaySettings(parcel)
            }

            override fun newArray(size: Int): Array<AudioOverlaySettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "AudioOverlaySettings"

        const val AUDIO_OVERLAY_SOURCE = "$CLASS.AUDIO_OVERLAY_SELECTED"

        const val START_TIME = "$CLASS.START_TIME"

        const val AUDIO_LEVEL = "$CLASS.AUDIO_LEVEL"

        /**
         * No property in this class uses this id as its eventId.
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }
}
