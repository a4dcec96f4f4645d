/*
 * Describes the text alignment option. It holds a Paint.Align and picks its icon from it: left,
 * right, or centre for any other value. The alignment is parceled as its enum ordinal after the
 * superclass fields.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.text.R;

/**
 * The alignment option of the text options; its icon shows the current alignment.
 */
public class TextStickerAlignOption extends TextStickerOption {
    public static final Parcelable.Creator<TextStickerAlignOption> CREATOR = new Parcelable.Creator<TextStickerAlignOption>() {
        public TextStickerAlignOption createFromParcel(Parcel source) {
            return new TextStickerAlignOption(source);
        }

        public TextStickerAlignOption[] newArray(int size) {
            return new TextStickerAlignOption[size];
        }
    };

    private Paint.Align align;

    public TextStickerAlignOption(int option, Paint.Align align) {
        super(option);
        setAlign(align);
    }

    protected TextStickerAlignOption(Parcel in) {
        super(in);
        // Sets the field without calling setAlign, so no icon is chosen here. The ordinal maps
        // back through Paint.Align's order, so 1 gives CENTER.
        align = Paint.Align.values()[in.readInt()];
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
        // A null align throws here, as any Java switch on a null enum does.
        switch (align) {
            case LEFT: setThumbnailSource(ImageSource.create(R.drawable.imgly_icon_text_align_left)); break;
            case RIGHT: setThumbnailSource(ImageSource.create(R.drawable.imgly_icon_text_align_right)); break;
            default: setThumbnailSource(ImageSource.create(R.drawable.imgly_icon_text_align_center));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(align.ordinal());
    }
}
