/*
 * Serves the PCM audio of the edited composition on demand, one buffer at a time. readData clears
 * the buffer, fills it from the parts' sound tracks through readParts, mixes the overlay in, and
 * returns the index where the next read should start. The trim, composition and overlay state is
 * read anew on each call, so edits take effect with the next buffer. Readers of the sources open
 * lazily, stay open for later reads and close together in release. Both methods are synchronized,
 * so a release never runs inside a read.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData

/**
 * The audio of a composition: frame index n is composition time n / sampleRate. Each part plays
 * its own sound track from its trim (silent while the video is muted), and the audio overlay is
 * mixed over it at its level, its time shifted by its start. With [loop], times past the trim end
 * wrap around to the trim start, as the preview does.
 */
class AudioCompositionPCMData @JvmOverloads constructor(
    stateHandler: StateHandler,
    private val loop: Boolean = true
) : IPCMAudioData {
    private val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
    private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
    private val overlaySettings = stateHandler.getStateModel(AudioOverlaySettings::class.java)

    /**
     * One reader per audio source, shared by the parts and the overlay that use it; release
     * empties it, and the next read opens new ones.
     */
    private val sources = HashMap<AudioSource, PCMAudioData>()

    private fun pcmOf(source: AudioSource) = sources.getOrPut(source) { PCMAudioData(source) }

    @Synchronized
    override fun readData(buffer: ShortArray, fromIndex: Long, sampleRate: Int, channelCount: Int): Long {
        // Counts frames, not shorts: a stereo buffer of 4096 shorts holds 2048 frames.
        val frames = buffer.size / channelCount
        // Zeroed first, so a muted video, a missing overlay or a time past the last part stays
        // silent.
        FastArrayOp.clear(buffer)
        if (!trimSettings.isMuted) readParts(buffer, fromIndex, frames, sampleRate, channelCount)

        val overlay = overlaySettings.audioOverlay
        if (overlay != null) {
            val overlayBuffer = ShortArray(buffer.size)
            // The overlay is read into its own buffer at the composition index plus its start
            // converted to frames, then mixed over the parts.
            val shift = PCMAudioData.nanoTimeToSampleIndex(overlaySettings.startInNanoseconds, sampleRate)
            pcmOf(overlay.audioSource).readData(overlayBuffer, fromIndex + shift, sampleRate, channelCount)
            MultiAudio.mixSample(buffer, overlayBuffer, overlaySettings.getAudioLevel())
        }
        return fromIndex + frames
    }

    private fun readParts(buffer: ShortArray, fromIndex: Long, frames: Int, sampleRate: Int, channelCount: Int) {
        val start = trimSettings.startTimeInNanoseconds
        // A negative trim end means none is set, so the trim runs to the end of the composition.
        val end = trimSettings.endTimeInNanoseconds.takeIf { it >= 0 } ?: composition.durationInNano
        var frame = 0
        while (frame < frames) {
            var time = PCMAudioData.sampleIndexToNanoTime(fromIndex + frame, sampleRate)
            // With start 1 s and end 5 s, a time of 6 s becomes floorMod(5 s, 4 s) + 1 s = 2 s,
            // and a time of 0.5 s becomes 3.5 s + 1 s = 4.5 s; an empty or inverted trim leaves
            // times as they are.
            if (loop && end > start && (time < start || time >= end)) time = Math.floorMod(time - start, end - start) + start
            // With no part at this time, the rest of the buffer stays silent.
            val part = composition.getPart(time, 0, loop) ?: return
            val segmentEnd = if (loop) minOf(part.globalEndInNano, end) else part.globalEndInNano
            // The segment reaches to where the part ends (or, when looping, the trim), so it comes
            // from one source. It is at least one frame, so the loop always advances, and never
            // more than the buffer has left. At 44100 Hz, 10 ms to the end gives 441 frames.
            val segmentFrames = (PCMAudioData.nanoTimeToSampleIndex(segmentEnd - time, sampleRate).toInt())
                .coerceIn(1, frames - frame)
            val segment = ShortArray(segmentFrames * channelCount)
            val sourceIndex = PCMAudioData.nanoTimeToSampleIndex(part.getInternalPresentationTimeInNano(time, false), sampleRate)
            pcmOf(part.audioSource).readData(segment, sourceIndex, sampleRate, channelCount)
            System.arraycopy(segment, 0, buffer, frame * channelCount, segment.size)
            frame += segmentFrames
        }
    }

    @Synchronized
    override fun release() {
        sources.values.forEach { it.release() }
        sources.clear()
    }
}
