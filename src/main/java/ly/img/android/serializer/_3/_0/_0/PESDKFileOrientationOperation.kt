/*
 * The orientation operation, read for the type orientation, with rotation and flip options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileOrientationOperation(@Required override var type: String = "orientation", @Required var options: PESDKFileOrientationOptions = PESDKFileOrientationOptions()) : PESDKFileOperation()
