package ly.img.android.pesdk.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * this View is used to show a minimal preview of a View on a screen location and animate to a
 * larger size to hover a large part of the screen it is contained in.
 */
public class DraggableExpandView extends ImgLyUIRelativeContainer {
  private float inStartY = 0;
  private static final int DRAG_RANGE_OFFSET = 10;
  private Animator currentAnimation = null;
  private View thumbView;
  private float translationY = 0;
  public boolean inInteractionMode = false;

  public DraggableExpandView(Context context) {
    this(context, null, 0);
  }

  /**
   * Closes the view.
   */
  public void close() {
    close(false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    TransformedMotionEvent mEvent = TransformedMotionEvent.obtain(event);
    if (mEvent.isCheckpoint()) {
      float[] pos = mEvent.getPosition(0);
      float[] range = thumbRange();
      // A gesture is taken over only when it starts inside the thumb band, widened by 10dp on each
      // side; otherwise it is passed on.
      if (pos[1] < range[0] || pos[1] > range[1]) {
        inInteractionMode = false;
        return super.onTouchEvent(event);
      } else {
        inInteractionMode = true;
        inStartY = getTranslationY();
        return true;
      }

    } else if (mEvent.isRelease()) {
      inInteractionMode = false;
      // The view snaps to the nearer end: dragged below half height it closes, otherwise it opens.
      if (getTranslationY() > getMeasuredHeight() / 2) {
        close();
      } else {
        open();
      }
      return true;
    }



    if (inInteractionMode) {
      TransformedMotionEvent.TransformDiff diff = mEvent.obtainTransformDifference();

      float newY = inStartY + diff.yDiff;
      diff.recycle();
      // The translation is clamped between 0 (open) and the closed position, where only the thumb
      // still shows.
      setTranslationY(Math.min(Math.max(getOpenPos(), newY), getClosePos()));

      return true;
    } else {
      mEvent.recycle();
      return super.onTouchEvent(event);
    }
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);

    if (thumbView == null) {
      // The first added child triggers this lookup; after a match it is cached.
      thumbView = findViewById(R.id.draggerThumb);
    }
  }

  /**
   * Open the view
   */
  public void open() {
    if (currentAnimation != null) {
      currentAnimation.cancel();
    }
    AnimatorSet set = new AnimatorSet();
    // Animating "translationY" calls the overridden setter, which moves the children rather than
    // this container.
    Animator t = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), getOpenPos());
    set.playTogether(t);
    set.setDuration(400);
    set.start();
    currentAnimation = set;

  }

  @Override
  public void setTranslationY(float translationY) {
    // The container itself stays in place; only its children are shifted, and the value is stored
    // for getTranslationY and the thumb hit test.
    this.translationY = translationY;
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      getChildAt(i).setTranslationY(translationY);
    }

  }

  /**
   * The region of the y thumb.
   *
   * @return an array of size two with the y thumbs startpoint and end point
   */
  public float[] thumbRange() {
    // This is in container coordinates and includes the current shift; thumbView must be set first
    // or this throws.
    return new float[] {
        translationY + thumbView.getTop() - uiDensity * DRAG_RANGE_OFFSET,
        translationY + thumbView.getBottom() + uiDensity * DRAG_RANGE_OFFSET
    };
  }

  public DraggableExpandView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Closes the view.
   *
   * @param fast should be the close animation should be executed fast
   */
  public void close(boolean fast) {
    if (currentAnimation != null) {
      currentAnimation.cancel();
    }
    AnimatorSet set = new AnimatorSet();
    Animator t = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), getClosePos());

    set.playTogether(t);
    set.setDuration(fast ? 10 : 400);
    set.start();
    currentAnimation = set;
  }

  public DraggableExpandView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private float getClosePos() {
    // When closed, the thumb rests at the bottom edge; without a thumb the view closes fully.
    int value = getMeasuredHeight() - (thumbView != null ? thumbView.getMeasuredHeight() : 0);
    return value;
  }

  private float getOpenPos() {
    return 0;
  }

  @Override
  public float getTranslationY() {
    return translationY;
  }

  @Deprecated
  public float[] thumpRange() {
    return thumbRange();
  }
}
