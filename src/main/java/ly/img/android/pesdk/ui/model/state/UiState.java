package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;

/**
 * The UI's view of the tool stack: the title of the current tool.
 */
public class UiState extends ImglyState {
    @Nullable
    private TitleData title;

    public void setToolState(UiStateMenu menuState) {
        PanelData panelData = menuState.getCurrentPanelData();
        // The title is null when no tool is open or no title is registered for the current tool's
        // id.
        title = panelData != null ? UiStateMenu.getTitleData(panelData.getId()) : null;
    }

    @Nullable
    public TitleData getTitle() {
        return title;
    }
}
