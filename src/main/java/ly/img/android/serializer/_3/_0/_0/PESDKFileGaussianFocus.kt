/*
 * The gaussian focus kind, chosen when the focus options type is gaussian.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileGaussianFocus(@Required override var type: String = "gaussian", var options: PESDKFileGaussianFocusOptions = PESDKFileGaussianFocusOptions()) : PESDKFileFocusOptions()
