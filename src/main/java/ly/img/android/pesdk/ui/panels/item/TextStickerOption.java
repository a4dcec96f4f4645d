/*
 * Describes one button in a text-sticker option list. An integer option id is turned into a label
 * string resource and a thumbnail icon, and both are passed with the id to the OptionItem
 * superclass. TextStickerQuickOption reuses the same id-to-label table, so both lists show
 * matching labels. Items use the plain option layout, are never selectable, and are parcelled
 * entirely by the superclass.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;

public class TextStickerOption extends OptionItem {

    /**
     * Rebuilds items from a Parcel through the protected constructor, which reads back only what
     * OptionItem wrote, since this class adds no fields of its own.
     */
    public static final Parcelable.Creator<TextStickerOption> CREATOR = new Parcelable.Creator<TextStickerOption>() {
        public TextStickerOption createFromParcel(Parcel source) {
            return new TextStickerOption(source);
        }

        public TextStickerOption[] newArray(int size) {
            return new TextStickerOption[size];
        }
    };

    protected TextStickerOption(Parcel in) {
        super(in);
    }

    public TextStickerOption(int option) {
        // Arguments are evaluated left to right, so an id outside 0..13 throws in getNameRes
        // before any icon is looked up. Ids with no entry in getThumbnailResId, such as 3 (color),
        // pass resource id 0 as the icon.
        super(option, getNameRes(option), ImageSource.create(getThumbnailResId(option)));
    }

    // Maps an option id (0..13) to its label string resource.
    public static int getNameRes(int option) {
        switch (option) {
            case 0:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_add;
            case 1:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_edit;
            case 2:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_font;
            case 3:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_color;
            case 4:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_backgroundColor;
            case 5:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_alignment;
            case 6:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_flipH;
            case 7:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_flipV;
            case 8:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_bringToFront;
            case 9:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_delete;
            case 10:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_straighten;
            // Undo and redo labels come from the common UI strings, while every other label comes
            // from the text module's strings.
            case 11:
                return ly.img.android.pesdk.ui.R.string.pesdk_common_button_undo;
            case 12:
                return ly.img.android.pesdk.ui.R.string.pesdk_common_button_redo;
            case 13:
                return ly.img.android.pesdk.ui.text.R.string.pesdk_text_button_duration;
            // Any other id, negatives included, fails with an unchecked RuntimeException that has
            // no message.
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Only ids 2, 6, 7, 8, 9 and 13 have a dedicated icon. Every other id falls out of the switch
     * and gets 0.
     */
    private static int getThumbnailResId(int option) {
        switch (option) {
            case 6:
                return ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_flip_horizontal;
            case 7:
                return ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_flip_vertical;
            case 2:
                return ly.img.android.pesdk.ui.text.R.drawable.imgly_icon_font;
            case 13:
                return ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_sprite_duration;
            case 8:
                return ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_bring_to_front;
            case 9:
                return ly.img.android.pesdk.ui.R.drawable.imgly_icon_delete;

        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Bitmap getThumbnailBitmap(int height) {
        return super.getThumbnailBitmap(height);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    /**
     * Returns true for every option id, whatever icon was resolved.
     */
    @Override
    public boolean hasStaticThumbnail() {
        return true;
    }

    /**
     * Returns false for every option, so these items are never marked as selected.
     */
    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Nothing beyond the superclass is written, so the Parcel constructor needs only super(in) to
     * restore the item.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
