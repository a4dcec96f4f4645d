package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * Present when the background is removed; it has no options.
 */
data class PESDKFileBackgroundRemovalOperation(@Required override var type: String = "backgroundRemoval") : PESDKFileOperation()
