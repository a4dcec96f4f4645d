/*
 * Builds a compact quick-option item for a text sticker from the same integer option ids as
 * TextStickerOption. The label comes from TextStickerOption.getNameRes, the icon comes from this
 * class's own table, and the item is rendered with the quick-option layout.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;

public class TextStickerQuickOption extends OptionItem {

    public static final Parcelable.Creator<TextStickerQuickOption> CREATOR = new
            Parcelable.Creator<TextStickerQuickOption>() {
                public TextStickerQuickOption createFromParcel(Parcel source) {
                    return new TextStickerQuickOption(source);
                }

                public TextStickerQuickOption[] newArray(int size) {
                    return new TextStickerQuickOption[size];
                }
            };

    protected TextStickerQuickOption(Parcel in) {
        super(in);
    }

    public TextStickerQuickOption(int option) {
        // getNameRes runs first and throws for ids outside 0..13, so only those ids reach the icon
        // lookup here.
        super(option, TextStickerOption.getNameRes(option), ImageSource.create(getThumbnailResId(option)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_quick_option;
    }

    /**
     * Unlike TextStickerOption's table, this one never returns 0. The default label shares the
     * case 8 branch, so ids such as 2 (font) or 13 (duration) get the bring-to-front icon. It is
     * protected and static so subclasses can reuse it.
     */
    protected static int getThumbnailResId(int option) {
        switch (option) {
            case 1:
                return R.drawable.imgly_icon_edit;
            case 9:
                return R.drawable.imgly_icon_delete;
            case 10:
                return R.drawable.imgly_icon_straighten;
            case 6:
                return R.drawable.imgly_icon_horizontal_flip;
            case 7:
                return R.drawable.imgly_icon_vertical_flip;
            case 0:
                return R.drawable.imgly_icon_add;
            default:
            case 8:
                return R.drawable.imgly_icon_to_front;
        }
    }

    /**
     * Nothing extra is written, so the protected Parcel constructor restores the item through
     * super(in) alone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
