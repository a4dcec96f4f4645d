/*
 * The focus operation, whose options hold one of the focus kinds chosen by type.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFocusOperation(@Required override var type: String = "focus", @Required var options: PESDKFileFocusOptions = PESDKFileFocusOptions()) : PESDKFileOperation()
