package ly.img.android.pesdk.backend.decoder

/**
 * The file formats of image sources, told by their first bytes.
 */
enum class ImageFileFormat(val mimeType: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    UNSUPPORTED("");

    companion object {
        /**
         * @param header the first 12 bytes of the file, or fewer if it is shorter
         */
        @JvmStatic
        fun fromHeader(header: ByteArray): ImageFileFormat {
            // True only when the header is long enough, so a short file falls through to
            // UNSUPPORTED instead of throwing.
            fun at(offset: Int, vararg bytes: Int) = header.size >= offset + bytes.size && bytes.indices.all { header[offset + it] == bytes[it].toByte() }
            return when {
                at(0, 0xFF, 0xD8, 0xFF) -> JPEG
                at(0, 0x89, 'P'.code, 'N'.code, 'G'.code) -> PNG
                at(0, 'G'.code, 'I'.code, 'F'.code, '8'.code) -> GIF
                // The WEBP tag sits at offset 8 behind RIFF. This is why the header needs 12
                // bytes.
                at(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && at(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> WEBP
                else -> UNSUPPORTED
            }
        }
    }
}
