package ly.img.android.acs;

/**
 * The camera screen's parts.
 */
public final class CameraView {
    private CameraView() {
    }

    /**
     * A view that shows the camera's preview; its host pauses and resumes it with the screen.
     */
    public interface Preview {
        void pause();

        void resume();

        void onSurfaceChanged(int width, int height);
    }
}
