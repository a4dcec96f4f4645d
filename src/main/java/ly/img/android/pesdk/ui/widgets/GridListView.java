/*
 * RecyclerView that lays out items in a vertical grid whose column count follows the available
 * width. The constructor reads an optional spanSize attribute as the column width and passes it to
 * GridAutofitLayoutManager, which turns it into a span count at layout time. Detaching from the
 * window drops the adapter.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.EmptyAdapter;

public class GridListView extends RecyclerView {
  private static final int DEFAULT_COLUMN_SIZE_IN_DP = 48;

  public GridListView(Context context) {
    this(context, null);
  }

  @Override
  public void setAdapter(Adapter adapter) {
    super.setAdapter(adapter);
  }

  @Override
  protected void onDetachedFromWindow() {
    setAdapter(null);

    super.onDetachedFromWindow();
  }

  public GridListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GridListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray typedArray = attrs != null
        ? context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.GridListView, defStyle, 0)
        : null;

    // -1 when there are no attributes or the value is missing; checkedColumnWidth then substitutes
    // 48dp.
    final int spanSize = typedArray != null
        ? typedArray.getDimensionPixelSize(R.styleable.GridListView_spanSize, -1)
        : -1;
    setHasFixedSize(true);
    setAdapter(new EmptyAdapter());
    final GridAutofitLayoutManager gridLayoutManager = new GridAutofitLayoutManager(getContext(),
        spanSize);
    gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    setLayoutManager(gridLayoutManager);
    // With no item animator, changes appear without animation.
    setItemAnimator(null);
  }

  public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnSize;

    /**
     * Starts true so that the first layout with a known size computes the span count.
     */
    private boolean columnSizeChanged = true;

    /**
     * Initializes the GridAutofitLayoutManager
     */
    public GridAutofitLayoutManager(Context context, int columnSize) {
      // Starts with one span; the real count is set in onLayoutChildren.
      super(context, 1);
      setColumnWidth(checkedColumnWidth(context, columnSize));
    }

    @Override
    public void onLayoutChildren(Recycler recycler, State state) {
      final int width = getWidth();
      final int height = getHeight();
      // The count is recomputed only when the column size has changed since the last calculation
      // and the view has been measured.
      if (columnSizeChanged && columnSize > 0 && width > 0 && height > 0) {
        int totalSpace;
        if (getOrientation() == GridLayoutManager.VERTICAL) {
          totalSpace = width - getPaddingRight() - getPaddingLeft();
        } else {
          totalSpace = height - getPaddingTop() - getPaddingBottom();
        }
        // Example: 1080px wide with no padding and a 144px column gives 7 spans; a space narrower
        // than one column still gets 1.
        int spanCount = Math.max(1, totalSpace / columnSize);
        setSpanCount(spanCount);
        columnSizeChanged = false;
      }
      super.onLayoutChildren(recycler, state);
    }

    /**
     * Sets the column size
     */
    public void setColumnWidth(int newColumnSize) {
      // Zero, negative and unchanged sizes are ignored, which keeps the previous span count.
      if (newColumnSize > 0 && newColumnSize != columnSize) {
        columnSize = newColumnSize;
        columnSizeChanged = true;
      }
    }

    private int checkedColumnWidth(Context context, int columnSize) {
      if (columnSize <= 0) {
        /* Set default columnSize value */
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 48dp converted to pixels, for example 144px at density 3.
        columnSize = (int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_COLUMN_SIZE_IN_DP,
                displayMetrics);
      }
      return columnSize;
    }

  }

}
