/*
 * Remembers the text tool's last used font id, text color, background color and alignment, and
 * falls back to the defaults of the bound UiConfigText for any value never set. Each getLatest
 * getter fills its field from the config on first use and keeps it after that. The fallback reads
 * uiConfigText, which stays null until onBind has run. The setters return this so calls can be
 * chained.
 */
package ly.img.android.pesdk.ui.model.state;

import android.graphics.Paint;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.jetbrains.annotations.NotNull;

/**
 * The UI state of the text tool.
 * It should retain the last used look settings like: TextColor, TextAlignment
 */
public class UiStateText extends ImglyState {
    private UiConfigText uiConfigText = null;


    private String fontId = null;
    private Integer textColor = null;
    private Integer textBackgroundColor = null;
    private Paint.Align textAlignment = null;


    @Override
    protected void onBind(@NonNull @NotNull StateHandler stateHandler) {
        uiConfigText = stateHandler.getStateModel(UiConfigText.class);
    }

    @NonNull
    public String getLatestUsedFontId() {
        if (fontId == null) {
            fontId = uiConfigText.getDefaultFontId();
        }
        return fontId;
    }

    public int getLatestUsedTextColor() {
        if (textColor == null) {
            textColor = uiConfigText.getDefaultTextColor();
        }
        return textColor;
    }

    public int getLatestUsedTextBackgroundColor() {
        if (textBackgroundColor == null) {
            textBackgroundColor = uiConfigText.getDefaultTextBackgroundColor();
        }
        return textBackgroundColor;
    }

    public Paint.Align getLatestTextAlignment() {
        if (textAlignment == null) {
            textAlignment = uiConfigText.getDefaultTextAlignment();
        }
        return textAlignment;
    }

    public UiStateText setFontId(@NonNull String fontId) {
        this.fontId = fontId;
        return this;
    }

    /**
     * Passing null clears the stored color, so the next getLatestUsedTextColor call reads the
     * config default again. The same holds for the other setters that take a nullable value.
     */
    public UiStateText setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }

    public UiStateText setTextBackgroundColor(Integer textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
        return this;
    }

    public UiStateText setTextAlignment(Paint.Align textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }
}
