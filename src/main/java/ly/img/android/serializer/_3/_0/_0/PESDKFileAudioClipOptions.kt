package ly.img.android.serializer._3._0._0

/**
 * The audio track and where it starts, in nanoseconds.
 */
data class PESDKFileAudioClipOptions(var identifier: String = "", var startTime: Long = 0L)
