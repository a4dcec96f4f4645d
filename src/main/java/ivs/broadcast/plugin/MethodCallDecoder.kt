/*
 * Turns a Flutter MethodCall into a BroadcastAction by matching the method name and reading its
 * named arguments. The init branch gathers stream settings as nullable values, and parseResolution
 * builds a size only when both dimensions arrive. Calls with an unrecognised name, or with a
 * required argument absent, yield Unknown.
 */
package ivs.broadcast.plugin

import com.amazonaws.ivs.broadcast.BroadcastConfiguration

import io.flutter.plugin.common.MethodCall

/**
 * setMuted and switchToMicrophone fall back to Unknown when their argument is null, whereas
 * switchToCamera keeps a null id.
 */
fun parseCall(call: MethodCall): BroadcastAction = when (call.method) {
    "init" -> {
        // No init argument is checked here, so each absent one reaches StreamSettings as null.
        val setBackCamera = call.argument<Boolean>("isBackCamera")
        val keyframeIntervalSec = call.argument<Int>("keyframeIntervalSeconds")
        val maxBitrate = call.argument<Int>("maxBitrateKbps")
        val framerate = call.argument<Int>("targetFramerate")
        var isLandscapeMode = call.argument<Boolean>("isLandscapeMode")
        // Null unless both streamWidth and streamHeight are present.
        val size = parseResolution(call)

        val streamSettings = StreamSettings(setBackCamera, keyframeIntervalSec, maxBitrate, framerate, size, isLandscapeMode)
        BroadcastAction.Init(streamSettings)
    }
    "clear" -> BroadcastAction.ClearPreview
    "setMuted" ->
        call.argument<Boolean>("isMuted")
            ?.let(BroadcastAction::SetMuted)
            ?: BroadcastAction.Unknown
    "getAvailableMicrophones" -> BroadcastAction.GetAvailableMicrophones
    "switchToMicrophone" ->
        call.argument<String>("id")
            ?.let(BroadcastAction::SwitchToMicrophone)
            ?: BroadcastAction.Unknown
    "getAvailableCameras" -> BroadcastAction.GetAvailableCameras
    "switchToFrontCamera" -> BroadcastAction.SwitchToFrontCamera
    "switchToBackCamera" -> BroadcastAction.SwitchToBackCamera
    "switchToCamera" -> BroadcastAction.SwitchToCamera(call.argument<String>("id"))
    "start" -> {
        val rtmpsUrl = call.argument<String>("rtmpsUrl")
        val streamKey = call.argument<String>("streamKey")
        // Both values are required; if either is missing, the whole call becomes Unknown.
        if (rtmpsUrl == null || streamKey == null) {
            BroadcastAction.Unknown
        } else {
            BroadcastAction.Start(rtmpsUrl, streamKey)
        }
    }
    "stop" -> BroadcastAction.Stop
    else -> BroadcastAction.Unknown
}


/**
 * Converts the integer dimensions to floats, so streamWidth 1280 and streamHeight 720 give
 * Vec2(1280f, 720f); if one side is missing, the other is discarded.
 */
private fun parseResolution(call: MethodCall): BroadcastConfiguration.Vec2? {
    val width = call.argument<Int>("streamWidth")
    val height = call.argument<Int>("streamHeight")
    return if (width != null && height != null) {
        BroadcastConfiguration.Vec2(width.toFloat(), height.toFloat())
    } else {
        null
    }
}
