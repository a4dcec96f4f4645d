/*
 * The audio operation, read for the type audio: its clips and the volume balance, which defaults
 * to 0.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAudioOperation(@Required override var type: String = "audio", @Required var options: Options = Options()) : PESDKFileOperation() {
  class Options(var clips: Array<PESDKFileAudioClip> = arrayOf(), var volumeBalance: Float = 0f) : PESDKFileOperation.Options
}
