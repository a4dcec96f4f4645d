/*
 * Preview view that draws one sample stroke with the current brush settings. onSizeChanged builds
 * an inset relative area and the painting. setColor, setHardness and setSize only store values,
 * and update() rebuilds the stroke from them and redraws. onDraw draws through the
 * PaintChunkDrawer made by recreatePainting.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer;
import ly.img.android.pesdk.backend.brush.models.Brush;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.brush.models.Painting;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.utils.RelativeContext;

/**
 * preview brush to get a real example to draw with the brush in the UI.
 */

public class BrushToolPreviewView extends RecyclerView {


  private double size = 0.05f;
  private int color = Color.WHITE;
  private float hardness = 1;
  private Painting painting;
  private PaintChunkDrawer drawer;
  private RelativeContext relativeContext;

  public BrushToolPreviewView(Context context) {
    this(context, null);
  }

  /**
   * Clears earlier chunks and builds a zigzag through four points given in relative coordinates;
   * the drawer uses relativeContext, which onSizeChanged creates.
   */
  private void recreatePainting() {
    Brush brush = new Brush(size, hardness, color);
    painting.getPaintChunks().clear();
    PaintChunk pChunk = painting.startPaintChunk(brush);
    painting.addPoint(0, 0);
    painting.addPoint(0.25f, 1);
    painting.addPoint(0.5f, 0);
    painting.addPoint(1f, 1);
    painting.finalizePaintChunk();
    drawer = new PaintChunkDrawer(pChunk, relativeContext);
    // The hardware layer is composited with the drawer's layer paint.
    setLayerType(View.LAYER_TYPE_HARDWARE, drawer.getLayerPaint());
  }

  public BrushToolPreviewView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BrushToolPreviewView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    painting = new Painting();
    // Without this flag a view group skips onDraw, and the stroke would never be drawn.
    setWillNotDraw(false);
  }

  public RelativeContext getRelativeContext() {
    return relativeContext;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn until the first size change creates the drawer.
    if (drawer != null) {
      drawer.drawPath(canvas, 0);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float uiDensity = metrics.density;

    // Inset on each side: a size of 0.05 at density 2 gives ceil(20.05) = 21 pixels.
    int padding = (int) Math.ceil(size + uiDensity * 10);
    relativeContext = new RelativeContext(RectRecycler.obtain(padding, padding, w - padding, h - padding));
    recreatePainting();
  }

  /**
   * Update view data
   */
  public void update() {
    // Call this after the setters, which store values without redrawing.
    recreatePainting();
    postInvalidate();
  }

  /**
   * Set brush color. Only in ARGB-Mode
   */
  public void setColor(int color) {
    this.color = color;
  }

  /**
   * Set brush hardness value.
   */
  public void setHardness(float hardness) {
    this.hardness = hardness;
  }

  /**
   * Set the brush size.
   */
  public void setSize(double size) {
    this.size = size;
  }

}
