/*
 * List item for a color taken with a pipette. It keeps a ColorPickerAsset whose color can be
 * changed after creation, plus the last pipette position on the image. Each constructor hands a
 * ColorPickerAsset to ColorItem and then fetches it back through super.getData(), so both classes
 * refer to the same asset object. The thumbnail, equality and hash code follow this asset's
 * current color.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.config.ColorAsset;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;

public class ColorPipetteItem extends ColorItem {
    public static final Creator<ColorPipetteItem> CREATOR = new Creator<ColorPipetteItem>() {
        @Override
        public ColorPipetteItem createFromParcel(Parcel in) {
            return new ColorPipetteItem(in);
        }

        @Override
        public ColorPipetteItem[] newArray(int size) {
            return new ColorPipetteItem[size];
        }
    };


    private ColorPickerAsset data;
    /**
     * -1 marks that no pipette position has been recorded yet.
     */
    private float pipettePositionX = -1, pipettePositionY = -1;

    public ColorPipetteItem(String name) {
        super(name, new ColorPickerAsset(0));
        // super.getData() reads ColorItem's field and returns the asset just passed in, so the
        // cast holds here.
        this.data = (ColorPickerAsset) super.getData();
    }

    public ColorPipetteItem(int resId) {
        super(resId, new ColorPickerAsset(0));
        this.data = (ColorPickerAsset) super.getData();
    }

    protected ColorPipetteItem(Parcel in) {
        super(in);
        // The cast holds for parcels written by this class: ColorItem wrote the asset from
        // getData(), a ColorPickerAsset, and reads back that same type.
        this.data = (ColorPickerAsset) super.getData();
    }


    @Override
    public ColorAsset getData() {
        return data;
    }

    public void setColor(int color) {
        data.setColor(color);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_color_pipette;
    }

    @Override
    public boolean hasStaticThumbnail() {
        return false;
    }

    @Override
    public Bitmap getThumbnailBitmap(int size) {
        final int color = data.getColor();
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
        return o instanceof ColorPipetteItem && data.equals(((ColorPipetteItem) o).data);
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return ColorViewHolder.class;
    }


    public float getPipettePositionX() {
        return pipettePositionX;
    }

    public void setPipettePositionX(float pipettePositionX) {
        this.pipettePositionX = pipettePositionX;
    }

    public float getPipettePositionY() {
        return pipettePositionY;
    }

    public void setPipettePositionY(float pipettePositionY) {
        this.pipettePositionY = pipettePositionY;
    }

    public boolean hasLastPipettePosition() {
        // Both coordinates must be above zero, so the initial (-1, -1) and a point such as (0, 50)
        // both count as no position.
        return pipettePositionX > 0 && pipettePositionY > 0;
    }

    /**
     * Color asset whose getColor reads a field of its own, which setColor changes, so the picked
     * color can be updated in place.
     */
    public static class ColorPickerAsset extends ColorAsset {
        public static final Creator<ColorPickerAsset> CREATOR = new Creator<ColorPickerAsset>() {
            @Override
            public ColorPickerAsset createFromParcel(Parcel in) {
                return new ColorPickerAsset(in);
            }

            @Override
            public ColorPickerAsset[] newArray(int size) {
                return new ColorPickerAsset[size];
            }
        };

        private int color;

        protected ColorPickerAsset(int color) {
            super(color);
        }

        protected ColorPickerAsset(Parcel in) {
            super(in);
            // Once the parent state is read, this field copies the color that ColorAsset restored.
            color = super.getColor();
        }

        @Override
        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Beyond matching classes, both the ColorAsset state and this field's color must
            // agree.
            if (!super.equals(o)) return false;

            ColorPickerAsset that = (ColorPickerAsset) o;

            return color == that.color;

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only ColorItem's fields, so a copy rebuilt by CREATOR starts with the pipette
        // position at (-1, -1).
        super.writeToParcel(dest, flags);
    }
}
