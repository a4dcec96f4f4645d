package ly.img.android.pesdk.ui.widgets

/**
 * Default seek-done callback, does nothing.
 */
private object TrimSliderOnSeekDone : ((TrimSlider.DraggedThump) -> Unit) {
  /**
   * Ignores the dragged thumb value.
   */
  override fun invoke(resolvedThumbs: TrimSlider.DraggedThump) {

  }
}
