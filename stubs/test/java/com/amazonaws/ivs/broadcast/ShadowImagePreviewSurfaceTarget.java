package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native half of {@link ImagePreviewSurfaceTarget} (see {@link StandInCore}): it keeps the mirroring
 * that the renderer would apply.
 */
@Implements(ImagePreviewSurfaceTarget.class)
@DoNotInstrument
public class ShadowImagePreviewSurfaceTarget {
    @Implementation
    protected void setMirroredImpl(long handle, boolean mirrored) {
        StandInCore.setMirrored(handle, mirrored);
    }
}
