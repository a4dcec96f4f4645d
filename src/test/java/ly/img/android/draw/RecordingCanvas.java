/*
 * Records draw calls while keeping its own matrix in place of the platform's. translate, scale and
 * concat pre-multiply the current matrix, save pushes a copy and restore pops it, and each
 * recorded rect is mapped through the matrix in force at the time of the call. Tests draw into it
 * and then read calls in drawing order, or filter them with calls(kind). Only the overridden
 * methods are recorded; clipRect records nothing and reports true.
 */
package ly.img.android.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Test helper: a Canvas that keeps its own matrix stack and records what is drawn, with each
 * rect mapped to canvas coordinates, since Robolectric's canvas draws no pixels.
 */
public class RecordingCanvas extends Canvas {

    /** One draw call: its kind, the mapped rect (or point, as an empty rect), the bitmap, text and paint. */
    public static class Call {
        /**
         * One of "layer", "bitmap", "text", "rect" or "circle", matching the strings the draw
         * overrides pass.
         */
        public final String kind;
        /**
         * For text this is the mapped x, y start point held as an empty rect.
         */
        public final RectF rect;
        public final Bitmap bitmap;
        public final String text;
        public final Paint paint;

        Call(String kind, RectF rect, Bitmap bitmap, String text, Paint paint) {
            this.kind = kind;
            this.rect = rect;
            this.bitmap = bitmap;
            this.text = text;
            // The paint is copied, so later changes the drawing code makes to the same Paint
            // object do not alter what was recorded.
            this.paint = paint == null ? null : new Paint(paint);
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. A
            // bitmap's size is appended as width x height.
            return String.format(Locale.ROOT, "%s %s [%.2f %.2f %.2f %.2f]%s", kind, text == null ? "" : text,
                    rect.left, rect.top, rect.right, rect.bottom,
                    bitmap == null ? "" : " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    public final List<Call> calls = new ArrayList<>();
    /**
     * The transform applied to every recorded rect; restore replaces the object, it does not
     * modify it in place.
     */
    private Matrix matrix = new Matrix();
    private final Deque<Matrix> stack = new ArrayDeque<>();

    public List<Call> calls(String kind) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) if (call.kind.equals(kind)) result.add(call);
        return result;
    }

    /**
     * mapRect works on a copy, so the caller's rect is left as it was.
     */
    private RectF map(RectF rect) {
        RectF mapped = new RectF(rect);
        matrix.mapRect(mapped);
        return mapped;
    }

    private void record(String kind, RectF rect, Bitmap bitmap, String text, Paint paint) {
        calls.add(new Call(kind, map(rect), bitmap, text, paint));
    }

    @Override
    public int save() {
        // Pushes a copy, so changes made after save never reach the saved matrix. The return value
        // is the new stack depth.
        stack.push(new Matrix(matrix));
        return stack.size();
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        // The layer's bounds are recorded under the matrix in force before the push.
        record("layer", bounds, null, null, paint);
        return save();
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint) {
        return saveLayer(bounds, paint, ALL_SAVE_FLAG);
    }

    @Override
    public void restore() {
        // ArrayDeque.pop throws NoSuchElementException if restore is called more times than save.
        matrix = stack.pop();
    }

    @Override
    public void translate(float dx, float dy) {
        // Pre-multiplying applies the new step to coordinates before the existing transform. After
        // scale(2, 2) then translate(10, 0), a point at x 0 is recorded at x 20.
        matrix.preTranslate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        matrix.preScale(sx, sy);
    }

    @Override
    public void concat(Matrix m) {
        if (m != null) matrix.preConcat(m);
    }

    @Override
    public boolean clipRect(RectF rect) {
        // Clipping is not applied, so recorded rects are never cut to a clip.
        return true;
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        record("bitmap", dst, bitmap, null, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // The rect spans the bitmap's own width and height from left, top.
        record("bitmap", new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), bitmap, null, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        record("text", new RectF(x, y, x, y), null, text, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        // Records only the characters from start to end.
        drawText(text.substring(start, end), x, y, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        record("rect", rect, null, null, paint);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        // The corner radii are dropped, and the shape is recorded under the same "rect" kind as
        // drawRect.
        record("rect", rect, null, null, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        // Recorded as the circle's bounding box: centre ± radius on each axis.
        record("circle", new RectF(cx - radius, cy - radius, cx + radius, cy + radius), null, null, paint);
    }
}
