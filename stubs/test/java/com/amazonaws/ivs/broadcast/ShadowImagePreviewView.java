package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Stand-in for the native half of {@link ImagePreviewView} (see {@link StandInCore}): it keeps the mirroring
 * that the renderer would apply.
 */
@Implements(ImagePreviewView.class)
@DoNotInstrument
public class ShadowImagePreviewView extends ShadowTextureView {
    @Implementation
    protected void setMirroredImpl(long handle, boolean mirrored) {
        StandInCore.setMirrored(handle, mirrored);
    }
}
