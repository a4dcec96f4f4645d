/*
 * The linear focus kind, chosen when the focus options type is linear.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileLinearFocus(@Required override var type: String = "linear", var options: PESDKFileLinearFocusOptions = PESDKFileLinearFocusOptions()) : PESDKFileFocusOptions()
