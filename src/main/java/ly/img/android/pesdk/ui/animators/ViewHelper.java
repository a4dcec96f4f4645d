package ly.img.android.pesdk.ui.animators;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {
    /**
     * Puts a recycled view back to neutral: values of 1 and 0, pivots at the centre of the
     * measured size, and any pending animator interpolator and duration cleared. The pivots come
     * from the measured size, so a view that has not been measured gets pivot 0.
     */
    public static void clear(View v) {
        ViewCompat.u0(v, 1);
        ViewCompat.L0(v, 1);
        ViewCompat.K0(v, 1);
        ViewCompat.Q0(v, 0);
        ViewCompat.P0(v, 0);
        ViewCompat.H0(v, 0);
        ViewCompat.J0(v, 0);
        ViewCompat.I0(v, 0);
        ViewCompat.G0(v, v.getMeasuredHeight() / 2);
        ViewCompat.F0(v, v.getMeasuredWidth() / 2);
        ViewCompat.e(v).g(null).j(0L);
    }
}
