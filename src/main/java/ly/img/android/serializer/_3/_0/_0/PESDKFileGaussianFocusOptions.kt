/*
 * The gaussian focus blur radius, 0 by default.
 */
package ly.img.android.serializer._3._0._0

data class PESDKFileGaussianFocusOptions(var blurRadius: Double = 0.0)
