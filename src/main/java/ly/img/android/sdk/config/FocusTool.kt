package ly.img.android.sdk.config

import java.io.IOException

/**
 * The focus modes, in the order of the focus tool's option ids.
 */
enum class FocusTool {
    /**
     * Declaration order gives the option id: NONE is 0 and GAUSSIAN is 4.
     */
    NONE,
    RADIAL,
    MIRRORED,
    LINEAR,
    GAUSSIAN;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<FocusTool>(value)
    }
}
