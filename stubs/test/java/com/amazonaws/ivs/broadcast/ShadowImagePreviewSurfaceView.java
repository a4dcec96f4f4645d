package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the native half of {@link ImagePreviewSurfaceView} (see {@link StandInCore}): it keeps the mirroring
 * that the renderer would apply.
 */
@Implements(ImagePreviewSurfaceView.class)
@DoNotInstrument
public class ShadowImagePreviewSurfaceView extends ShadowSurfaceView {
    @Implementation
    protected void setMirroredImpl(long handle, boolean mirrored) {
        StandInCore.setMirrored(handle, mirrored);
    }
}
