/*
 * Base class for a broadcast session that wraps a native handle and keeps the Java list of devices
 * attached to it. Public calls first check that they run on the creating thread. Work that touches
 * the native side is then queued on one shared single-thread executor, and results are posted back
 * to the main looper. The `devices` list and `customSources` map are guarded by the session's
 * monitor. Screen and system-audio capture go through a bound service:
 * `createSystemCaptureSources` stores its inputs before binding, and `onServiceConnected` reads
 * them to build the devices. `release` runs once and does native teardown on the executor, after
 * work already queued.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses implement `releaseImpl`, which `release` calls on the executor thread with the
 * non-zero handle.
 */
abstract class Session {
    /**
     * Its callback rotates every attached `ImageDevice`; `release` stops it.
     */
    private final OrientationManager orientationManager;
    /**
     * Set by `initDeviceCallbacks`; `release` unregisters it and sets it back to null.
     */
    CameraManager.AvailabilityCallback cameraDeviceCallback;
    /**
     * Only set on API 26 and higher, so it stays null on older systems.
     */
    AudioDeviceCallback audioDeviceCallback;
    /**
     * Null until `initMixer`; `release` calls `mixer.release()` without a null check, so
     * `initMixer` has to run first.
     */
    Mixer mixer;
    SessionListener listener;
    /**
     * Stored by `createSystemCaptureSources` before binding and read in `onServiceConnected`;
     * `onServiceDisconnected` clears it.
     */
    Intent systemCapturePermissionGranted;
    Notification systemCaptureNotification;
    TypedLambda<List<Device>> onSystemCaptureServiceCreated;
    /**
     * Set when the service connects; set back to null by `unbindService` or
     * `onServiceDisconnected`.
     */
    ISystemCaptureService systemCaptureService;
    /**
     * Volatile because it is set on the creating thread but also read and cleared by
     * `unbindService` inside the executor task queued by `release`.
     */
    private volatile boolean isSystemCaptureBound;
    /**
     * Set by `release` on the creating thread; queued executor tasks check it when they run, so
     * work queued before release but not yet run is skipped.
     */
    boolean isReleased;

    // Attached devices; guarded by the session's lock.
    final ArrayList<Device> devices;

    // Custom sources created by this session, keyed by URN, released when detached.
    private final Map<String, Releasable> customSources = new HashMap<>();

    // Thread the Session was created on.
    final long targetThreadId;

    // A single-threaded executor is used to invoke native functions off the user's current
    // thread.
    static long executorThreadId;
    /**
     * Static, so all sessions share one worker thread and their tasks run one at a time in
     * submission order. `exchangeDevices` and `awaitDeviceChanges` rely on that ordering.
     */
    static final ExecutorService executor =
            Executors.newSingleThreadExecutor(
                    runnable -> {
                        Thread thread = new Thread(runnable);
                        // The worker thread is created on the first submit, so `executorThreadId`
                        // is 0 until then. It lets `checkCurrentThread(true)` accept calls from
                        // this thread.
                        executorThreadId = thread.getId();
                        return thread;
                    });

    /**
     * Zero means no native session; `release` zeroes it after `releaseImpl` so the native release
     * cannot run twice.
     */
    long handle = 0L;

    final Context context;

    /**
     * `onError` is the only abstract method; the other callbacks do nothing unless overridden.
     */
    abstract static class SessionListener {
        public void onAudioStats(double rms, double peak) {}

        /**
         * Receives wrong-thread errors from `checkCurrentThread`, attach failures from the
         * executor thread and screen-capture failures from the service connection.
         */
        public abstract void onError(@NonNull BroadcastException exception);

        public void onAnalyticsEvent(@NonNull String eventName, @NonNull String jsonData) {}

        // These are called by the system on the main/UI thread
        public void onDeviceAdded(@NonNull Device.Descriptor descriptor) {}

        public void onDeviceRemoved(@NonNull Device.Descriptor descriptor) {}
    }

    // Invoked on the main thread
    final DevicesChangedCallback devicesChangedCallback =
            new DevicesChangedCallback() {
                // For each added descriptor, a Bluetooth microphone is reported to the `Bluetooth`
                // helper before the listener is told. The listener field is read into a local once
                // per descriptor, so a concurrent `setListener(null)` cannot null it between the
                // check and the call.
                @Override
                public void devicesAdded(Device.Descriptor[] descriptors) {
                    for (Device.Descriptor descriptor : descriptors) {
                        if (descriptor.position == Device.Descriptor.Position.BLUETOOTH
                                && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                            Bluetooth.onNewBluetoothDeviceDiscovered(context, descriptor);
                        }

                        // SessionListener can be null if it has been cleared via setListener(null).
                        SessionListener listener = Session.this.listener;
                        if (listener != null) {
                            listener.onDeviceAdded(descriptor);
                        }
                    }
                }

                // Mirrors `devicesAdded`: Bluetooth microphones are reported as disconnected, then
                // the listener (if any) gets `onDeviceRemoved`.
                @Override
                public void devicesRemoved(Device.Descriptor[] descriptors) {
                    for (Device.Descriptor descriptor : descriptors) {
                        if (descriptor.position == Device.Descriptor.Position.BLUETOOTH
                                && descriptor.type == Device.Descriptor.DeviceType.MICROPHONE) {
                            Bluetooth.onBluetoothDeviceDisconnected(context, descriptor);
                        }

                        // SessionListener can be null if it has been cleared via setListener(null).
                        SessionListener listener = Session.this.listener;
                        if (listener != null) {
                            listener.onDeviceRemoved(descriptor);
                        }
                    }
                }
            };

    /**
     * Both device listeners get a handler on the main looper, so `devicesChangedCallback` runs on
     * the main thread. The audio listener is only registered on API 26 and higher, which matches
     * the guard in `release`.
     */
    void initDeviceCallbacks() {
        Handler uiHandler = new Handler(context.getMainLooper());

        final int apiLevel = android.os.Build.VERSION.SDK_INT;

        cameraDeviceCallback =
                CameraSource.registerDeviceListener(context, uiHandler, devicesChangedCallback);
        if (apiLevel >= android.os.Build.VERSION_CODES.O) {
            audioDeviceCallback =
                    AudioSource.registerDeviceListener(context, uiHandler, devicesChangedCallback);
        }
    }

    /**
     * Records the creating thread as `targetThreadId`; every later thread check compares against
     * it.
     */
    Session(@NonNull Context context, SessionListener listener) {
        this.context = context;
        this.listener = listener;

        devices = new ArrayList<>();

        // Rotation updates are applied to the attached ImageDevices under the session lock.
        orientationManager = new OrientationManager(context, (orientation) -> {
            // Inside a lambda `this` is the Session, so this takes the same monitor as `addDevice`
            // and `removeDevice` and the list cannot change while it is walked.
            synchronized (this) {
                final float angle = orientation.floatValue();
                for (Device device : devices) {
                    if (device instanceof ImageDevice) {
                        setHandsetRotation((ImageDevice) device, angle);
                    }
                }
            }
        });

        targetThreadId = Thread.currentThread().getId();
    }

    /**
     * Applies the angle only to devices that report they rotate on configuration changes. A device
     * that returns false keeps its rotation, for example when the handset turns to 90.
     */
    static void setHandsetRotation(ImageDevice device, float angle) {
        if (device.willRotateOnConfigurationChanges()) {
            device.setRotation(angle);
        }
    }

    /**
     * Null is ignored, because native creation can return null. Each stored device gets the strict
     * thread check installed before it is listed.
     */
    synchronized void addDevice(Device device) {
        if (device != null) {
            device.setCheckThread(this::checkCurrentThread);
            devices.add(device);
        }
    }

    /**
     * Runs on the executor and hands back a list of zero or one device on the main looper. Below
     * API 29 nothing is created and the callback gets an empty list.
     */
    public void createSystemAudioSource(android.media.projection.MediaProjection mediaProjection,
                                        TypedLambda<List<Device>> cb) {
        executor.submit(() -> {
            MediaProjection projection = new MediaProjection(mediaProjection);
            final ArrayList<Device> list = new ArrayList<Device>(1);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Device device = createSystemAudioSource(getHandle(), context, projection);
                list.add(device);
                addDevice(device);
            }
            // The projection wrapper is released once the device is created, on both the created
            // and skipped paths.
            projection.release();

            new Handler(context.getMainLooper()).post(() -> {
                if (cb != null) {
                    cb.op(list);
                }
            });
        });
    }

    /**
     * Creates a high-importance notification channel and returns an ongoing builder whose tap
     * opens `notificationIntent`. `NotificationChannel` and this `Notification.Builder`
     * constructor exist only from API 26, so callers must be on 26 or higher.
     */
    public Notification.Builder createServiceNotificationBuilder(String channelId, String channelTitle, Intent notificationIntent) {
        checkCurrentThread();
        final NotificationChannel channel = new NotificationChannel(channelId, channelTitle,
                NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
        // Request code 0 and `FLAG_IMMUTABLE` make a pending intent that the receiver cannot
        // change.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channelId)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

    }

    /**
     * Checks the arguments, stores the permission, notification and callback in fields, then binds
     * the service. The devices arrive later through `onServiceConnected`, which reads those
     * fields, so they must be set before `bindService`.
     */
    public void createSystemCaptureSources(Intent permission, Class<?> serviceClass, Notification notification,
                                           TypedLambda<List<Device>> cb) {
        checkCurrentThread();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "Notification required for Android 26 and higher", false);
        }

        // Also passes when `serviceClass` is `SystemCaptureService` itself.
        if (!SystemCaptureService.class.isAssignableFrom(serviceClass)) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "serviceClass must extend from SystemCaptureService", false);
        }

        systemCapturePermissionGranted = permission;
        systemCaptureNotification = notification;
        onSystemCaptureServiceCreated = cb;

        Intent i = new Intent(context, serviceClass);
        // `BIND_AUTO_CREATE` starts the service if it is not running. The bound flag is set after
        // this call whatever `bindService` returns.
        context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        isSystemCaptureBound = true;
    }

    /**
     * Only unbinds; devices created by the service stay in `devices` until detached or released.
     */
    public void stopSystemCapture() {
        unbindService();
    }

    /**
     * The bound check makes this safe to call twice, and unbinding happens only while a binding
     * is registered.
     */
    void unbindService() {
        if (isSystemCaptureBound) {
            isSystemCaptureBound = false;
            context.unbindService(serviceConnection);
            systemCaptureService = null;
        }
    }

    /**
     * Android delivers these callbacks on the main thread.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's binder to implement `ISystemCaptureService`.
            systemCaptureService = (ISystemCaptureService) service;
            // `prepare` runs before `getContext`, and the projection is built from the service's
            // context together with the stored permission intent.
            systemCaptureService.prepare(Session.this, systemCaptureNotification);
            final Context sysCaptCxt = systemCaptureService.getContext();

            final MediaProjection projection = new MediaProjection(systemCapturePermissionGranted,
                    sysCaptCxt);

            final ArrayList<Device> list = new ArrayList<Device>(1);
            // A null screen device is reported to the listener, or thrown if there is none; with a
            // listener, work goes on and system audio may still be created.
            final Device screenDevice = createScreenCaptureSource(getHandle(), context, projection);
            if (screenDevice != null) {
                list.add(screenDevice);
            } else {
                final BroadcastException exception = new BroadcastException("BroadcastSession",
                        ErrorType.ERROR, 0,
                        "Failed to create screen capture source", false);
                SessionListener l = listener;
                if (l != null) {
                    l.onError(exception);
                } else {
                    throw exception;
                }
            }

            // System audio capture is only created on API 29 and higher.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                final Device systemDevice = createSystemAudioSource(getHandle(), context, projection);
                list.add(systemDevice);
            }

            // Each device goes through `addDevice`, so each gets the thread check, and null
            // entries are skipped.
            for (Device dev : list) {
                addDevice(dev);
            }

            // Released only after both sources have been created from it.
            projection.release();

            // The callback is called directly, not posted, since this method already runs on the
            // main thread.
            TypedLambda<List<Device>> l = onSystemCaptureServiceCreated;
            if (l != null) {
                l.op(list);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service dies unexpectedly. The fields are cleared; the binding stays
            // registered until unbindService.
            systemCaptureService = null;
            systemCapturePermissionGranted = null;
            systemCaptureNotification = null;
        }
    };

    /**
     * Runs once; later calls return at the flag. Listeners and the mixer are released on the
     * calling thread, then native teardown is queued behind any executor work already submitted.
     */
    public void release() {
        checkCurrentThread();

        if (isReleased) {
            return;
        }
        isReleased = true;

        orientationManager.release();
    
        CameraManager.AvailabilityCallback cam = cameraDeviceCallback;
        if (cam != null) {
            CameraSource.unregisterDeviceListener(context, cam);
            cameraDeviceCallback = null;
        }

        AudioDeviceCallback aud = audioDeviceCallback;
        // The API check mirrors `initDeviceCallbacks`, which only registers the audio listener on
        // API 26 and higher.
        if (aud != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioSource.unregisterDeviceListener(context, aud);
            audioDeviceCallback = null;
        }

        mixer.release();
        // Order matters here: each device is detached with the still-valid handle before
        // `releaseImpl` frees the native session and the handle is zeroed.
        executor.submit(() -> {
            final Iterator<Device> it = devices.iterator();
            while (it.hasNext()) {
                Device d = it.next();
                detachDeviceImpl(getHandle(), d);
                it.remove();
            }

            if (handle != 0L) {
                releaseImpl(handle);
                handle = 0L;
            }

            // `setListener` uses the exempt check, so this call from the executor thread passes.
            unbindService();
            setListener(null);
        });
    }
    
    synchronized void removeDevice(Device device) {
        devices.remove(device);
    }

    /**
     * Allowed from the creating thread or the executor thread, so `release` can clear it from its
     * queued task.
     */
    void setListener(SessionListener listener) {
        checkCurrentThread(true);
        this.listener = listener;
    }

    long getHandle() {
        return handle;
    }

    /**
     * Passes the handle's value at call time, so this must run after the handle is set. The mixer
     * gets the strict thread check.
     */
    void initMixer() {
        mixer = new Mixer(handle, this::checkCurrentThread);
    }

    /**
     * Checks that the calling thread matches the thread on which the `Session` was created. With
     * `exempt` set, calls from the session executor thread are allowed as well. On mismatch a
     * wrong-thread `BroadcastException` is passed to the listener, or thrown if there is no
     * listener.
     */
    synchronized void checkCurrentThread(boolean exempt) {
        final long currentThreadId = Thread.currentThread().getId();
        // Example: created on thread 2 with executor thread 15. A call from 15 passes only when
        // `exempt` is true; a call from 7 always fails.
        if (currentThreadId != targetThreadId && !(exempt && currentThreadId == executorThreadId)) {
            final BroadcastException exception =
                    new BroadcastException(
                            "BroadcastSession",
                            ErrorType.ERROR_WRONG_THREAD,
                            0,
                            "Broadcast API called from a thread other than the one it was created on",
                            true);
            SessionListener l = listener;
            if (l != null) {
                l.onError(exception);
            } else {
                throw exception;
            }
        }
    }

    /**
     * Strict form: the executor thread is not exempt.
     */
    synchronized void checkCurrentThread() {
        checkCurrentThread(false);
    }

    /** @brief Releases native resources for this session. */
    abstract void releaseImpl(long handle);

    /** @brief Gets the session's ID. */
    private native String getSessionId(long handle);
    
    /** @brief Native implementation of attaching devices */
    private native void attachDeviceImpl(long proxyHandle, Device descriptor, Context context, boolean bindToMixer);

    /** @brief Native implementation of detaching devices */
    private native void detachDeviceImpl(long proxyHandle, Device descriptor);

    /** @brief Native implementation of attaching devices */
    private native Device attachDeviceDescriptorImpl(long proxyHandle, Device.Descriptor descriptor, Context context, boolean bindToMixer);

    /** @brief Native implementation of preview */
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long proxyHandle, Context context, int aspectMode);

    /**
     * Takes the preview size already capped by the public overload and the aspect mode's integer
     * value.
     */
    private native ImagePreviewView getPreviewTextureView(long proxyHandle, Context context, int previewWidth, int previewHeight, int aspectMode);

    /** @brief Set log level */
    private native void setLogLevel(long handle, String levelStr);

    /** @brief Create an audio input source broadcast device */
    private native Device createAudioInputSource(long proxyHandle);

    /** @brief Create image input source broadcast device */
    private native Device createImageInputSource(long proxyHandle, Context context);

    /** @brief Create device for screen capture. */
    private native Device createScreenCaptureSource(long proxyHandle, Context context,
            MediaProjection mediaProjection);

    /** @brief Create device for system-wide audio capture. */
    private native AudioDevice createSystemAudioSource(long proxyHandle, Context context,
            MediaProjection mediaProjection);

    /**
     * Static and takes no session, so it makes no thread check.
     */
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.listAvailableDevices(context);
    }

    /**
     * Uses FIT aspect mode.
     */
    public ImagePreviewView getPreviewTextureView() {
        checkCurrentThread(true);
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Each side is the display size capped at 2048. For example, a 1440 x 3200 display gives a
     * 1440 x 2048 preview. A null native result becomes a `BroadcastException`.
     */
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The preview size is capped at 2048 pixels per side
        int previewWidth = Math.min(metrics.widthPixels, 2048);
        int previewHeight = Math.min(metrics.heightPixels, 2048);
        ImagePreviewView view = getPreviewTextureView(handle, context, previewWidth, previewHeight, aspectMode.value);
        if (view == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    public ImagePreviewView getPreviewView() {
        checkCurrentThread(true);
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Same result as `getPreviewTextureView` with the given aspect mode.
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        return getPreviewTextureView(aspectMode);
    }

    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        checkCurrentThread(true);
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * Unlike the texture view, the surface view is requested without a size.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        ImagePreviewSurfaceView view = getPreviewSurfaceView(handle, context, aspectMode.value);
        if (view == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return view;
    }

    @NonNull
    public String getSessionId() {
        checkCurrentThread();
        return getSessionId(getHandle());
    }

    protected native boolean isReady(long proxyHandle);

    /**
     * Strict thread check, then asks the native side whether the session can accept devices.
     */
    public boolean isReady() {
        checkCurrentThread();
        return isReady(getHandle());
    }

    /**
     * Validation and the ready check run on the calling thread and throw there. The native attach
     * runs later on the executor, binds to the mixer and lists the device.
     */
    public void attachDevice(@NonNull Device descriptor) {
        checkCurrentThread();
        if (!descriptor.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Device is not in a valid state", false);
        }
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        executor.submit(() -> {
            if (isReleased) {
                return;
            }

            attachDeviceImpl(handle, descriptor, context, true);
            addDevice(descriptor);

            if (descriptor instanceof ImageDevice) {
                // New image devices get the last known handset orientation, because the
                // orientation callback only reaches devices already in the list.
                setHandsetRotation((ImageDevice) descriptor, (float) orientationManager.lastNotifiedOrientation);
            }
        });
    }

    /**
     * Attaches a Device based on descriptor into the session mixer.
     *
     * @param deviceDescriptor  Contains the descriptor of requested device
     */
    public void attachDevice(@NonNull Device.Descriptor deviceDescriptor) {
        attachDevice(deviceDescriptor, null);
    }

    /**
     * Attaches a Device based on descriptor into the session mixer.
     *
     * @param deviceDescriptor  Contains the descriptor of requested device
     * @param cb                Callback that returns the Device on the UI/main thread
     */
    public void attachDevice(@NonNull Device.Descriptor deviceDescriptor, TypedLambda<Device> cb) {
        attachDevice(deviceDescriptor, true, cb);
    }

    /**
     * Attaches a Device based on descriptor into the session.
     *
     * @param deviceDescriptor  Contains the descriptor of requested device
     * @param bindToMixer       If true the device is bound to the session mixer, or false
     *                          otherwise.
     * @param cb                Callback that returns the Device on the UI/main thread
     */
    public void attachDevice(@NonNull Device.Descriptor deviceDescriptor,
            boolean bindToMixer, TypedLambda<Device> cb) {
        // Errors found here are thrown to the caller; errors in the queued task go to the listener
        // instead.
        checkCurrentThread();

        if (!deviceDescriptor.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "DeviceDescriptor is not in a valid state", false);
        }
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        executor.submit(() -> {
            if (isReleased) {
                return;
            }

            // A null result means the native attach failed; nothing is added and the callback is
            // not called.
            Device device = attachDeviceDescriptorImpl(getHandle(), deviceDescriptor, context, bindToMixer);
            if (device != null) {
                addDevice(device);
                // A Bluetooth microphone is reported as activated once it is attached.
                if (deviceDescriptor.type == Device.Descriptor.DeviceType.MICROPHONE
                        && deviceDescriptor.position == Device.Descriptor.Position.BLUETOOTH) {
                    Bluetooth.onBluetoothDeviceActivated(context, device);
                }

                if (device instanceof ImageDevice) {
                    setHandsetRotation((ImageDevice) device, (float) orientationManager.lastNotifiedOrientation);
                }

                if (cb != null) {
                    // `cb` runs on the main looper, not on the executor.
                    new Handler(context.getMainLooper()).post(() -> cb.op(device));
                }
            } else {
                // The failure is logged and sent to the listener when one is set; the caller's
                // callback never fires.
                final String error = "Failed to attach device " + deviceDescriptor.deviceId;
                Logging.e(error);

                final SessionListener listener = this.listener;
                if (listener != null) {
                    listener.onError(new BroadcastException("BroadcastSession", ErrorType.ERROR, 0,
                            error, false));
                }
            }
        });
    }

    /**
     * Waits on any pending changes (asynchronous calls) that need to be applied.
     *
     * @param cb Runnable posted to the UI/main thread once the pending changes are applied
     */
    public void awaitDeviceChanges(final Runnable cb) {
        // The single executor runs tasks in order, so `cb` is posted only after every task
        // submitted earlier has run. If the session is released first, `cb` is never posted.
        checkCurrentThread();

        executor.submit(() -> {
            if (isReleased) {
                return;
            }

            new Handler(context.getMainLooper()).post(cb);
        });
    }

    /**
     * Detaches by the device's descriptor, so the device matched is the first listed with the same
     * id and type.
     */
    public void detachDevice(@NonNull Device device) {
        checkCurrentThread();
        detachDevice(device.getDescriptor());
    }

    /**
     * Matching happens on the executor under the monitor, so it sees attaches queued earlier. Only
     * the first device with equal `deviceId` and `type` is detached; `break` right after `remove`
     * keeps the loop from using its iterator once the list has changed.
     */
    public void detachDevice(@NonNull Device.Descriptor deviceDescriptor) {
        checkCurrentThread();

        executor.submit(() -> {
            if (isReleased) {
                return;
            }

            synchronized (this) {
                for (Device device : devices) {
                    Device.Descriptor deviceDescriptorRef = device.getDescriptor();
                    if (deviceDescriptor.deviceId.equals(deviceDescriptorRef.deviceId) &&
                            deviceDescriptor.type == deviceDescriptorRef.type) {
                        if (device instanceof ScreenSource) {
                            // Invalidate screen sources before detaching them
                            device.invalidate();
                        }
                        detachDeviceImpl(getHandle(), device);

                        // Remove device from list
                        devices.remove(device);

                        // Custom sources are released when they are detached
                        if (customSources.containsKey(device.getDescriptor().urn)) {
                            customSources.get(device.getDescriptor().urn).release();
                        }

                        break;
                    }
                }
            }
        });
    }

    /**
     * Checks run on the calling thread: types must match, the session must be ready, and the old
     * device must be listed by URN. The old device's mixer binding is read before the detach is
     * queued. The new device is attached unbound and then given that binding in its main-thread
     * callback; if the old device had none, it stays unbound.
     */
    public void exchangeDevices(Device oldDevice, Device.Descriptor newDeviceDescriptor, TypedLambda<Device> cb) {
        checkCurrentThread();

        if (oldDevice.getDescriptor().type != newDeviceDescriptor.type) {
            throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "Device types must match", false);
        }

        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        // make sure the oldDevice is in attached list
        boolean isDeviceAttached = false;
        // The copy only shows tasks already run on the executor, so a device whose attach is still
        // queued is not found.
        List<Device> attachedDevices = listAttachedDevices();
        for (Device attachedDevice : attachedDevices) {
            if (attachedDevice.getDescriptor().urn.equals(oldDevice.getDescriptor().urn)) {
                isDeviceAttached = true;
                break;
            }
        }

        if (!isDeviceAttached) {
            throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0,
                    "Device not attached", false);
        }

        // capture existing binding of old device
        String mixerBinding = getMixer().getDeviceBinding(oldDevice);

        detachDevice(oldDevice);
        // Queued after the detach, so the single executor runs the detach first.
        attachDevice(newDeviceDescriptor, false, (newDevice) -> {
            if (mixerBinding != null) {
                getMixer().bind(newDevice, mixerBinding);
            }

            if (cb != null) {
                cb.op(newDevice);
            }
        });
    }

    /**
     * Finds the first attached device whose URN matches the old descriptor and delegates; with no
     * match it throws.
     */
    public void exchangeDevices(Device.Descriptor oldDeviceDescriptor,
            Device.Descriptor newDeviceDescriptor, TypedLambda<Device> cb) {
        checkCurrentThread();

        List<Device> attachedDevices = listAttachedDevices();
        for (Device device : attachedDevices) {
            if (device.getDescriptor().urn.equals(oldDeviceDescriptor.urn)) {
                exchangeDevices(device, newDeviceDescriptor, cb);
                return;
            }
        }

        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached",
                false);
    }

    /**
     * @brief Creates an AudioInputSource device and obtains ownership of it
     *
     * @return A ready-to-use audio source object
     */
    public AudioDevice createAudioInputSource(int channels,
            BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format) {
        // Created on the calling thread, not on the executor. A null result is reported as not
        // ready, and the device is recorded in `customSources` so `detachDevice` releases it.
        checkCurrentThread();

        CustomAudioSource device = (CustomAudioSource) createAudioInputSource(handle);
        if (device == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }
        synchronized (this) {
            customSources.put(device.getDescriptor().urn, device);
        }
        // Configured before it is added to `devices`.
        device.configure(channels, sampleRate, format);
        addDevice(device);

        return device;
    }

    /**
     * @brief Create image input source persistent device
     *
     * @return A customized default ImageDevice object
     */
    public SurfaceSource createImageInputSource() {
        // Same flow as the audio source, but the ready check runs first and a null result is
        // reported as a creation failure.
        checkCurrentThread();
        if (!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        CustomImageSource device = (CustomImageSource) createImageInputSource(handle, context);
        if (device == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0,
                    "Failed to create image input source", false);
        }
        synchronized (this) {
            customSources.put(device.getDescriptor().urn, device);
        }
        addDevice(device);

        return device;
    }

    /**
     * @brief Sets the log level of the SDK.
     *
     * @param logLevel The desired log level.
     */
    public void setLogLevel(BroadcastConfiguration.LogLevel logLevel) {
        // No thread check. Both the Java logger and the native session are updated; the native
        // side gets the enum's `toString` in lowercase.
        Logging.setLogLevel(logLevel.systemLogLevel());
        setLogLevel(handle, logLevel.toString().toLowerCase());
    }

    /**
     * Obtains the mixer of this {@link Session}
     */
    public Mixer getMixer() {
        // Exempt check, so `exchangeDevices` callbacks and executor work can reach the mixer.
        checkCurrentThread(true);
        return mixer;
    }

    /**
     * Retrieves a copy of the list of devices that have been attached to the session (either
     * by {@link #attachDevice(Device.Descriptor)} or by {@link #attachDevice(Device.Descriptor,
     * TypedLambda)}).
     */
    public synchronized List<Device> listAttachedDevices() {
        // Copies under the monitor, so callers can walk the result without holding the lock.
        checkCurrentThread(true);

        return new ArrayList<>(devices);
    }
}
