package ly.img.android.sdk.config

import java.io.IOException

/**
 * The adjustments, each with the id of its option in the adjustment tool.
 */
enum class AdjustmentTool(val optionId: Int) {
    /**
     * The ids are not in declaration order. Each must match the tool's own option id, and 14 is
     * reset.
     */
    BRIGHTNESS(7),
    CONTRAST(5),
    SATURATION(6),
    CLARITY(4),
    SHADOWS(11),
    HIGHLIGHTS(9),
    EXPOSURE(10),
    GAMMA(3),
    BLACKS(12),
    WHITES(13),
    TEMPERATURE(8),
    SHARPNESS(15);

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<AdjustmentTool>(value)
    }
}
