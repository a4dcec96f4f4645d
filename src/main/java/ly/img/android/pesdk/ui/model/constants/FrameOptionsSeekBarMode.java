package ly.img.android.pesdk.ui.model.constants;

/**
 * What the frame tool's slider sets, with the option id that shows it and the slider's range.
 */
public enum FrameOptionsSeekBarMode {
    /**
     * NONE has id -1, so it matches no option. All three slider ranges are 0 to 1.
     */
    NONE(-1, 0f, 1f),
    WIDTH(3, 0f, 1f),
    OPACITY(4, 0f, 1f);

    public final int id;
    public final float min;
    public final float max;

    FrameOptionsSeekBarMode(int id, float min, float max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }
}
