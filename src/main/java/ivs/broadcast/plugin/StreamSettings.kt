/*
 * Optional init settings; null fields keep the preset or default values BroadcastPlugin applies.
 */
package ivs.broadcast.plugin

import com.amazonaws.ivs.broadcast.BroadcastConfiguration

data class StreamSettings(
  val isBackCamera: Boolean?,
  val keyframeIntervalSeconds: Int?,
  val maxBitrateKbps: Int?,
  val targetFramerate: Int?,
  val streamSize: BroadcastConfiguration.Vec2?,
  val isLandscapeMode: Boolean?,
)
