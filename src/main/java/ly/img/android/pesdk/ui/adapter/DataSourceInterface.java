package ly.img.android.pesdk.ui.adapter;

import android.os.Parcelable;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * An entry of a {@link DataSourceListAdapter}: its name, its layout and the view holder that binds it.
 */
public interface DataSourceInterface extends Parcelable {
    String getName();

    @LayoutRes
    int getLayout();

    @LayoutRes
    int getLayout(String flavor);

    boolean isSelectable();

    /**
     * The adapter clears this after every bind.
     */
    boolean isDirty();

    void setDirtyFlag(boolean isDirty);

    void onBind(View itemView);

    /**
     * The adapter creates this class by reflection, so it needs a public constructor taking the
     * item View.
     */
    @NonNull
    Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass();
}
