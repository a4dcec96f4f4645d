package com.amazonaws.ivs.broadcast;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Robolectric's camera device, the camera's stand-in here, with the platform's rule for a null
 * handler: session callbacks then go to the calling thread's looper, as CameraSource expects.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
@DoNotInstrument
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {
    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
