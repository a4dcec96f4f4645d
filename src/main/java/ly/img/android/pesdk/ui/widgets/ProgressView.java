/*
 * Shows a spinner popup with a status line while the editor exports or loads data, and hides it
 * otherwise. The constructors inflate the layout, keep its text view, and then register with the
 * context's state handler, so the annotated methods receive progress events. Start and finish
 * events set visibility and a generic message, while progress events replace the text with a
 * percentage.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;

public class ProgressView extends ImgLyUIRelativeContainer {

    private TextView textView;

    private Resources resources;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = getResources();

        LayoutInflater inflater = ImgLyActivity.getInflater(getContext());
        inflater.inflate(R.layout.imgly_popup_activity_spinner, this);
        textView = (TextView) findViewById(R.id.progress);
        // Runs after inflation, so textView is already set when any event handler can use it.
        initSateHandler();
    }

    protected void initSateHandler() {
        try {
            // Skipped in the layout editor preview; elsewhere a missing handler is rethrown
            // unchecked and construction fails.
            if(!isInEditMode())
                StateHandler.findInViewContext(getContext()).registerSettingsEventListener(this);
        } catch (StateHandler.StateHandlerNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    @OnEvent(value = "ProgressState.EXPORT_PROGRESS")
    protected void onExportProgressChanged(ProgressState progressState) {
        // Only the text changes here; visibility is left to the start and finish handler.
        if (progressState.isExportRunning()) {
            // Truncates to one decimal place of a percent: 0.12345 times 1000 is 123.45, cast to
            // 123, then divided by 10 gives 12.3, shown as "12.3%".
            float progress = (int) (progressState.getExportProgress() * 1000f) / 10f;
            String progressText = progress + "%";
            String text = resources.getString(R.string.pesdk_editor_text_exportProgress, progressText);
            textView.setText(text);
        }
    }

    @OnEvent(value = {
            "ProgressState.EXPORT_START", "ProgressState.EXPORT_FINISH",
            "ProgressState.LOADING_START", "ProgressState.LOADING_FINISH",
    })
    protected void onExportStateChanged(ProgressState progressState) {
        boolean isExportRunning = progressState.isExportRunning();
        boolean isLoadingRunning = progressState.isLoadingDataRunning();

        // Export wins: if both export and loading run, the export message shows, and the view
        // hides only when neither runs.
        if (isExportRunning) {
            textView.setText(R.string.pesdk_editor_text_exportProgressUnknown);
            setVisibility(VISIBLE);
        } else if (isLoadingRunning) {
            textView.setText(R.string.pesdk_editor_text_loadProgressUnknown);
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
