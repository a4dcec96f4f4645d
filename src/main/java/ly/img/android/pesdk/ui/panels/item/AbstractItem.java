/*
 * Base for entries shown in the editor's option lists. Each item carries a display name, an
 * optional thumbnail source and a dirty flag, and tells the list adapter which layout and view
 * holder class to use. A name can also come from a string resource, resolved through
 * PESDK.getAppResource() when the item is built. Thumbnails are drawn from the source as square
 * bitmaps. The name and source go through a Parcel in a fixed order, and subclasses extend it by
 * appending their own fields.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;

import androidx.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

public abstract class AbstractItem implements DataSourceInterface {
    /**
     * Flavor keys passed to getLayout(String) so a subclass can pick a layout for each list
     * context; the base version ignores them.
     */
    public static final String FLAVOR_OPTION_LIST = "FLAVOR_OPTION_LIST";
    public static final String FLAVOR_OPTION_LIST_FOLDER_SUBITEM = "FLAVOR_OPTION_LIST_FOLDER_SUBITEM";
    public static final String FLAVOR_QUICK_OPTION_LIST = "FLAVOR_QUICK_OPTION_LIST";
    public static final String FLAVOR_QUICK_OPTION_LIST_FOLDER_SUBITEM = "FLAVOR_QUICK_OPTION_LIST_FOLDER_SUBITEM";

    private String name;
    private ImageSource thumbnailSource;
    /**
     * Starts true, so a new item counts as changed until setDirtyFlag(false) is called.
     */
    protected boolean isDirty = true;

    protected static final int ORIGINAL_THUMBNAIL_SIZE = -1;

    protected AbstractItem() {
    }

    protected AbstractItem(String name) {
        this(name, null);
    }

    protected AbstractItem(String name, ImageSource t) {
        this.name = name;
        this.thumbnailSource = t;
    }

    protected AbstractItem(int resId) {
        this(PESDK.getAppResource().getString(resId), null);
    }

    protected AbstractItem(int resId, ImageSource t) {
        this(PESDK.getAppResource().getString(resId), t);
    }


    /**
     * The name of this item.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnailSource(@NonNull ImageSource thumbnailSource) {
        this.thumbnailSource = thumbnailSource;
    }

    /**
     * Creates the source from the thumbnail resource id if none is set yet.
     *
     * @return the thumbnail source
     */
    public ImageSource getThumbnailSource() {
        // The base getThumbnailResId reads the resource id from thumbnailSource itself, so this
        // branch only builds a source when a subclass overrides getThumbnailResId to return a
        // nonzero id.
        if (thumbnailSource == null && getThumbnailResId() != 0) {
            thumbnailSource = ImageSource.create(getThumbnailResId());
        }
        return thumbnailSource;
    }

    /**
     * Asks the source for a bitmap of size by size, or returns null when no thumbnail source is
     * set.
     */
    public Bitmap getThumbnailBitmap(int size) {
        return createThumbnailBitmap(size);
    }

    public Bitmap getThumbnailBitmap() {
        return getThumbnailBitmap(ORIGINAL_THUMBNAIL_SIZE);
    }

    public int getThumbnailResId() {
        return thumbnailSource != null ? thumbnailSource.getResourceId() : 0;
    }

    public boolean hasStaticThumbnail() {
        return thumbnailSource != null;
    }

    public boolean hasThumbnail() {
        return thumbnailSource != null;
    }

    @Override
    public void onBind(View itemView) {

    }

    @Override
    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public void setDirtyFlag(boolean isDirty) {
        this.isDirty = isDirty;
    }

    private Bitmap createThumbnailBitmap(int size) {
        return thumbnailSource != null ? thumbnailSource.getBitmap(size, size, false
        ) : null;
    }

    public boolean isClickable() {
        return true;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int getLayout();

    @Override
    public int getLayout(String flavor) {
        return getLayout();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the thumbnail, and the Parcel constructor below reads them in
        // that same order; subclasses write their own fields after calling this.
        dest.writeString(this.name);
        dest.writeParcelable(this.thumbnailSource, flags);
    }

    protected AbstractItem(Parcel in) {
        this.name = in.readString();
        this.thumbnailSource = in.readParcelable(ImageSource.class.getClassLoader());
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass() {
        return DefaultViewHolder.class;
    }

}
