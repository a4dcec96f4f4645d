/*
 * Maps the blend-mode names of the configuration onto the SDK's native blend modes; forValue reads
 * one entry from a configuration string.
 */
package ly.img.android.sdk.config

import java.io.IOException

import ly.img.android.pesdk.backend.model.constant.BlendMode as NativeBlendMode

enum class BlendMode(val native: NativeBlendMode) {
    NORMAL(NativeBlendMode.NORMAL),
    LIGHTEN(NativeBlendMode.LIGHTEN),
    DARKEN(NativeBlendMode.DARKEN),
    MULTIPLY(NativeBlendMode.MULTIPLY),
    /**
     * Entry names drop the underscores of the native constants, e.g. COLORBURN for COLOR_BURN.
     */
    COLORBURN(NativeBlendMode.COLOR_BURN),
    HARDLIGHT(NativeBlendMode.HARD_LIGHT),
    OVERLAY(NativeBlendMode.OVERLAY),
    SOFTLIGHT(NativeBlendMode.SOFT_LIGHT),
    SCREEN(NativeBlendMode.SCREEN);

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<BlendMode>(value)
    }
}
