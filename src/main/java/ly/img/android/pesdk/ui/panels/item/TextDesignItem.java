/*
 * Describes one text design layout of a list: a selectable entry keyed by a string id, named by a
 * string or a string resource, with an optional thumbnail and drawn with the option layout. It
 * adds no fields, so parceling and the view holder come from the superclass.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;

/**
 * A text design layout of the layout list; its TextDesign asset is found in the asset config by the item's id.
 */
public class TextDesignItem extends AbstractIdItem {
    public static final Creator<TextDesignItem> CREATOR = new Creator<TextDesignItem>() {
        @Override
        public TextDesignItem createFromParcel(Parcel in) {
            return new TextDesignItem(in);
        }

        @Override
        public TextDesignItem[] newArray(int size) {
            return new TextDesignItem[size];
        }
    };

    /**
     * Here the int is a string resource id for the name.
     */
    public TextDesignItem(String id, @StringRes int name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    public TextDesignItem(String id, @Nullable String name, @Nullable ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    protected TextDesignItem(Parcel in) {
        super(in);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
