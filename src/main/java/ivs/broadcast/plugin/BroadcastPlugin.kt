/*
 * Connects a Flutter app to the IVS broadcast SDK on Android. Method-channel calls are parsed into
 * actions and dispatched in onMethodCall. Init builds a configuration from StreamSettings, creates
 * one BroadcastSession and adds its preview to a LinearLayout that the registered view factory
 * shows. Session callbacks and device changes refresh the stored camera and microphone
 * descriptors. State and error events reach the event sink on the main looper. Start, stop and
 * device calls go through the nullable session and skip it when there is none; ClearPreview and
 * engine detach release it so a later init can build a new one.
 */
package ivs.broadcast.plugin

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.NonNull
import com.amazonaws.ivs.broadcast.BroadcastConfiguration
import com.amazonaws.ivs.broadcast.BroadcastException
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Device
import com.amazonaws.ivs.broadcast.ImagePreviewView
import com.amazonaws.ivs.broadcast.Presets
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BroadcastPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * Set only while Dart listens; events posted while it is null are dropped.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * At most one session exists, from a successful init until releaseSession.
   */
  private var session: BroadcastSession? = null
  private var previewView: ImagePreviewView? = null
  /**
   * Created once at attach and handed to the view factory, so every session's preview lands in the
   * same container.
   */
  private lateinit var linearLayout: LinearLayout

  private var cameraDescriptor: Device.Descriptor? = null
  private var microphoneDescriptor: Device.Descriptor? = null
  /**
   * Urn of the microphone detached by muting, kept so unmuting can attach it again.
   */
  private var pendingDeviceUrn: String? = null

  /**
   * Device add and remove re-read the session's attached devices instead of trusting the
   * descriptor argument alone.
   */
  private var listener: BroadcastSession.Listener = object : BroadcastSession.Listener() {
    override fun onDeviceAdded(descriptor: Device.Descriptor) {
      super.onDeviceAdded(descriptor)
      refreshDevices()
    }

    override fun onDeviceRemoved(descriptor: Device.Descriptor) {
      super.onDeviceRemoved(descriptor)
      refreshDevices()
    }

    override fun onError(error: BroadcastException) {
      postError(error.toString(), error.code)
    }

    override fun onStateChanged(state: BroadcastSession.State) {
      sendStateEvent(state)
    }
  }

  /**
   * Posting to the main looper keeps sink calls on the main thread whatever thread the listener
   * runs on.
   */
  private fun sendStateEvent(state: BroadcastSession.State) {
    val stateStr = when (state) {
      BroadcastSession.State.INVALID -> "invalid"
      BroadcastSession.State.DISCONNECTED -> "disconnected"
      BroadcastSession.State.CONNECTING -> "connecting"
      BroadcastSession.State.CONNECTED -> "connected"
      BroadcastSession.State.ERROR -> "error"
    }
    Handler(Looper.getMainLooper()).post(Runnable {
      val messageDetails = mapOf(
        EVENT to stateStr
      )
      eventSink?.success(messageDetails)
    })
  }

  /**
   * Null description or code are sent as null entries in the map.
   */
  private fun postError(description: String?, code: Int?) {
    Handler(Looper.getMainLooper()).post(Runnable {
      val messageDetails = mapOf(
        EVENT to "onError", "description" to description, "code" to code
      )
      eventSink?.success(messageDetails)
    })
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding

    channel = MethodChannel(
      flutterPluginBinding.binaryMessenger, METHOD_CHANNEL_NAME
    )
    channel.setMethodCallHandler(this)

    eventChannel = EventChannel(
      flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME
    )
    eventChannel.setStreamHandler(this)

    // The layout must exist before the factory is registered, since the factory holds it before
    // any session is made.
    linearLayout = createPreviewLayout()

    val viewFactory = PreviewViewFactory(linearLayout)
    flutterPluginBinding.platformViewRegistry.registerViewFactory(PREVIEWVIEW_CHANNEL_NAME, viewFactory)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // releaseSession needs linearLayout, which onAttachedToEngine has already set.
    releaseSession()
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
    // Calls that parseCall cannot map end in the Unknown branch and answer notImplemented.
    val action = parseCall(call)

    when (action) {
      is BroadcastAction.Init -> {  // Start video stream preview.
        // A repeated init while a session exists gets width 0 and height 0 and leaves the session
        // unchanged.
        val videoSize = startPreview(action.streamSettings)
        result.success(
          mapOf(
            "width" to videoSize.x.toDouble(), "height" to videoSize.y.toDouble()
          )
        )
      }

      is BroadcastAction.Start -> {  // Start publishing video stream.
        // Without a session, start and stop do nothing but still answer success.
        session?.start(action.rtmpsUrl, action.streamKey)
        result.success(null)
      }

      is BroadcastAction.Stop -> {  // Stop publishing.
        session?.stop()
        result.success(null)
      }

      is BroadcastAction.SwitchToCamera -> {  // Switch to the provided device
        // The device branches answer once the change is queued; the device itself follows
        // asynchronously.
        setCamera(action.identifier)
        result.success(null)
      }

      is BroadcastAction.SwitchToBackCamera -> {  // Switch to the back camera
        switchCamera(true)
        result.success(null)
      }

      is BroadcastAction.SwitchToFrontCamera -> {  // Switch to the front camera
        switchCamera(false)
        result.success(null)
      }

      is BroadcastAction.SwitchToMicrophone -> {  // Switch to the provided microphone
        attachMicrophone(action.identifier)
        result.success(null)
      }

      is BroadcastAction.SetMuted -> {
        toggleMicrophone(action.isMuted)
        result.success(null)
      }

      is BroadcastAction.ClearPreview  -> {
        // Removes the preview and frees the session; the stored descriptors keep their values
        // until the next refresh.
        releaseSession()
        result.success(null)
      }

      is BroadcastAction.GetAvailableCameras -> {
        // Each entry is a map with "id" holding the urn and "name" holding the friendly name.
        val cameras = listDevicesOfType(Device.Descriptor.DeviceType.CAMERA)
        result.success(cameras)
      }

      is BroadcastAction.GetAvailableMicrophones -> {
        val microphones = listDevicesOfType(Device.Descriptor.DeviceType.MICROPHONE)
        result.success(microphones)
      }

      is BroadcastAction.Unknown -> {
        result.notImplemented()
      }
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /** Update the stored camera descriptor and mirror preview for front camera. */
  private fun updateCameraDescriptor(device: Device.Descriptor?) {
    // A null device turns mirroring off, as does any non-front camera.
    cameraDescriptor = device
    if (device?.position == Device.Descriptor.Position.FRONT) {
      previewView?.setMirrored(true)
    } else {
      previewView?.setMirrored(false)
    }
  }

  /**
   * Muting detaches the current microphone and remembers its urn; unmuting waits for device
   * changes to settle, then attaches that urn again. Muting with no microphone, or unmuting with
   * nothing pending, does nothing.
   */
  private fun toggleMicrophone(mute: Boolean) {
    if (mute) {
      microphoneDescriptor?.let {
        pendingDeviceUrn = it.urn
        session?.detachDevice(it)
        scheduleMicrophoneUpdate()
      }
    } else {
      session?.awaitDeviceChanges {
        reattachPendingDevice()
      }
    }
  }

  /**
   * A null urn detaches the current camera and clears its descriptor, which also turns mirroring
   * off.
   */
  private fun setCamera(urn: String?) {
    if (urn != null) {
      attachDeviceByUrn(urn, cameraDescriptor) { device ->
        updateCameraDescriptor(device?.descriptor)
      }
    } else {
      cameraDescriptor?.let {
        session?.detachDevice(it)
        updateCameraDescriptor(null)
      }
    }
  }

  /**
   * Takes the first preset camera for that side; if the preset lists none, nothing changes.
   */
  private fun switchCamera(toBackCamera: Boolean) {
    val ctx = flutterPluginBinding.applicationContext
    val descriptor = if (toBackCamera) {
      Presets.Devices.BACK_CAMERA(ctx)
        .firstOrNull()
    } else {
      Presets.Devices.FRONT_CAMERA(ctx)
        .firstOrNull()
    }
    if (descriptor != null) {
      attachDeviceByUrn(descriptor.urn, cameraDescriptor) { device ->
        updateCameraDescriptor(device?.descriptor)
      }
    }
  }

  /**
   * The urn must be among the available devices, or first throws NoSuchElementException. A stored
   * descriptor is exchanged for the new device; otherwise the device is attached. The callback
   * receives the resulting device, which may be null.
   */
  private fun attachDeviceByUrn(urn: String, descriptor: Device.Descriptor?, callback: (Device?) -> Unit) {
    val listAvailableDevices = BroadcastSession.listAvailableDevices(flutterPluginBinding.applicationContext)
    val device = listAvailableDevices.first { it.urn == urn }
    if (descriptor != null) {
      session?.exchangeDevices(descriptor, device) { newDevice -> callback(newDevice) }
    } else {
      session?.attachDevice(device) { newDevice -> callback(newDevice) }
    }
  }

  private fun attachMicrophone(urn: String) {
    // Clearing the pending urn stops a later unmute from replacing this chosen microphone.
    pendingDeviceUrn = null
    attachDeviceByUrn(urn, microphoneDescriptor) { device ->
      microphoneDescriptor = device?.descriptor
    }
  }

  private fun releaseSession() {
    // Listener is cleared before release so callbacks from the freed session no longer update
    // plugin state.
    linearLayout.removeAllViews()
    previewView = null
    session?.setListener(null)
    session?.release()
    session = null
  }

  /**
   * Takes the first attached camera, or null if none, and resets mirroring to match.
   */
  private fun updateCameraFromAttached() {
    val updatedCameraDescriptor = session?.listAttachedDevices()?.firstOrNull {
      it.descriptor.type == Device.Descriptor.DeviceType.CAMERA
    }?.descriptor
    updateCameraDescriptor(updatedCameraDescriptor)
  }

  private fun refreshDevices() {
    updateCameraFromAttached()
    scheduleMicrophoneUpdate()
  }

  private fun updateMicrophoneFromAttached() {
    microphoneDescriptor = session?.listAttachedDevices()?.firstOrNull {
      it.descriptor.type == Device.Descriptor.DeviceType.MICROPHONE
    }?.descriptor
  }

  /**
   * Reading waits until pending device changes finish, so a just-detached microphone is not read
   * back.
   */
  private fun scheduleMicrophoneUpdate() {
    session?.awaitDeviceChanges {
      updateMicrophoneFromAttached()
    }
  }

  /**
   * attachMicrophone already clears the urn; clearing again covers the case with nothing pending.
   */
  private fun reattachPendingDevice() {
    pendingDeviceUrn?.let {
      attachMicrophone(it)
    }
    pendingDeviceUrn = null
  }

  /**
   * Each setter has its own try, so a rejected value is logged, the preset's value stays, and the
   * remaining settings still apply. For example, maxBitrateKbps 3500 becomes 3,500,000 bits per
   * second.
   */
  private fun buildConfiguration(streamSettings: StreamSettings): BroadcastConfiguration {
    // A null isLandscapeMode counts as portrait. The preset is copied, so the settings below never
    // reach the shared preset or a later init.
    val config = if (streamSettings.isLandscapeMode == true) {
      Presets.Configuration.BASIC_LANDSCAPE
    } else {
      Presets.Configuration.BASIC_PORTRAIT
    }.changing { it }

    streamSettings.targetFramerate?.let {
      @Suppress("TooGenericExceptionCaught")
      try {
        config.video.setTargetFramerate(it)
      } catch (exceptions: Exception) {
        Log.d("ivsbroadcastsdk", "Failed to set targetFramerate: $exceptions")
      }
    }

    streamSettings.maxBitrateKbps?.let {
      try {
        config.video.setMaxBitrate(it * 1000)
      } catch (exceptions: IllegalArgumentException) {
        Log.d("ivsbroadcastsdk", "Failed to set maxBitrate: $exceptions")
      }
    }

    streamSettings.keyframeIntervalSeconds?.let {
      @Suppress("TooGenericExceptionCaught")
      try {
        config.video.setKeyframeInterval(it.toFloat())
      } catch (exceptions: Exception) {
        Log.d("ivsbroadcastsdk", "Failed to set keyframeIntervalSeconds: $exceptions")
      }
    }

    streamSettings.streamSize?.let {
      @Suppress("TooGenericExceptionCaught")
      try {
        config.video.setSize(it)
      } catch (exceptions: Exception) {
        Log.d("ivsbroadcastsdk", "Failed to set streamSize: $exceptions")
      }
    }

    return config
  }

  private fun startPreview(streamSettings: StreamSettings): BroadcastConfiguration.Vec2 {
    if (session != null) {
      return BroadcastConfiguration.Vec2(0f, 0f)
    }
    val config = buildConfiguration(streamSettings)
    // One mixer slot named "camera" is set before the session is created.
    config.mixer.slots = arrayOf(
      BroadcastConfiguration.Mixer.Slot.with {
      it.setName("camera")
      it
    })

    // isBackCamera null counts as front. Once the initial devices settle, refreshDevices fills the
    // camera and microphone descriptors.
    session = BroadcastSession(
      flutterPluginBinding.applicationContext,
      listener,
      config,
      if (streamSettings.isBackCamera == true) {
        Presets.Devices.BACK_CAMERA(flutterPluginBinding.applicationContext)
      } else {
        Presets.Devices.FRONT_CAMERA(flutterPluginBinding.applicationContext)
      }
    ).apply {
      awaitDeviceChanges {
        refreshDevices()
      }
    }

    previewView = session?.previewView
    // The preview fills the shared layout.
    previewView?.apply {
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
      linearLayout.addView(this)
    }

    // The size returned to Dart is the configured video size, either streamSize or the preset's.
    return config.video.size
  }

  private fun listDevicesOfType(deviceType: Device.Descriptor.DeviceType): List<Map<String, String>> {
    return BroadcastSession.listAvailableDevices(flutterPluginBinding.applicationContext)
      .filter { it.type == deviceType }
      .map { descriptor ->
        mapOf(
          DEVICE_ID_KEY to descriptor.urn,
          DEVICE_NAME_KEY to descriptor.friendlyName
        )
      }
  }

  private fun createPreviewLayout(): LinearLayout {
    // Built on the application context, because the plugin binding supplies no activity here.
    return LinearLayout(flutterPluginBinding.applicationContext).apply {
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
    }
  }

  /**
   * EVENT and the DEVICE keys name the entries of maps sent to Dart; the rest are channel and
   * view-type names.
   */
  companion object {
    private const val EVENT = "event"
    private const val METHOD_CHANNEL_NAME = "ivs_broadcast_sdk"
    private const val EVENT_CHANNEL_NAME = "ivs_broadcast_sdk_events"
    private const val PREVIEWVIEW_CHANNEL_NAME = "ivs_broadcast_sdk_preview_view"
    private const val DEVICE_ID_KEY = "id"
    private const val DEVICE_NAME_KEY = "name"
  }
}
