/*
 * Returns a view to its neutral state: full alpha, unit scale, and no translation or rotation. The
 * pivot is placed at the centre of the measured size, and the view's property animator gets a null
 * interpolator and a zero duration, so leftovers from earlier animations do not carry over.
 */
package ly.img.android.pesdk.ui.animators;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {
    public static void clear(View v) {
        ViewCompat.setAlpha(v, 1);
        ViewCompat.setScaleY(v, 1);
        ViewCompat.setScaleX(v, 1);
        ViewCompat.setTranslationY(v, 0);
        ViewCompat.setTranslationX(v, 0);
        ViewCompat.setRotation(v, 0);
        ViewCompat.setRotationY(v, 0);
        ViewCompat.setRotationX(v, 0);
        // Uses integer division of the measured size, so an odd size rounds down and an unmeasured
        // view gets a pivot at 0.
        ViewCompat.setPivotY(v, v.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(v, v.getMeasuredWidth() / 2);
        ViewCompat.animate(v).setInterpolator(null).setDuration(0L);
    }
}
