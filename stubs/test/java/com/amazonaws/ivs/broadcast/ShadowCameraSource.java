package com.amazonaws.ivs.broadcast;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native half of {@link CameraSource} (see {@link StandInCore}): the input surface
 * the camera draws into.
 */
@Implements(CameraSource.class)
@DoNotInstrument
public class ShadowCameraSource extends ShadowSurfaceSource {
    @RealObject
    private CameraSource realCamera;

    @Implementation
    protected void createInputSurface(long handle, int width, int height) {
        SurfaceTexture surfaceTexture = StandInCore.newSurfaceTexture(width, height);
        realCamera.setInputSurface(new Surface(surfaceTexture), surfaceTexture);
    }

    @Implementation
    protected void destroyInputSurface(long handle) {
        realCamera.setInputSurface(null, null);
    }
}
