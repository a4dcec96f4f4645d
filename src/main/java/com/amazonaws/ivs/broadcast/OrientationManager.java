/*
 * Turns orientation sensor readings into display-rotation angles in radians and passes each new
 * angle to a callback. Unknown readings are ignored. So are turns of less than 67.5 degrees from
 * the last reported angle. Otherwise the display rotation is read and reported only if it changed.
 * The listener is enabled only when the sensor can detect orientation, and release disables it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.annotation.NonNull;

class OrientationManager {
    volatile double lastNotifiedOrientation;
    private OrientationEventListener orientationListener;

    OrientationManager(@NonNull Context context, @NonNull TypedLambda<Double> closure) {
        lastNotifiedOrientation = 0;
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int value) {
                if (value == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // Filter out small and partial turns. We only really want to update
                // when the turn is deliberate
                double angle = Math.toRadians(-value);
                // atan2 of the sine and cosine wraps the difference into -pi..pi, so a reading of
                // 350 against a last value of 0 counts as a 10 degree turn, not 350.
                double deltaAngle = Math.atan2(Math.sin(angle - lastNotifiedOrientation), Math.cos(angle - lastNotifiedOrientation));
                // The threshold is 3pi/8, about 1.178 rad. With last 0, a reading of 80 gives a
                // delta of about 1.396 and passes, while a reading of 60 gives about 1.047 and is
                // dropped.
                if (Math.abs(deltaAngle) < 1.5 * (Math.PI / 4)) {
                    return;
                }
                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int rotation = window.getDefaultDisplay().getRotation();
                // Rotation constants 0 to 3 map to 0, pi/2, pi and 3pi/2, and the modulo keeps the
                // result below 2pi.
                double newVal = (Math.PI * 1.0 / 2.0 * rotation) % (Math.PI * 2);
                // Exact equality holds because both values come from the same formula. A large
                // tilt that leaves the display rotation unchanged therefore notifies nothing.
                if (newVal == lastNotifiedOrientation) {
                    return;
                }
                lastNotifiedOrientation = newVal;
                closure.op(newVal);
            }
        };
        // On devices that cannot detect orientation the listener is never enabled and the callback
        // never fires.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    void release() {
        if (orientationListener != null) {
            // A second call to release does nothing, because the field is cleared after disabling.
            orientationListener.disable();
            orientationListener = null;
        }
    }
}
