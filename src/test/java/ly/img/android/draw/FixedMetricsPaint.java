package ly.img.android.draw;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test helper: Robolectric's Paint measures no text ink and no font metrics, so this shadow gives
 * every character half the text size in width, ink from -0.7 to 0.2 text sizes around the
 * baseline, and line metrics from top -0.9 to bottom 0.25. Used via @Config(shadows = ...).
 */
@Implements(Paint.class)
public class FixedMetricsPaint extends ShadowPaint {
    public static final float ADVANCE = 0.5f;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        float size = getTextSize();
        // For "abcd" at size 20 the bounds are (0, -14, 40, 4): four characters of 10 each, ink
        // from 14 above the baseline to 4 below.
        bounds.set(0, Math.round(-0.7f * size), Math.round((end - start) * ADVANCE * size), Math.round(0.2f * size));
    }

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        float size = getTextSize();
        // A null metrics object is allowed; only the line spacing comes back.
        if (metrics != null) {
            metrics.top = -0.9f * size;
            metrics.ascent = -0.8f * size;
            metrics.descent = 0.2f * size;
            metrics.bottom = 0.25f * size;
            metrics.leading = 0;
        }
        // The line spacing is descent minus ascent plus leading, 0.2 + 0.8 + 0 = 1 text size.
        return size;
    }
}
