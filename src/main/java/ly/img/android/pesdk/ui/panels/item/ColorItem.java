/*
 * List item for a single color held in a ColorAsset. It has no image thumbnail: its thumbnail
 * bitmap is built from the asset's color instead. Equality and hash code follow the asset, and the
 * asset is parcelled after the base item's name and thumbnail source.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.config.ColorAsset;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;

public class ColorItem extends AbstractItem {
    private ColorAsset data;

    public static final Creator<ColorItem> CREATOR = new Creator<ColorItem>() {
        @Override
        public ColorItem createFromParcel(Parcel source) {
            return new ColorItem(source);
        }

        @Override
        public ColorItem[] newArray(int size) {
            return new ColorItem[size];
        }
    };


    protected ColorItem(Parcel in) {
        super(in);
        data = in.readParcelable(ColorAsset.class.getClassLoader());
    }


    public ColorItem(String name, ColorAsset data) {
        super(name);
        this.data = data;
    }

    public ColorItem(int resId, ColorAsset data) {
        super(resId);
        this.data = data;
    }

    public ColorAsset getData() {
        return data;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_color;
    }

    @Override
    public boolean hasStaticThumbnail() {
        return false;
    }

    @Override
    public Bitmap getThumbnailBitmap(int size) {
        final int color = data.getColor();
        // The size is ignored: the result is always a 1 by 1 ARGB_8888 bitmap of the color, so a
        // request for 64 still yields one pixel, and only the first array entry is used.
        return Bitmap.createBitmap(new int[]{color, color}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getThumbnailBitmap() {
        return getThumbnailBitmap(1);
    }


    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorItem && data.equals(((ColorItem) o).data);
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return ColorViewHolder.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Goes through getData() rather than the field, so a subclass that overrides getData
        // decides which asset is written.
        dest.writeParcelable(this.getData(), flags);
    }

}
