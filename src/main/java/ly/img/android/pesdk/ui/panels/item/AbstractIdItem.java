package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * Abstract class for items with an given ID.
 */
public abstract class AbstractIdItem extends AbstractItem {
    /**
     * Identity of the item. equals and hashCode use only this id, so two items with the same id
     * are equal whatever their name or thumbnail.
     */
    @NonNull
    protected final String id;

    protected static final int ORIGINAL_THUMBNAIL_SIZE = -1;

    protected AbstractIdItem(String id) {
        this(id, (String) null);
    }

    protected AbstractIdItem(String id, String name) {
        this(id, name, null);
    }

    protected AbstractIdItem(String id, String name, ImageSource t) {
        super(name, t);
        this.id = id;
    }

    protected AbstractIdItem(String id, int resId) {
        this(id, PESDK.getAppResource().getString(resId), null);
    }

    protected AbstractIdItem(String id, int resId, ImageSource t) {
        this(id, PESDK.getAppResource().getString(resId), t);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields are written first and the id last. The Parcel constructor reads in the
        // same order, so both must change together.
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
    }

    protected AbstractIdItem(Parcel in) {
        super(in);
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks up this item's asset in the given map by id. The result type follows the map's type
     * parameter. An item that can make its own asset ({@link #createAsset()}) registers it there
     * when none is registered yet.
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractAsset> T getData(ConfigMap<T> configMap) {
        T asset = configMap.get(getId());
        if (asset == null && (asset = (T) createAsset()) != null) {
            configMap.add(asset);
        }
        return asset;
    }

    /**
     * @return the asset this item stands for when none is registered under its id, or null (the
     * default)
     */
    @Nullable
    protected AbstractAsset createAsset() {
        return null;
    }

    /**
     * The unique id of the item.
     */
    @NonNull
    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so items of different subclasses are never equal even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractIdItem that = (AbstractIdItem) o;

        return getId().equals(that.getId());

    }
}
