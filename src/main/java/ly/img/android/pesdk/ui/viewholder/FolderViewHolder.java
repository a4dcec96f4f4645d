/*
 * Shows a folder item with a label and a thumbnail, and marks the whole cell selected while the
 * folder is open. Taps dispatch only an item click, and setSelectedState is empty, so the open
 * state set in bindData is the only selection shown. Without a static thumbnail, the image view is
 * hidden at zero alpha until the two-argument bindData applies the bitmap and makes the view
 * opaque.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.FolderItem;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

@Keep
public class FolderViewHolder extends DataSourceListAdapter.DataSourceViewHolder<FolderItem, Bitmap> implements View.OnClickListener {
    private final TextView textView;
    private final ImageSourceView imageView;
    public final View contentHolder;

    @Keep
    public FolderViewHolder(@NonNull View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.label);
        imageView = (ImageSourceView) view.findViewById(R.id.image);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        receiveTouches = true;
    }

    @Override
    protected Bitmap createAsyncData(FolderItem item) {
        // Returns null for static thumbnails; otherwise a bitmap sized 64 times uiDensity,
        // rounded, e.g. 192 for a density of 3.
        return item.hasStaticThumbnail() ? null : item.getThumbnailBitmap(Math.round(uiDensity * 64));
    }

    @Override
    protected void bindData(FolderItem item) {
        itemView.setContentDescription(item.getName());
        itemView.setSelected(item.isOpen());
        if (textView != null) {
            textView.setText(item.getName());
        }

        if (imageView != null) {
            if (item.hasStaticThumbnail()) {
                imageView.setAlpha(1.0f);
                ImageSource imageSource = item.getThumbnailSource();
                imageView.setImageSource(imageSource);
            } else {
                imageView.setAlpha(0.0f);
            }
        }
    }

    @Override
    protected void bindData(FolderItem item, Bitmap bitmap) {
        ImageView imageView = this.imageView;
        if (imageView != null) {
            imageView.setAlpha(1.0f);
            // The view is made opaque and given the bitmap even when the bitmap is null, which
            // leaves an empty visible image.
            this.imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        dispatchOnItemClick();
    }

    @Override
    public void setSelectedState(boolean selected) {

    }
}
