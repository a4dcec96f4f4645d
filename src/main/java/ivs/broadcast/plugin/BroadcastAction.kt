/*
 * The closed set of commands decoded from Flutter method calls, so a when over BroadcastAction can
 * be exhaustive; Unknown covers unrecognised method names and calls missing a required argument.
 */
package ivs.broadcast.plugin

sealed class BroadcastAction {
    data class Init(val streamSettings: StreamSettings) : BroadcastAction()

    object ClearPreview : BroadcastAction()

    data class SetMuted(val isMuted: Boolean) : BroadcastAction()

    object GetAvailableMicrophones : BroadcastAction()

    data class SwitchToMicrophone(val identifier: String) : BroadcastAction()

    object GetAvailableCameras : BroadcastAction()

    object SwitchToFrontCamera : BroadcastAction()

    object SwitchToBackCamera : BroadcastAction()

    /**
     * Unlike SwitchToMicrophone, the identifier may be null because the decoder passes the id
     * argument through without checking it.
     */
    data class SwitchToCamera(val identifier: String?) : BroadcastAction()

    data class Start(val rtmpsUrl: String, val streamKey: String) : BroadcastAction()

    object Stop : BroadcastAction()

    object Unknown : BroadcastAction()
}
