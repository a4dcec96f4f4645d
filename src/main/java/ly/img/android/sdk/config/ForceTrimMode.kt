/*
 * Maps the trim-mode strings "always", "silent" and "ifneeded" to enum constants and back.
 */
package ly.img.android.sdk.config

import java.io.IOException

@Suppress("unused")
enum class ForceTrimMode constructor(private val value: String) {
    ALWAYS("always"),
    SILENT("silent"),
    IF_NEEDED("ifneeded");

    fun toValue(): String = value

    companion object {
        /**
         * First tries an exact match, then retries with underscores removed, so "if_needed"
         * resolves to IF_NEEDED; any other input throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): ForceTrimMode = values().let { values ->
            values.find { (it.value == value) }
                    ?: values.find { it.value == value.replace("_", "") }
                    ?: throw IOException("Cannot deserialize ForceTrimMode")
        }
    }
}
