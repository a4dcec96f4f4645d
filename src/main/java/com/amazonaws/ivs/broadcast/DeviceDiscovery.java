/*
 * Tracks the platform's cameras and audio devices and tells registered listeners which ones
 * appeared or vanished. Platform camera and audio callbacks only post a diff pass to the main
 * looper; that pass lists devices through the native layer and compares URNs with the previous
 * snapshot in currentDeviceList. Each listing also rebuilds imageDevices, which orientation
 * changes walk under imageDevicesLock to rotate opted-in image devices. The native handle gates
 * listing and source creation: once release zeroes it, listing returns empty and creation returns
 * null.
 */
package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDiscovery implements Releasable {
    static {
        Platform.loadBroadcastLibrary();
    }

    public interface OnDevicesChangedListener {
        void onDevicesAdded(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> addedDevices);

        void onDevicesRemoved(@NonNull DeviceDiscovery deviceDiscovery, @NonNull Collection<Device> removedDevices);
    }

    private final OrientationManager orientationManager;

    private final Context context;

    /**
     * Native instance pointer: zero before instantiate and after release, and the listing and
     * creation methods check it.
     */
    private long handle = 0;
    /**
     * Replaced wholesale by each listLocalDevices call; read and written only under
     * imageDevicesLock, because onHandsetRotationChanged iterates it while a listing may swap it.
     */
    private List<ImageDevice> imageDevices;
    private final Object imageDevicesLock = new Object();

    /**
     * Dispatch from detectDeviceChanges runs on the main looper through devicesChangedHandler.
     */
    private final ArrayList<OnDevicesChangedListener> listenerList;
    /**
     * Snapshot of the last listing, diffed by URN against the next one.
     */
    private final ArrayList<Device> currentDeviceList;
    private final Handler devicesChangedHandler;

    AudioDeviceCallback audioDeviceCallback;
    CameraManager.AvailabilityCallback cameraDeviceCallback;

    public DeviceDiscovery(Context context) {
        this.context = context;
        // Main-looper handler, so diffing and listener calls run on the main thread.
        this.devicesChangedHandler = new Handler(Looper.getMainLooper());
        this.listenerList = new ArrayList<>();
        this.currentDeviceList = new ArrayList<>();
        synchronized (imageDevicesLock) {
            this.imageDevices = new ArrayList<>();
        }

        // Both callbacks ignore the descriptors they receive and only schedule a full re-list and
        // diff.
        DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
            @Override
            public void devicesAdded(Device.Descriptor[] devices) {
                postDetectDeviceChanges();
            }

            @Override
            public void devicesRemoved(Device.Descriptor[] devices) {
                postDetectDeviceChanges();
            }
        };

        // The audio device listener is registered only from API 26 (O), matching the guard used
        // when unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioDeviceCallback = AudioSource.registerDeviceListener(context, this.devicesChangedHandler, devicesChangedCallback);
        }

        cameraDeviceCallback = CameraSource.registerDeviceListener(context, this.devicesChangedHandler, devicesChangedCallback);

        StageAudioManagerRegistrationBridge.registerStageObject(context, this);

        // The handle must be set before listLocalDevices below, which otherwise logs and returns
        // an empty list, leaving no initial snapshot.
        this.handle = instantiate(context);

        this.orientationManager = new OrientationManager(context, this::onHandsetRotationChanged);

        // Seeds the snapshot without notifying anyone; no listener can be registered yet.
        currentDeviceList.addAll(listLocalDevices());
    }

    private void callDevicesAddedListenerList(Collection<Device> devices) {
        for (OnDevicesChangedListener listener : listenerList) {
            listener.onDevicesAdded(this, devices);
        }
    }

    private void callDevicesRemovedListenerList(Collection<Device> devices) {
        for (OnDevicesChangedListener listener : listenerList) {
            listener.onDevicesRemoved(this, devices);
        }
    }

    private void detectDeviceChanges() {
        // Aliases the live list, which is cleared only after both diffs and all listener calls
        // finish.
        ArrayList<Device> previous = currentDeviceList;

        // Keyed by URN, so two devices sharing a URN collapse to one entry for the membership
        // checks.
        Map<String, Device> previousMap = new HashMap<>();
        for (Device device : previous) {
            previousMap.put(device.getDescriptor().urn, device);
        }

        List<Device> newDevices = listLocalDevices();

        Map<String, Device> newMap = new HashMap<>();
        for (Device device : newDevices) {
            newMap.put(device.getDescriptor().urn, device);
        }

        // Example: previous A,B and new B,C give added [C] and removed [A]; unchanged B is
        // reported in neither.
        List<Device> actuallyAdded = new ArrayList<>();
        for (Device device : newDevices) {
            if (previousMap.get(device.getDescriptor().urn) == null) {
                actuallyAdded.add(device);
            }
        }

        List<Device> actuallyRemoved = new ArrayList<>();
        for (Device device : previous) {
            if (newMap.get(device.getDescriptor().urn) == null) {
                actuallyRemoved.add(device);
            }
        }

        // Listeners hear additions before removals and receive read-only lists; an empty list
        // produces no call.
        if (!actuallyAdded.isEmpty()) {
            callDevicesAddedListenerList(Collections.unmodifiableList(actuallyAdded));
        }
        if (!actuallyRemoved.isEmpty()) {
            callDevicesRemovedListenerList(Collections.unmodifiableList(actuallyRemoved));
        }

        // Replaced after listeners run, so a listener calling listLocalDevices sees fresh devices
        // while currentDeviceList still holds the old snapshot.
        currentDeviceList.clear();
        currentDeviceList.addAll(newDevices);
    }

    private void onHandsetRotationChanged(Double rotation) {
        // Holds the lock so listLocalDevices cannot swap the list mid-iteration.
        synchronized (imageDevicesLock) {
            for (ImageDevice imageDevice : imageDevices) {
                setHandsetRotation(imageDevice, rotation.floatValue());
            }
        }
    }

    /**
     * One shared Runnable instance lets removeCallbacks find and drop a pending pass.
     */
    private final Runnable devicesChangedRunnable = this::detectDeviceChanges;
    private void postDetectDeviceChanges() {
        // Coalesces bursts: several device callbacks before the looper runs yield a single diff
        // pass.
        devicesChangedHandler.removeCallbacks(devicesChangedRunnable);
        devicesChangedHandler.post(devicesChangedRunnable);
    }

    static void setHandsetRotation(ImageDevice d, float rotation) {
        // Only devices that opted into rotation on configuration changes follow the handset.
        if (d.willRotateOnConfigurationChanges()) {
            d.setRotation(rotation);
        }
    }

    private native long instantiate(Context context);

    /**
     * Gets a list of local platform devices.
     *
     * @return A list of all available devices; this includes all physical devices that can be used
     *         as input sources for an active IVS broadcast session.
     */
    @NonNull
    public List<Device> listLocalDevices() {
        if (handle == 0) {
            Logging.e("listLocalDevices called after DeviceDiscovery has been released");
            return new ArrayList<>();
        }

        PackageManager packageManager = context.getPackageManager();
        // Permissions are checked on every call, so a permission granted later shows up in the
        // next listing.
        boolean permissionCamera =  PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(Manifest.permission.CAMERA, context.getPackageName());
        boolean permissionMicrophone = PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName());

        Device[] localDevices = listLocalDevicesImpl(context, permissionCamera, permissionMicrophone);

        synchronized (imageDevicesLock) {
            // A fresh list replaces the old one, so devices that are no longer listed stop
            // receiving rotations.
            imageDevices = new ArrayList<>(localDevices.length);
            for (Device device : localDevices) {
                if (device instanceof ImageDevice) {
                    imageDevices.add((ImageDevice) device);
                }
            }
        }

        // Read-only view over the native array; callers cannot change it.
        List<Device> list = Arrays.asList(localDevices);
        return Collections.unmodifiableList(list);
    }

    /**
     * Create an audio input source.
     * @return Device representing the audio source.
     */
    @Nullable
    public CustomAudioSource createAudioInputSource(int channels,
                                                    BroadcastConfiguration.AudioSampleRate sampleRate,
                                                    AudioDevice.Format format) {
        if (handle == 0) {
            Logging.e("createAudioInputSource called after DeviceDiscovery has been released");
            return null;
        }

        // Native creation returns a generic Device that is cast here. A null result throws
        // ERROR_INVALID_STATE instead of returning null; this method returns null only after
        // release.
        CustomAudioSource source = (CustomAudioSource) createAudioInputSource();
        if (source == null) {
            throw new BroadcastException("Device", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        source.configure(channels, sampleRate, format);
        return source;
    }

    /**
     * Create an image input source.
     * @param size Size of the image input. This sets the resolution of the source that should be used.
     * @return Device representing the image source.
     */
    @Nullable
    public CustomImageSource createImageInputSource(BroadcastConfiguration.Vec2 size) {
        if (handle == 0) {
            Logging.e("createImageInputSource called after DeviceDiscovery has been released");
            return null;
        }

        // Width and height come from the requested size as floats; a null result throws ERROR, and
        // null is returned only after release.
        CustomImageSource source = (CustomImageSource) createImageInputSource(context, size.x, size.y);
        if (source == null) {
            throw new BroadcastException("Device", ErrorType.ERROR, 0, "Failed to create image input source.", false);
        }
        return source;
    }

    private static native Device[] listLocalDevicesImpl(Context context, boolean permissionCamera, boolean permissionMicrophone);

    /**
     * Register a listener that will be notified whenever a device is added or removed.
     * @param listener the listener.
     */
    public void addOnDevicesChangedListener(@NonNull OnDevicesChangedListener listener) {
        // Ignores duplicates by equals, so a listener registered twice is called once per change.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Unregister a listener.
     * @param listener the listener.
     */
    public void removeOnDevicesChangedListener(@NonNull OnDevicesChangedListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Release the resources allocated to DeviceDiscovery.
     * Once released, this object cannot be reused.
     */
    @Override
    synchronized public void release() {
        // A zero handle means already released, so release is idempotent, including the
        // finalizer's call.
        if (handle == 0) {
            return;
        }

        // Stops rotation callbacks and drops listeners first, so no notification reaches a
        // half-released object.
        orientationManager.release();
        listenerList.clear();

        // Drops any queued diff pass so detectDeviceChanges cannot run after the handle is zeroed.
        devicesChangedHandler.removeCallbacksAndMessages(null);

        if (cameraDeviceCallback != null) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }
        // The SDK check mirrors the registration guard; on older versions the callback field stays
        // null.
        if (audioDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }

        StageAudioManagerRegistrationBridge.deregisterStageObject(context, this);

        // Native release comes last, after every platform callback that could reach this object is
        // removed.
        releaseImpl(handle);
        handle = 0;
    }

    @Nullable
    private static native Device createAudioInputSource();

    @Nullable
    private static native Device createImageInputSource(Context context, float width, float height);

    private native void releaseImpl(long handle);

    @Override
    protected void finalize() throws Throwable {
        try {
            // Logs only when the caller forgot to release; otherwise release returns at once.
            if (handle != 0) {
                Logging.e("DeviceDiscovery not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }
}
