/*
 * Draws a horizontal row of tick marks, one per whole value, that scrolls under a centred numeric
 * label as the user drags sideways. Touch input goes through onTouchEvent to setValue, which
 * clamps the value, refreshes the label and the area cleared behind it, redraws and notifies the
 * listener. dispatchDraw renders the ticks in an offscreen layer, fades them toward both edges and
 * clears them behind the label before the text is drawn on top.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A slider that is scrolled by swiping left/right.
 * It also displays Ticks.
 */
public class AdjustSlider extends AppCompatTextView {

  private float maxValue = 360;
  private float minValue = -360;
  private float startValue = 0;
  public static int INDICATOR_COLOR = 0x99ffffff;
  public static float TICK_SIZE = 2f;
  public static float CENTER_TICK_HEIGHT = TICK_SIZE * 3;
  public static float CENTER_TICK_WIDTH = TICK_SIZE;
  public static int TEXT_BG_CLEAR = 0;
  public static int SOLID = 0xff000000;
  /**
   * Spacing between neighbouring whole values in dp; it is multiplied by uiDensity before use, and
   * dragging one spacing changes the value by exactly 1.
   */
  public static float TICK_DISTANCE = TICK_SIZE * 5;
  private LinearGradient fadeGradient;
  private Paint tickPaint;
  public static int TRANSPARENT;
  private Paint fadeOutPaint;
  private Paint textBGPaint;
  private RectF stage = new RectF();
  private float value = 0;
  private float uiDensity = 1;
  private RectF textRegion = new RectF();
  private AdjustBarChangeListener listener;

  public AdjustSlider(Context context) {
    this(context, null);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Ticks and both DST_IN masks go into a separate layer, so the masks only cut into the ticks
    // and not into whatever lies behind the view.
    canvas.saveLayer(stage, null, Canvas.ALL_SAVE_FLAG);
    drawDots(canvas, stage.centerY(), stage.width(), value);

    // DST_IN keeps tick pixels only as far as the gradient is opaque, so the ticks fade out toward
    // the left and right edges.
    canvas.drawRect(stage, fadeOutPaint);
    // Colour 0 drawn with DST_IN clears the ticks under the label area.
    canvas.drawRect(textRegion, textBGPaint);
    canvas.restore();
    super.dispatchDraw(canvas);
  }

  protected void drawDots(Canvas canvas, float centerY, float totalWidth, float currValue) {
    MultiRect stageTicks = MultiRect
        .obtain(0, 0, TICK_SIZE * uiDensity, TICK_SIZE * uiDensity);

    float tickDistance = (TICK_DISTANCE * uiDensity);

    // Example: a width of 300px at density 2 gives tickDistance 20 and tickSpace 15; with value 5,
    // valueStart is -2.5, ticks -3 to 12 are visited, tick 0 lands at 50px and the current value
    // at 150px, the centre.
    float tickSpace = totalWidth / tickDistance;
    float valueStart = (currValue - tickSpace / 2);
    int minTick = (int) Math.floor(valueStart);
    int maxTick = (int) Math.ceil(currValue + tickSpace / 2);
    float tick;
    for (int i = minTick; i < maxTick; i++) {
      tick = i;
      // Ticks beyond the min or max bound are skipped, so the row ends where the range ends.
      if (tick < minValue || tick > maxValue) {
        continue;
      }
      float tickOffset = (tick - valueStart) * tickDistance;

      // The zero tick is drawn three times taller as a reference mark.
      if (i == 0) {
        MultiRect temp = MultiRect
            .obtain(tickOffset, centerY - CENTER_TICK_HEIGHT / 2.0f * uiDensity,
                tickOffset + CENTER_TICK_WIDTH * uiDensity,
                centerY + CENTER_TICK_HEIGHT / 2.0f * uiDensity);
        canvas.drawRect(temp, tickPaint);
        temp.recycle();
      } else {
        // One pooled rect is moved for every ordinary tick and recycled once after the loop.
        stageTicks
            .offsetTo(tickOffset, centerY - TICK_SIZE / 2.0f * uiDensity);
        canvas.drawRect(stageTicks, tickPaint);
      }
    }

    stageTicks.recycle();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    stage.set(0, 0, w, h);
    // The gradient is in pixel coordinates, so it is rebuilt for each new width: transparent at
    // both edges and opaque at the centre.
    fadeGradient = new LinearGradient(0, 0, w, 0, new int[] {
        TRANSPARENT, SOLID, TRANSPARENT
    }, new float[] {
        0, 0.5f, 1
    }, Shader.TileMode.CLAMP);

    fadeOutPaint.setShader(fadeGradient);
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    TransformedMotionEvent me = TransformedMotionEvent.obtain(event);
    // A checkpoint starts a new drag from the current value; later events set the value from the
    // horizontal distance since then, so dragging right by one tick spacing lowers the value by 1.
    if (me.isCheckpoint()) {
      startValue = value;
    } else {
      TransformedMotionEvent.TransformDiff td = me.obtainTransformDifference();
      setValue(startValue - td.xDiff / (TICK_DISTANCE * uiDensity), true);
      td.recycle();
    }

    me.recycle();
    return true;
  }

  public void setValue(float value) {
    setValue(value, false);
  }

  protected void updateLabel() {
    // The int cast truncates toward zero at one decimal place: 12.37 becomes 123 and displays as
    // 12.3, and -12.37 becomes -123.
    float tValue = (int) (value * 10);
    tValue = Math.round(tValue);
    String text = ((tValue % 10 == 0) ? "" + ((tValue / 10) + "") : "" + (tValue / 10f) + "");
    setText(text);

    float previewTextWidth = getPaint().measureText(text);
    Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
    float previewTextHeight = fontMetrics.bottom - fontMetrics.top;
    // The text's bounds, centred in the view; dispatchDraw clears the ticks inside this area.
    textRegion.set(
        stage.centerX() - previewTextWidth / 2,
        stage.centerY() - previewTextHeight / 2,
        stage.centerX() + previewTextWidth / 2,
        stage.centerY() + previewTextHeight / 2
    );
  }

  public AdjustSlider(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Listeners receive the clamped value, with fromUser true only for touch-driven changes.
   */
  protected void setValue(float value, boolean fromUser) {
    value = Math.max(Math.min(value, maxValue), minValue);
    this.value = value;
    updateLabel();
    invalidate();
    if (listener != null) {
      listener.onProgressChanged(this, value, fromUser);
    }
  }

  public AdjustSlider(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Reads imgly_icon_color from the style resource passed as defStyleAttr, falling back to
    // white, into the colour that all instances share.
    TypedArray a = context.obtainStyledAttributes(defStyleAttr, new int[] {
        R.attr.imgly_icon_color
    });
    INDICATOR_COLOR = a.getColor(0, Color.WHITE);
    a.recycle();

    tickPaint = new Paint();
    tickPaint.setStyle(Paint.Style.FILL);
    tickPaint.setColor(INDICATOR_COLOR);
    tickPaint.setStrokeWidth(TICK_SIZE * uiDensity);

    textBGPaint = new Paint();
    textBGPaint.setColor(TEXT_BG_CLEAR);
    textBGPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    fadeOutPaint = new Paint();
    fadeOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    uiDensity = metrics.density;

    setGravity(Gravity.CENTER);
    updateLabel();
  }

  public float getMax() {
    return maxValue;
  }

  public float getMin() {
    return minValue;
  }

  public float getValue() {
    return value;
  }

  public void setChangeListener(AdjustBarChangeListener listener) {
    this.listener = listener;
  }

  public void setMax(float max) {
    this.maxValue = max;
  }

  public void setMin(float min) {
    this.minValue = min;
  }

  public interface AdjustBarChangeListener {
    void onProgressChanged(AdjustSlider adjustBar, float value, boolean fromUser);
  }
}
