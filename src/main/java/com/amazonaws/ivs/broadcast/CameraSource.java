/*
 * Drives one camera2 camera as a video source whose frames go into a native input surface. open()
 * asks CameraManager to open the camera with callbacks on mediaHandler; onOpened stores the device
 * and calls setupSession, which builds a preview request, creates the input surface sized by
 * findCaptureSize and starts a capture session; onConfigured then stores the session and starts a
 * repeating request with a chosen FPS range. invalidate() goes through safelyCloseDevice, which
 * sets stopping, closes the device and destroys the input surface on the media thread. State
 * shared with the callbacks is guarded by this object's monitor. Static helpers turn camera ids
 * into Device.Descriptors and report cameras being added or removed.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * An input Source for the broadcaster which captures its input via a camera device.
 * <br/><br/>
 * This class should not be instantiated directly.
 * <br/><br/>
 */
public class CameraSource extends SurfaceSource {

    /**
     * Supplies the camera id for openCamera and the characteristics used for capture sizes and FPS
     * ranges.
     */
    private final Device.Descriptor deviceDescriptor;

    /**
     * setupSession passes this to createCaptureSession. onConfigured keeps the session under the
     * lock so that setStageCaptureParameters can later restart capture with a new frame rate.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            synchronized (CameraSource.this) {
                captureSession = session;
                updateFpsAndRestartCapturingLocked();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // captureSession stays null here, so no repeating request is started and
            // setStageCaptureParameters skips its restart.
            Logging.e("Camera Configuration failed");
        }
    };
    /**
     * Thread for camera device callbacks, repeating-request results and deferred input surface
     * destruction.
     */
    private final Handler mediaHandler;
    /**
     * CLOSED becomes OPENING in open(), then OPEN in setupSession. It returns to CLOSED in
     * safelyCloseDevice, or in onOpened when a close arrived during opening.
     */
    private enum State {
        CLOSED,
        OPENING,
        OPEN
    }

    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureBuilder;
    private State state = State.CLOSED;
    /**
     * Set by safelyCloseDevice and cleared by open(). onOpened and setupSession read it to drop a
     * camera that finishes opening after a close.
     */
    private boolean stopping = false;
    /**
     * Defaults of 30 fps and 1920x1080; setStageCaptureParameters lowers them to a 10 fps,
     * 1280x720 base and then raises them.
     */
    private int captureFrameRate = 30;
    private int captureWidth = 1920;
    private int captureHeight = 1080;
    /**
     * Chooses the preferLargerSize branch of findCaptureSize when the input surface is created.
     */
    private boolean captureIsForStages = false;

    CameraSource(Device.Descriptor deviceDescriptor,
                 Context context,
                 @SuppressWarnings("SameParameterValue") Handler mediaHandler,
                 @SuppressWarnings("SameParameterValue") String deviceGroupId,
                 long mixerHandle) {
        super(context, null, null, mediaHandler, deviceGroupId, mixerHandle);
        this.deviceDescriptor = deviceDescriptor;
        this.mediaHandler = mediaHandler;
        shouldRotateOnConfigurationChanges = true;
    }

    private native void destroyInputSurface(long appHandle);

    /**
     * Sets the capture parameters for using this CameraSource in a stage.
     * The frame rate and resolution become the largest of the stage defaults and the given values.
     * If the camera is already capturing, the frame rate is applied right away.
     *
     * @param composited the framerate of the composited stage stream.
     * @param compositedLandscapeResolution the dimensions for the composited stage stream; may be null.
     * @param thumbnail the framerate of the thumbnail stream.
     * @param thumbnailLandscapeResolution the dimensions for the thumbnail stage stream; may be null.
     */
    void setStageCaptureParameters(int composited,
                                   BroadcastConfiguration.Vec2 compositedLandscapeResolution,
                                   int thumbnail,
                                   BroadcastConfiguration.Vec2 thumbnailLandscapeResolution) {
        // Lower the default frame rate to 10 for stage use case.
        this.captureFrameRate = 10;
        // Set default stage resolution
        this.captureWidth = 1280;
        this.captureHeight = 720;
        this.captureIsForStages = true;
        // Each call can only raise the values. Example: composited 15 fps at 1920x1080 and
        // thumbnail 15 fps at 320x180 give 15 fps at 1920x1080, because 320x180 does not exceed
        // 1920x1080.
        applyStageCaptureParameters(composited, compositedLandscapeResolution);
        applyStageCaptureParameters(thumbnail, thumbnailLandscapeResolution);
        // Only the frame rate reaches a running capture. ensureInputSurface reuses an existing
        // surface, so a new resolution applies only once a surface is created again.
        synchronized (this) {
            if (this.state == State.OPEN && this.captureSession != null) {
                updateFpsAndRestartCapturingLocked();
            }
        }
    }

    // Applies capture parameters if they're a new maximum
    private void applyStageCaptureParameters(int frameRate, BroadcastConfiguration.Vec2 resolution) {
        // Keeps the higher of the current and requested frame rate.
        if (this.captureFrameRate < frameRate) {
            this.captureFrameRate = frameRate;
        }
        if (resolution != null) {
            // The longer side counts as width and the shorter as height, so a portrait 720x1280 is
            // treated as 1280x720.
            int maxWidth = Math.max((int)resolution.x, (int)resolution.y);
            int minHeight = Math.min((int)resolution.x, (int)resolution.y);
            // Both dimensions must be strictly larger. 1920x1080 replaces 1280x720, but 1280x1080
            // does not, because its width is not larger.
            if (this.captureWidth < maxWidth && this.captureHeight < minHeight) {
                this.captureWidth = maxWidth;
                this.captureHeight = minHeight;
            }
        }
    }

    /**
     * Returns the existing surface if there is one. Otherwise it picks a supported size near the
     * requested capture size, has native code create the surface and reads it back. It returns
     * null when no size can be found.
     */
    private synchronized Surface ensureInputSurface() {
        Surface surface = getInputSurface();

        if (surface != null) {
            return surface;
        } else {
            Device.Descriptor desc = deviceDescriptor;
            // The stage flag selects the size that covers the request; otherwise the closest match
            // not above the request is used.
            Size captureSize = findCaptureSize(desc.deviceId, desc.cameraCharacteristics, this.captureIsForStages, this.captureWidth, this.captureHeight);
            if (captureSize == null) {
                return null;
            }
            Logging.d(String.format(Locale.US, "CameraSource: creating input surface requested = %dx%d, actual = %dx%d",
                    this.captureWidth, this.captureHeight, captureSize.getWidth(), captureSize.getHeight()));

            //noinspection ConstantConditions
            createInputSurface(handle, captureSize.getWidth(), captureSize.getHeight());
            return getInputSurface();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    synchronized int open() {
        Logging.w("Opening Camera: " + deviceDescriptor.friendlyName
                + ". Existing previews for other cameras will not display video until their corresponding cameras are opened.");
        // Opening or open cameras are not opened a second time; the call still returns 0.
        if (state == State.OPEN || state == State.OPENING) return 0;
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Clearing stopping before openCamera means a close issued earlier no longer stops the
            // new opening.
            stopping = false;
            cameraManager.openCamera(deviceDescriptor.deviceId, cameraStateCallback, mediaHandler);
            // Set after openCamera returns. Because this method and onOpened share the monitor,
            // onOpened cannot run its locked part before this line.
            state = State.OPENING;
            return 0;
        } catch (CameraAccessException e) {
            // The state stays CLOSED on failure. A SecurityException from openCamera is not caught
            // and reaches the caller.
            return -1;
        }
    }

    /**
     * Builds a descriptor from the camera's characteristics. It returns null when no capture size
     * is found or when any of the caught exceptions occurs, for example the NullPointerException
     * from unboxing a missing LENS_FACING in the switch.
     */
    private static Device.Descriptor getDescriptor(String deviceId, CameraManager cameraManager) {

        final Device.Descriptor.StreamType[] capabilities = {
                Device.Descriptor.StreamType.IMAGE,
        };

        try {
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(deviceId);

            Device.Descriptor.Position position;
            switch (chars.get(CameraCharacteristics.LENS_FACING)) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    position = Device.Descriptor.Position.FRONT;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    position = Device.Descriptor.Position.BACK;
                    break;
                // External lenses and any unrecognised facing value both map to UNKNOWN.
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                default:
                    position = Device.Descriptor.Position.UNKNOWN;
                    break;
            }

            Device.Descriptor desc = new Device.Descriptor();
            // Uses the non-stage rule with a 1920x1080 target, so the descriptor gets the largest
            // size with the closest aspect ratio that is no larger in area than 1920x1080.
            Size captureSize = findCaptureSize(deviceId, chars, false, 1920, 1080);
            if (captureSize == null) {
                return null;
            }
            Logging.d(String.format(Locale.US, "CameraSource: getDescriptor: Using size %dx%d (%.2g)", captureSize.getWidth(), captureSize.getHeight(), ((float)captureSize.getWidth()/captureSize.getHeight())));
            desc.deviceId = deviceId;
            desc.streams = capabilities;
            desc.position = position;
            desc.friendlyName = "Camera " + position;
            // Removal descriptors built in onPhysicalCameraUnavailable use the same "camera:" + id
            // form, so receivers can match the two.
            desc.urn = "camera:" + deviceId;
            desc.cameraCharacteristics = chars;
            desc.type = Device.Descriptor.DeviceType.CAMERA;

            desc.pixelWidth = captureSize.getWidth();
            desc.pixelHeight = captureSize.getHeight();

            //noinspection ConstantConditions
            desc.rotation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);

            return desc;
        } catch (CameraAccessException|IllegalArgumentException|AssertionError|NullPointerException e) {
            Logging.w(String.format(Locale.US, "Exception getting camera characteristics for %s", deviceId), e);
            return null;
        }
    }

    /**
     * Lists every camera id. Ids whose descriptor cannot be built are skipped. The missing
     * external-camera feature is only logged and filters nothing. A CameraAccessException from
     * getCameraIdList reaches the caller.
     */
    static Device.Descriptor[] getCameraDevices(Context context) throws CameraAccessException {
       CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
       PackageManager pm = context.getPackageManager();
       if(pm != null) {
           if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
               Logging.w("External cameras are not supported on this device, not listing USB devices");
           }
       }

       ArrayList<Device.Descriptor> descriptors = new ArrayList<>();
       for(String id : cameraManager.getCameraIdList()) {
           Device.Descriptor descriptor = getDescriptor(id, cameraManager);
           if(descriptor != null) {
               descriptors.add(descriptor);
           }
       }
       return descriptors.toArray(new Device.Descriptor[0]);
    }

    /**
     * Sorts the supported SurfaceTexture sizes by area, largest first, then applies one of two
     * rules. Example with sizes 3840x2160, 1920x1080, 1440x1080 and 1280x720: a larger-size
     * request of 1280x720 gives 1280x720, and a request of 4000x3000 gives 3840x2160. In the
     * closest-match branch a 1920x1080 target gives 1920x1080: 3840x2160 is too large in area,
     * 1440x1080 has a worse aspect ratio, and 1280x720 is smaller than the size already picked.
     */
    private static Size findCaptureSize(String streamID, CameraCharacteristics cameraCharacteristics, boolean preferLargerSize, int captureWidth, int captureHeight) {
        try {
            Size[] rawSizes = Objects.requireNonNull(cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)).getOutputSizes(SurfaceTexture.class);
            if (rawSizes == null || rawSizes.length == 0) {
                return null;
            }

            // Sort by area, largest first
            Arrays.sort(rawSizes, (a, b) -> -Integer.compare(a.getWidth()*a.getHeight(), b.getWidth()*b.getHeight()));
            Size best = null;

            if (preferLargerSize) {
                // Pick the smallest size that still covers the requested dimensions, falling back to the largest size.
                for(Size size: rawSizes) {
                    // The first, largest size is the fallback. Each later, smaller size that still
                    // covers both dimensions replaces it, so the smallest covering size wins.
                    if (best == null) {
                        best = size;
                    } else if (size.getWidth() >= captureWidth && size.getHeight() >= captureHeight) {
                        best = size;
                    }
                }
            } else {
                // When we're just picking a size, we can choose whatever gets us closest to captureWidth x captureHeight
                best = new Size(1,1);
                final float captureAR = (float)captureWidth/(float)captureHeight;
                float bestAR = (float)best.getWidth()/(float)best.getHeight();
                int captureArea = captureWidth*captureHeight;
                for(Size thisSize : rawSizes) {
                    final float thisAR = (float)thisSize.getWidth()/(float)thisSize.getHeight();
                    int thisArea = thisSize.getWidth()*thisSize.getHeight();
                    // A size is taken only if its aspect ratio is at least as close as the current
                    // pick's and its area lies between the pick's area and the target area. The
                    // pick starts as a 1x1 placeholder with ratio 1.0.
                    if (Math.abs(captureAR - thisAR) <= Math.abs(captureAR - bestAR)) {
                        int bestArea = best.getWidth()*best.getHeight();
                        if (thisArea >= bestArea && thisArea <= captureArea) {
                            best = thisSize;
                            bestAR = thisAR;
                        }
                    }
                }
            }

            return best;
        } catch (Exception e) {
            // A missing stream configuration map, which makes requireNonNull throw, ends up here
            // and yields null.
            Logging.w(String.format(Locale.US, "Exception getting camera capture sizes for %s", streamID), e);
            return null;
        }
    }

    @Override
    void invalidate() {
        super.invalidate();
        // The superclass invalidation runs first; the camera is then closed under the lock.
        safelyCloseDevice();
    }

    /**
     * Closes the device. Synchronized so that the device must be finished opening before closing.
     */
    private synchronized void safelyCloseDevice() {
        // Setting stopping first makes an onOpened still on its way close the camera it receives.
        // If no device exists yet, only these flags change and the state stays as it is.
        stopping = true;
        captureSession = null;
        if (device != null) {
            device.close();
            device = null;
            state = State.CLOSED;

            // If we're already on the media thread, do the work inline and immediately
            if (Looper.myLooper() == mediaHandler.getLooper()) {
                destroyInputSurface(this.handle);
            } else {
                // Destroy the input surface on the mediaHandler, unless the camera has been opened again by then.
                mediaHandler.post(() -> {
                    synchronized (this) {
                        if (state == State.CLOSED || state == State.OPENING) {
                            destroyInputSurface(this.handle);
                        }
                    }
                });
            }
        }
    }

    /**
     * Kicks off creation of a CameraCaptureSession once we've got a surface to present and a device.
     */
    private synchronized void setupSession() throws CameraAccessException, IllegalArgumentException, IllegalStateException {
        // OPEN is set before the early returns; the posted cleanup in safelyCloseDevice tests for
        // it.
        state = State.OPEN;
        if(stopping) {
            return;
        }
        // The builder is kept so that updateFpsAndRestartCapturingLocked can change the FPS range
        // and rebuild the request.
        captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        Surface surface = ensureInputSurface();
        if (surface == null) {
            Logging.w("Failed to create input surface for camera");
            return;
        }
        captureBuilder.addTarget(surface);

        // With a null handler the session callbacks come on the current thread's looper. That is
        // mediaHandler's thread here, because onOpened is delivered there.
        device.createCaptureSession(Collections.singletonList(surface), sessionStateCallback, null);
    }

    /**
     * Picks a target FPS range for captureFrameRate and restarts the repeating capture request.
     * The caller must hold the lock.
     */
    private void updateFpsAndRestartCapturingLocked() {
        // First looks for a range whose bounds both equal captureFrameRate. Failing that, each
        // range that is at least as wide as the current pick and has at least its upper bound
        // replaces it. Example for 24 fps with ranges [15,30], [30,30], [7,30]: the pick goes from
        // [24,24] to [15,30], then to [7,30]. Any exception, such as missing ranges or no session,
        // is logged and the earlier repeating request stays in place.
        try {
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
            // Look for a range that exactly matches the requested frame rate
            Range<Integer> bestRange = null;
            Range<Integer>[] ranges = deviceDescriptor.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            for(Range<Integer> range: ranges) {
                // The Integer bounds are unboxed against the int, so values are compared rather
                // than references.
                if (range.getLower() == captureFrameRate && range.getUpper() == captureFrameRate) {
                    bestRange = range;
                    break;
                }
            }

            // None matched; prefer wider ranges with a higher upper bound
            if (bestRange == null) {
                bestRange = new Range<>(captureFrameRate, captureFrameRate);
                for (Range<Integer> range: ranges) {
                    Range<Integer> oldRange = Range.create(bestRange.getLower(), bestRange.getUpper());

                    int distance = Math.abs(range.getUpper() - range.getLower());
                    int currentDistance = Math.abs(oldRange.getUpper() - oldRange.getLower());
                    //noinspection ConstantConditions
                    if (distance >= currentDistance && range.getUpper() >= oldRange.getUpper()) {
                        bestRange = range;
                    }
                }
            }

            Logging.d(String.format(Locale.US, "CameraSource: Using fps range %d->%d", (int)bestRange.getLower(), (int)bestRange.getUpper()));

            captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange);
            // Replaces any earlier repeating request, so a new FPS range takes effect at once.
            captureSession.setRepeatingRequest(captureBuilder.build(), null, mediaHandler);
        } catch (Exception e) {
            Logging.e("Caught "+e);
        }
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    /**
     * Set the handset rotation, which is used to decide how this source is rotated.
     *
     * @param rotation the handset rotation.
     */
    @Override
    public synchronized void setRotation(float rotation) {
        // Passes the handset rotation to native code, which uses it to decide the rotation applied
        // to this source.
        setHandsetRotation(getHandle(), rotation);
    }

    private native void setHandsetRotation(long slot, float rotation);

    private native void createInputSurface(long appHandle, int width, int height);

    /**
     * Delivered on mediaHandler, which open() passes to openCamera.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Logging.d("Camera disconnected");
            safelyCloseDevice();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Logging.e(String.format(Locale.US, "Camera error %d", error));
            synchronized (CameraSource.this) {
                // The erroring camera is stored so that the posted safelyCloseDevice closes it
                // even if onOpened never stored it. Running on mediaHandler, that call destroys
                // the surface inline.
                device = camera;
            }
            mediaHandler.post(CameraSource.this::safelyCloseDevice);
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // A close issued while opening leaves stopping set, so the new device is closed at
            // once.
            synchronized (CameraSource.this) {
                // A close came while opening, so the camera is released right away and no session
                // is built.
                if (stopping) {
                    camera.close();
                    device = null;
                    state = State.CLOSED;
                    return;
                }
                device = camera;
                try {
                    // Setup failures are only logged, and the device stays stored for a later
                    // close.
                    setupSession();
                } catch (CameraAccessException|IllegalArgumentException|IllegalStateException e) {
                    Logging.d("CameraCaptureSession Caught exception "+e);
                }
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Logging.d("Camera closed");
        }
    };
    /**
     * Watches camera availability and reports only real additions and removals to callback.
     * knownIds is seeded from the current list, so cameras already present are not reported again
     * when registration or a close marks them available. The returned callback is needed later by
     * unregisterDeviceListener.
     */
    static CameraManager.AvailabilityCallback registerDeviceListener(final Context context, Handler handler, final DevicesChangedCallback callback) {
        // The platform also reports a listed camera as available at registration and each time it
        // is closed, so only ids not known yet are reported as added.
        final Set<String> knownIds = new HashSet<>();
        try {
            knownIds.addAll(Arrays.asList(((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()));
        } catch (CameraAccessException e) {
            Logging.w("CameraSource: camera ids not listed", e);
        }
        CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(@NonNull String id) {
                // Set.add returns false for a known id, which filters repeat availability events.
                if (knownIds.add(id)) {
                    onPhysicalCameraAvailable(id, id);
                }
            }

            @Override
            public void onCameraUnavailable(@NonNull String id) {
                // A camera that is only in use is still listed; report it only once it is gone.
                try {
                    // A camera that is still listed is merely in use, so nothing is reported. If
                    // the list cannot be read, nothing is reported either.
                    if (Arrays.asList(((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()).contains(id)) {
                        return;
                    }
                } catch (CameraAccessException e) {
                    return;
                }
                // Only ids reported or listed earlier produce a removal, and each one only once.
                if (knownIds.remove(id)) {
                    onPhysicalCameraUnavailable(id, id);
                }
            }

            @Override
            public void onPhysicalCameraAvailable(@NonNull String id, @NonNull String physicalId) {
                // This serves both ordinary and physical-camera events, using the logical id as
                // the device id.
                Device.Descriptor desc = getDescriptor(id, (CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
                // A camera whose descriptor cannot be built is not reported.
                if(desc != null) {
                    callback.devicesAdded(new Device.Descriptor[]{desc});
                }
            }

            @Override
            public void onPhysicalCameraUnavailable(@NonNull String id, @NonNull String phy) {
                // A removal needs only the id, urn and type, so no characteristics are read for a
                // camera that is gone.
                Device.Descriptor desc = new Device.Descriptor();
                desc.deviceId = id;
                desc.urn ="camera:"+id;
                desc.type = Device.Descriptor.DeviceType.CAMERA;
                callback.devicesRemoved(new Device.Descriptor[]{desc});
            }
        };
        ((CameraManager)context.getSystemService(Context.CAMERA_SERVICE)).registerAvailabilityCallback(availabilityCallback, handler);
        return availabilityCallback;
    }

    static void unregisterDeviceListener(Context context, CameraManager.AvailabilityCallback callback) {
        ((CameraManager)context.getSystemService(Context.CAMERA_SERVICE)).unregisterAvailabilityCallback(callback);
    }
}
