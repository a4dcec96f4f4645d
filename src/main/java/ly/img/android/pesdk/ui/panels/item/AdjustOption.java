package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * An option of the adjustment tool: one colour adjustment, chosen by its id, or the reset (14).
 */
public class AdjustOption extends OptionItem {
    /**
     * Only the OptionItem fields are parcelled; this class adds none.
     */
    public static final Creator<AdjustOption> CREATOR = new Creator<AdjustOption>() {
        @Override
        public AdjustOption createFromParcel(Parcel source) {
            return new AdjustOption(source);
        }

        @Override
        public AdjustOption[] newArray(int size) {
            return new AdjustOption[size];
        }
    };

    public AdjustOption(int id, @StringRes int nameRes, ImageSource icon) {
        super(id, nameRes, icon);
    }

    /**
     * Reads exactly what OptionItem wrote.
     */
    protected AdjustOption(Parcel in) {
        super(in);
    }
}
