package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Animate in/out a view on the vertical height axis
 */
public class ExpandableView extends RelativeLayout {

  private static final int ANIMATION_DURATION = 500;

  public ExpandableView(Context context) {
    this(context, null, 0);
  }

  /**
   * Recursively requestLayout the given view and every child of it
   *
   * @param view the view to requestLayout
   */
  private void requestLayout(View view) {
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        requestLayout(child);
      }
    }
    view.requestLayout();
  }

  /**
   * Animate the current visible height to zero over time resulting in a invisible view
   */
  public void collapse() {
    final int initialHeight = getMeasuredHeight();

    Animation anim = new Animation() {

      @Override
      protected void applyTransformation(
          float interpolatedTime, Transformation t) {
        // At the end the view is hidden instead of set to height 0, since setHeight never sets a
        // real 0.
        if (interpolatedTime == 1) {
          setVisibility(View.GONE);
        } else {
          setHeight(initialHeight - (int) (initialHeight * interpolatedTime));
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    anim.setInterpolator(new BounceInterpolator());

    anim.setDuration(ANIMATION_DURATION);
    startAnimation(anim);
  }

  /**
   * Animate the current (invisible) height to the full height of the view hierarchy resulting in a
   * visible view.
   */
  public void expand() {
    // The full width of the parent, and the height the content wants.
    measure(MeasureSpec.makeMeasureSpec(((View) getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    final int targetHeight = getMeasuredHeight();

    // Set initial height of 1
    setHeight(1);
    setVisibility(View.VISIBLE);

    Animation anim = new Animation() {
      @Override
      protected void applyTransformation(
          float interpolatedTime, Transformation t) {
        // The last frame switches to WRAP_CONTENT so the view follows later content changes, not a
        // fixed pixel height.
        setHeight(interpolatedTime == 1
            ? LayoutParams.WRAP_CONTENT
            : (int) (targetHeight * interpolatedTime));
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    anim.setInterpolator(new BounceInterpolator());

    anim.setDuration(ANIMATION_DURATION);
    startAnimation(anim);
  }

  /**
   * Sets the height of the views {@link LayoutParams}
   *
   * @param height the new height
   */
  public void setHeight(int height) {
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    // A height of 0 becomes 1, because 0 would be read as a fixed zero size; 1px keeps the view
    // measurable during the animation.
    layoutParams.height = height == 0 ? 1 : height;
    setLayoutParams(layoutParams);
    // Request layout on the whole view hierarchy.
    requestLayout(this);
  }

  public ExpandableView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ExpandableView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The view starts out hidden; after layout params exist (posted), its height is set to 1 so
    // expand starts from nothing.
    setVisibility(View.GONE);

    post(new Runnable() {
      @Override
      public void run() {
        setHeight(1);
      }
    });
  }

}
