package ivs.broadcast.plugin

import com.amazonaws.ivs.broadcast.BroadcastConfiguration

import h6.i_2

/**
 * Required arguments that are missing yield Unknown, except for init and switchToCamera, which
 * carry nulls forward.
 */
fun parseCall(call: i_2): BroadcastAction = when (call.a) {
    "init" -> {
        val setBackCamera = call.a<Boolean>("isBackCamera")
        val keyframeIntervalSec = call.a<Int>("keyframeIntervalSeconds")
        val maxBitrate = call.a<Int>("maxBitrateKbps")
        val framerate = call.a<Int>("targetFramerate")
        var isLandscapeMode = call.a<Boolean>("isLandscapeMode")
        // Null unless both streamWidth and streamHeight are present; e.g. 720 and 1280 give
        // Vec2(720f, 1280f).
        val size = parseResolution(call)

        val streamSettings = StreamSettings(setBackCamera, keyframeIntervalSec, maxBitrate, framerate, size, isLandscapeMode)
        BroadcastAction.Init(streamSettings)
    }
    "clear" -> BroadcastAction.ClearPreview
    "setMuted" ->
        call.a<Boolean>("isMuted")
            ?.let(BroadcastAction::SetMuted)
            ?: BroadcastAction.Unknown
    "getAvailableMicrophones" -> BroadcastAction.GetAvailableMicrophones
    "switchToMicrophone" ->
        call.a<String>("id")
            ?.let(BroadcastAction::SwitchToMicrophone)
            ?: BroadcastAction.Unknown
    "getAvailableCameras" -> BroadcastAction.GetAvailableCameras
    "switchToFrontCamera" -> BroadcastAction.SwitchToFrontCamera
    "switchToBackCamera" -> BroadcastAction.SwitchToBackCamera
    "switchToCamera" -> BroadcastAction.SwitchToCamera(call.a<String>("id"))
    "start" -> {
        val rtmpsUrl = call.a<String>("rtmpsUrl")
        val streamKey = call.a<String>("streamKey")
        // Both values are needed to connect, so a call lacking either one is treated as
        // unrecognised.
        if (rtmpsUrl == null || streamKey == null) {
            BroadcastAction.Unknown
        } else {
            BroadcastAction.Start(rtmpsUrl, streamKey)
        }
    }
    "stop" -> BroadcastAction.Stop
    else -> BroadcastAction.Unknown
}


private fun parseResolution(call: i_2): BroadcastConfiguration.Vec2? {
    val width = call.a<Int>("streamWidth")
    val height = call.a<Int>("streamHeight")
    // A single dimension is not enough to build a size, so it is dropped.
    return if (width != null && height != null) {
        BroadcastConfiguration.Vec2(width.toFloat(), height.toFloat())
    } else {
        null
    }
}
