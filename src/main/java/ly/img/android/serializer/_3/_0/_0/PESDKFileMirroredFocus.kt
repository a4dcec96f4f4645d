/*
 * The mirrored focus kind, chosen when the focus options type is mirrored.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileMirroredFocus(@Required override var type: String = "mirrored", var options: PESDKFileMirroredFocusOptions = PESDKFileMirroredFocusOptions()) : PESDKFileFocusOptions()
