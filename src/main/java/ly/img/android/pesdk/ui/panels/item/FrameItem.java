package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset;
import ly.img.android.pesdk.backend.frame.FrameImageGroup;
import ly.img.android.pesdk.backend.frame.FrameLayoutMode;
import ly.img.android.pesdk.backend.frame.FrameTileMode;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.ui.R;

/**
 * A frame of the frame list; its FrameAsset is found in the asset config by the item's id.
 */
public class FrameItem extends AbstractIdItem {
    /**
     * Parcel finds this field by name, so it must stay public, static and called CREATOR.
     */
    public static final Creator<FrameItem> CREATOR = new Creator<FrameItem>() {
        @Override
        public FrameItem createFromParcel(Parcel in) {
            return new FrameItem(in);
        }

        @Override
        public FrameItem[] newArray(int size) {
            return new FrameItem[size];
        }
    };

    public FrameItem(String id, @StringRes int name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    public FrameItem(String id, @Nullable String name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    protected FrameItem(Parcel in) {
        super(in);
    }

    /**
     * A frame whose asset is not registered yet (as that of the basic frame pack) is registered as a
     * plain frame of its own image, stretched along each side of the crop.
     */
    @Override
    protected AbstractAsset createAsset() {
        // Without a thumbnail there is no image to build a frame from, so no asset is made.
        if (getThumbnailSource() == null) return null;
        // One stretched image group serves all four sides of the frame.
        FrameImageGroup side = new FrameImageGroup(getThumbnailSource(), FrameTileMode.Stretch);
        return new FrameAsset(getId(), new CustomPatchFrameAsset(FrameLayoutMode.HorizontalInside, side, side, side, side), 0.1f);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public boolean isSelectable() {
        // Selectable, so the list marks the chosen frame.
        return true;
    }
}
