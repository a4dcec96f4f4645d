/*
 * Describes a colour option of the text options. It holds one packed ARGB colour that callers can
 * change, parceled after the superclass fields, and its thumbnail is built from that colour and
 * reported as not static.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorInt;

/**
 * A colour option of the text options (text or background colour); its thumbnail shows the colour.
 */
public class TextStickerColorOption extends TextStickerOption {
    public static final Parcelable.Creator<TextStickerColorOption> CREATOR = new Parcelable.Creator<TextStickerColorOption>() {
        public TextStickerColorOption createFromParcel(Parcel source) {
            return new TextStickerColorOption(source);
        }

        public TextStickerColorOption[] newArray(int size) {
            return new TextStickerColorOption[size];
        }
    };

    @ColorInt
    private int color;

    public TextStickerColorOption(int option, @ColorInt int color) {
        super(option);
        this.color = color;
    }

    protected TextStickerColorOption(Parcel in) {
        super(in);
        color = in.readInt();
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    @Override
    public boolean hasStaticThumbnail() {
        return false;
    }

    @Override
    public Bitmap getThumbnailBitmap(int height) {
        // The height is ignored: the bitmap is a single pixel of the colour, so 0x80000000 gives
        // one half-transparent black pixel.
        return Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must match the parcel constructor, which reads the colour right after super(in).
        dest.writeInt(color);
    }
}
