package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.ui.sticker.R;

/**
 * A sticker of a sticker category; its asset is found in the asset config by the item's id.
 */
public class ImageStickerItem extends AbstractIdItem {
    /**
     * Parcel finds this field by name, so it must stay public, static and called CREATOR.
     */
    public static final Creator<ImageStickerItem> CREATOR = new Creator<ImageStickerItem>() {
        @Override
        public ImageStickerItem createFromParcel(Parcel in) {
            return new ImageStickerItem(in);
        }

        @Override
        public ImageStickerItem[] newArray(int size) {
            return new ImageStickerItem[size];
        }
    };

    public ImageStickerItem(String id, @StringRes int name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    public ImageStickerItem(String id, @Nullable String name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    protected ImageStickerItem(Parcel in) {
        super(in);
    }

    /** An item for a sticker asset, shown by the sticker itself. */
    public static ImageStickerItem createFromAsset(ImageStickerAsset asset) {
        // The cast picks the String-name constructor, so the item has no name. The sticker's own
        // image doubles as the thumbnail.
        return new ImageStickerItem(asset.getId(), (String) null, asset.getStickerSource());
    }

    /**
     * A sticker whose asset is not registered yet (as those of the sticker packs) is registered as a
     * plain sticker of its own image.
     */
    @Override
    protected AbstractAsset createAsset() {
        // Without a thumbnail there is no image to register, so no asset is made.
        return getThumbnailSource() == null ? null : new ImageStickerAsset(getId(), getThumbnailSource());
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_sticker;
    }

    @Override
    public boolean isSelectable() {
        // Not selectable, so the list never marks a sticker as the chosen one.
        return false;
    }
}
