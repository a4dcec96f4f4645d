/*
 * Draws a square focus marker where the user touches and asks the camera to focus there. Each
 * touch event goes through focusOnEvent, which builds a square around the touch point sized 50
 * times the display density, stores it for drawing via changeFocusRect, and turns it into a
 * weighted focus area handed to the shared Camera instance with this view as the autofocus
 * callback. When onAutoFocus fires, an animator tints the marker green on success or red on
 * failure, then fades it out. A new touch cancels that animation and resets the marker to opaque
 * white.
 */
package ly.img.android.acs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

public class FocusRectView extends View implements Camera.AutoFocusCallback {
    private final static int RECT_SIZE_IN_DPI = 50;
    private static final int COLOR_FOCUS_SEARCH = 0xffffffff;
    private static final int COLOR_FOCUS_ERROR = 0xffff0000;
    private static final int COLOR_FOCUS_SUCCESS = 0xff00ff00;

    private float uiDensity;
    /**
     * Only one marker animation runs at a time; both changeFocusRect and onAutoFocus cancel the
     * previous one before replacing it.
     */
    private Animator currentAnimator = null;
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Starts at 0, so onDraw paints nothing until a touch has stored focusArea.
     */
    private float focusAlpha;
    @NonNull
    private final Paint paint = new Paint();
    private int focusColor;
    private MultiRect focusArea;
    /**
     * AREA_SIZE spans the whole target range and DEFAULT_AREA_SIZE shifts it to be centred on
     * zero; DEFAULT_AREA_SIZE also serves as the area weight.
     */
    private final static int AREA_SIZE = 2000;
    private final static int DEFAULT_AREA_SIZE = AREA_SIZE / 2;

    public FocusRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiDensity = getResources().getDisplayMetrics().density;

        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void changeFocusRect(MultiRect multiRect) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        // The marker is rebuilt from the coordinates instead of keeping the argument, because
        // focusOnEvent recycles the pooled rect it passes in right after this call.
        focusArea = MultiRect.permanent(multiRect.left, multiRect.top, multiRect.right, multiRect.bottom);
        focusAlpha = 1f;
        focusColor = COLOR_FOCUS_SEARCH;
        invalidate();
    }

    private synchronized void focusOnEvent(@NonNull MotionEvent event, int screenWidth, int screenHeight) {
        // The rectSize / 2 terms below use integer division, so an odd size loses half a pixel on
        // each side.
        int rectSize = Math.round(uiDensity * RECT_SIZE_IN_DPI);

        List<android.hardware.Camera.Area> areas = new ArrayList<>();

        MultiRect screenRect = MultiRect.obtain(
                (int) (event.getX() - rectSize / 2),
                (int) (event.getY() - rectSize / 2),
                (int) (event.getX() + rectSize / 2),
                (int) (event.getY() + rectSize / 2)
        );

        // Map the touched screen rect into the camera's focus area space (-1000..1000)
        MultiRect targetFocusRect = MultiRect.obtain(
                screenRect.getLeft() * AREA_SIZE / (float) screenWidth - DEFAULT_AREA_SIZE,
                screenRect.getTop() * AREA_SIZE / (float) screenHeight - DEFAULT_AREA_SIZE,
                screenRect.getRight() * AREA_SIZE / (float) screenWidth - DEFAULT_AREA_SIZE,
                screenRect.getBottom() * AREA_SIZE / (float) screenHeight - DEFAULT_AREA_SIZE
        );

        // For a 1080-pixel-wide view, density 2 and a touch at x 540, the square runs from 490 to
        // 590 and maps to about -92.6 to 92.6 before rounding into focusRect.
        android.graphics.Rect focusRect = new android.graphics.Rect();
        targetFocusRect.round(focusRect);
        android.hardware.Camera.Area area = new android.hardware.Camera.Area(focusRect, DEFAULT_AREA_SIZE);
        areas.add(area);

        // The marker is shown before the camera lookup, so it appears even when no Camera instance
        // is returned.
        changeFocusRect(screenRect);

        Camera cameraControl = Camera.getInstance();

        if (cameraControl != null) {
            cameraControl.setAutoFocusCallback(this);
            cameraControl.setFocus(areas);
        }
        // Both rects came from MultiRect.obtain and go back here; screenRect can be released
        // because changeFocusRect built its own rect.
        screenRect.recycle();
        targetFocusRect.recycle();
    }

    @Override
    public void onAutoFocus(boolean success, final Camera camera) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet intro = new AnimatorSet();

        ValueAnimator color = ValueAnimator.ofObject(colorEvaluator, getFocusColor(), success ? COLOR_FOCUS_SUCCESS : COLOR_FOCUS_ERROR);
        color.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFocusColor((Integer) animation.getAnimatedValue());
            }
        });


        // ObjectAnimator drives the property by name, calling setFocusAlpha and getFocusAlpha
        // through reflection, which is why those accessors stay public.
        intro.playTogether(ObjectAnimator.ofFloat(this, "focusAlpha", getFocusAlpha(), 1f), color);

        intro.setDuration(500);

        AnimatorSet outro = new AnimatorSet();
        outro.playTogether(ObjectAnimator.ofFloat(this, "focusAlpha", getFocusAlpha(), 0f));

        // The intro takes 500 ms, then the marker holds for 1000 ms and fades over another 500 ms,
        // about two seconds in all.
        outro.setStartDelay(1000);
        outro.setDuration(500);

        animatorSet.playSequentially(intro, outro);

        currentAnimator = animatorSet;
        animatorSet.start();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        // Skipping at zero alpha avoids drawing before any focusArea exists and after the fade
        // completes.
        if (focusAlpha != 0) {
            paint.setStrokeWidth(uiDensity * 2);
            paint.setColor(focusColor);
            paint.setAlpha(Math.round(focusAlpha * 255f));
            canvas.drawRect(focusArea, paint);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch event, including moves and the final lift, refocuses; the result of the
        // default handling is returned unchanged.
        boolean consumed = super.onTouchEvent(event);
        // The measured size is used as the screen size in the area mapping.
        focusOnEvent(event, getMeasuredWidth(), getMeasuredHeight());
        return consumed;
    }

    @Deprecated
    public void setFocusAlpha(float focusAlpha) {
        this.focusAlpha = focusAlpha;
        invalidate();
    }

    @Deprecated
    protected void setFocusColor(int focusColor) {
        this.focusColor = focusColor;
        invalidate();
    }

    @Deprecated
    public float getFocusAlpha() {
        return focusAlpha;
    }

    protected int getFocusColor() {
        return focusColor;
    }
}
