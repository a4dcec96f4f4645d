package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * A {@link RelativeLayout} to disable all {@link MotionEvent}s during loading and exporting
 */
public class EditorRootView extends RelativeLayout {
  public EditorRootView(Context context) {
    this(context, null, 0);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A missing state handler is only logged, so the view still works but never reacts to progress
    // events.
    try {
      StateHandler
          .findInViewContext(getContext())
          .registerSettingsEventListener(this);
    } catch (StateHandler.StateHandlerNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    try {
      StateHandler
          .findInViewContext(getContext())
          .unregisterSettingsEventListener(this);
    } catch (StateHandler.StateHandlerNotFoundException e) {
      e.printStackTrace();
    }
    super.onDetachedFromWindow();
  }

  public EditorRootView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public EditorRootView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    // Only this constructor enables the view explicitly; the enabled state is then driven by the
    // progress events.
    setEnabled(true);
  }

  /**
   * Disable / Enable this Layout depending on the export state
   *
   * @param state the export state
   */
  @OnEvent({"ProgressState.EXPORT_START", "ProgressState.EXPORT_FINISH"})
  public void onExportStateChanged(ProgressState state) {
    setEnabled(!state.isExportRunning());
  }

  /**
   * catch all MotionEvents when view is disabled
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // While disabled, every touch is intercepted and consumed so no child receives it during
    // loading or export.
    return !isEnabled() || super.onInterceptTouchEvent(ev);
  }

  /**
   * Enable / Disable this Layout depending on the loading data state
   *
   * @param state the loading data state
   */
  @OnEvent({"ProgressState.LOADING_START", "ProgressState.LOADING_FINISH", })
  public void onLoadingDataStateChanged(ProgressState state) {
    setEnabled(!state.isLoadingDataRunning());
  }

  /**
   * catch all MotionEvents when view is disabled
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While disabled, events are reported as handled so they do not reach views behind this one.
    return !isEnabled() || super.onTouchEvent(event);
  }
}
