package ly.img.android.pesdk.ui.activity;

import android.os.Bundle;

import ly.img.android.acs.GlCameraPreview;

/**
 * The camera preview that {@link CameraPreviewBuilder} starts: the camera's picture on the whole
 * screen, running while the activity is in front.
 */
public class CameraPreviewActivity extends ImgLyActivity {
    private GlCameraPreview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        readStateHandler(savedInstanceState);
        super.onCreate(savedInstanceState);
        preview = new GlCameraPreview(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed after super.onResume and paused before super.onPause, so the preview runs only
        // while the activity is resumed.
        preview.resume();
    }

    @Override
    protected void onPause() {
        preview.pause();
        super.onPause();
    }
}
