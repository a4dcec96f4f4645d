/*
 * Wraps an Android screen-capture projection with a reference count that retain and release change
 * under the object's lock. When the count drops to zero, the projection is stopped if this wrapper
 * created it from a permission intent, and in either case it is dropped. cleanup stops and drops
 * it at once and logs an error if retains and releases did not pair up.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

class MediaProjection {
    /**
     * True only when this wrapper obtained the projection from an intent; only then do the release
     * paths call stop().
     */
    private final boolean owned;
    private android.media.projection.MediaProjection projection;
    private int instanceCount = 0;

    MediaProjection(Intent intent, Context context) {
        synchronized (this) {
            MediaProjectionManager mgr = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = mgr.getMediaProjection(Activity.RESULT_OK, intent);
            owned = true;
            instanceCount = 1;
        }
    }

    private synchronized void decrement() {
        // Releases after the count has reached zero, or after cleanup cleared the projection, are
        // ignored, so the count never goes negative.
        if (instanceCount <= 0 || projection == null) {
            return;
        }

        instanceCount--;
        // Example: a new wrapper starts at 1, retain raises it to 2, and two releases bring it to
        // 0, which stops and drops the projection.
        if (instanceCount == 0) {
            if (owned) {
                projection.stop();
            }

            projection = null;
        }
    }

    private synchronized void increment() {
        // Once the projection is gone, retain does not raise the count again, and getProjection
        // keeps returning null.
        if (projection == null) {
            return;
        }

        instanceCount++;
    }

    synchronized void cleanup() {
        if (projection != null) {
            if (owned) {
                projection.stop();
            }
            projection = null;
        }

        // The count is left as it was: 1 here means, for example, that the creator never called
        // release.
        if (instanceCount != 0) {
            Logging.e(String.format("Unbalanced retain/release discovered in MediaProjection: %d", instanceCount));
        }
    }

    MediaProjection(android.media.projection.MediaProjection projection) {
        synchronized (this) {
            this.projection = projection;
            this.owned = false;
            this.instanceCount = 1;
        }
    }

    synchronized android.media.projection.MediaProjection getProjection() {
        return projection;
    }

    void release() {
        decrement();
    }

    MediaProjection retain() {
        increment();
        return this;
    }
}
