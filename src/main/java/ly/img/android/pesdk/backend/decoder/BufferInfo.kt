package ly.img.android.pesdk.backend.decoder

/**
 * The metadata of a decoded buffer, as in the platform's codec buffer info.
 */
interface BufferInfo {
    /**
     * Presentation time in microseconds. Offset and size locate the data in the buffer.
     */
    var presentationTimeUs: Long
    var offset: Int
    var size: Int
    var flags: Int
}
