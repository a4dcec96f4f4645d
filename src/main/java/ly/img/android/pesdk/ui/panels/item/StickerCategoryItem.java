/*
 * Describes a sticker category: a selectable entry, drawn with the category layout, that carries
 * its own list of sticker items. Parceling writes the superclass fields and then the list, and the
 * parcel constructor reads them in that same order.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.sticker.R;

/**
 * A sticker category of the sticker panel; a click shows its stickers in the grid.
 */
public class StickerCategoryItem extends AbstractIdItem {
    public static final Creator<StickerCategoryItem> CREATOR = new Creator<StickerCategoryItem>() {
        @Override
        public StickerCategoryItem createFromParcel(Parcel in) {
            return new StickerCategoryItem(in);
        }

        @Override
        public StickerCategoryItem[] newArray(int size) {
            return new StickerCategoryItem[size];
        }
    };

    private final ArrayList<ImageStickerItem> stickerList;

    public StickerCategoryItem(String id, @StringRes int name, @Nullable ImageSource thumbnail, List<? extends ImageStickerItem> stickers) {
        super(id, name, thumbnail);
        // Copies the given list, so later changes to the caller's list do not reach the category.
        // A null list throws here.
        this.stickerList = new ArrayList<>(stickers);
    }

    public StickerCategoryItem(String id, @Nullable String name, @Nullable ImageSource thumbnail, List<? extends ImageStickerItem> stickers) {
        super(id, name, thumbnail);
        this.stickerList = new ArrayList<>(stickers);
    }

    protected StickerCategoryItem(Parcel in) {
        super(in);
        this.stickerList = new ArrayList<>();
        // readList fills the empty list with the values that writeList stored, loading their
        // classes through ImageStickerItem's class loader.
        in.readList(stickerList, ImageStickerItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(stickerList);
    }

    public List<ImageStickerItem> getStickerList() {
        // Returns the held list itself, so changes made through it change the category's stickers.
        return stickerList;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_sticker_category;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
