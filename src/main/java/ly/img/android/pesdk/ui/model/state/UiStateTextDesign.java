package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.jetbrains.annotations.NotNull;

/**
 * The UI state of the text design tool.
 * It should retain the last text color and last layout from the last time we edited a text design
 * and which is stored here.
 */
public class UiStateTextDesign extends ImglyState {
    /**
     * This stays null until onBind runs, so the getters below need a bound state.
     */
    private UiConfigTextDesign uiConfigTextDesign = null;


    /**
     * A null field means no value has been chosen yet. The first getter call fills it from
     * UiConfigTextDesign's default and keeps it.
     */
    private String layoutId = null;
    private Integer textColor = null;


    @Override
    protected void onBind(@NonNull @NotNull StateHandler stateHandler) {
        uiConfigTextDesign = stateHandler.getStateModel(UiConfigTextDesign.class);
    }

    @NonNull
    public String getLatestUsedLayoutId() {
        if (layoutId == null) {
            layoutId = uiConfigTextDesign.getDefaultLayout();
        }
        return layoutId;
    }

    public int getLatestUsedTextColor() {
        if (textColor == null) {
            textColor = uiConfigTextDesign.getDefaultTextColor();
        }
        // The Integer is unboxed here, which is why null has to be replaced by the default first.
        return textColor;
    }

    public UiStateTextDesign setLayoutId(@NonNull String layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public UiStateTextDesign setTextColor(Integer textColor) {
        // Passing null makes the next getLatestUsedTextColor call fall back to the default again.
        this.textColor = textColor;
        return this;
    }


}
