/*
 * Describes a tool option identified by an int instead of a string id, named by text or a string
 * resource, with an optional icon. Options are selectable and drawn with the option layout. An
 * enabled flag starts true and callers can switch it.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;

/**
 * An option of a tool, identified by a number; it can be switched off.
 */
public class OptionItem extends AbstractItem {
    public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>() {
        @Override
        public OptionItem createFromParcel(Parcel source) {
            return new OptionItem(source);
        }

        @Override
        public OptionItem[] newArray(int size) {
            return new OptionItem[size];
        }
    };

    /**
     * Written after the superclass fields in writeToParcel, and read in that same order by the
     * parcel constructor.
     */
    private final int id;
    /**
     * Not written to the parcel, so an option read from a parcel starts enabled.
     */
    private boolean enabled = true;

    public OptionItem(int id) {
        this(id, (String) null);
    }

    public OptionItem(int id, String name) {
        this(id, name, null);
    }

    public OptionItem(int id, String name, ImageSource icon) {
        super(name, icon);
        this.id = id;
    }

    public OptionItem(int id, @StringRes int nameRes) {
        this(id, nameRes, null);
    }

    public OptionItem(int id, @StringRes int nameRes, ImageSource icon) {
        super(nameRes, icon);
        this.id = id;
    }

    protected OptionItem(Parcel in) {
        super(in);
        this.id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the class and the id count: two options of the same class with id 3 are equal even
        // if their names or enabled states differ. hashCode returns the id, so equal options hash
        // alike.
        return id == ((OptionItem) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
