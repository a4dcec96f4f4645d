/*
 * Audio overlay clip entry: a @Required type plus default options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileAudioClip {
  @Required
  var type: String = "audioOverlay"
  @Required var options = PESDKFileAudioClipOptions()
}
