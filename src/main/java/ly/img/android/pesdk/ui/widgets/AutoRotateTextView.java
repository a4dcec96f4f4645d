/*
 * TextView that draws its text rotated by 90 degrees and allows many lines.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 *
 * Rotate text at 90° and clamp it linewrap
 *
 */
@Deprecated
public class AutoRotateTextView extends AppCompatTextView {

  public AutoRotateTextView(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int top = getTop();
    int left = getLeft();
    int right = getRight();
    int bottom = getBottom();

    canvas.save();

    // Rotating about (h/2, h/2) turns the text clockwise into the canvas; setMatrix replaces the
    // canvas transform, and the saved bounds are put back after drawing.
    Matrix matrix = new Matrix();
    matrix.setRotate(90, canvas.getHeight() / 2, canvas.getHeight() / 2);
    canvas.setMatrix(matrix);
    super.onDraw(canvas);
    canvas.restore();


    this.setTop(top);
    this.setLeft(left);
    this.setRight(right);
    this.setBottom(bottom);
  }

  public AutoRotateTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoRotateTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Only the three-argument constructor enables multi-line wrapping.
    setMaxLines(10000);
    setSingleLine(false);
  }
}
