/*
 * Gives every codec on the device by index; each call reads a new codec list.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/**
 * The device's codecs by index.
 */
object MediaCodecListCompat {
    private val codecs: Array<MediaCodecInfo> get() = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos

    @JvmStatic
    fun getCodecCount(): Int = codecs.size

    /**
     * The index must be below getCodecCount, or the array access throws.
     */
    @JvmStatic
    fun get(index: Int): MediaCodecInfo = codecs[index]
}
