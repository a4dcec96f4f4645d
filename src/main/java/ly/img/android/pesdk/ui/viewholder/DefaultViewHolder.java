/*
 * Shows a generic item as a label plus a thumbnail in an ImageSourceView; a tap on the content
 * area dispatches a selection and then an item click. bindData sets the name and either the static
 * thumbnail source or a cleared image. For items without a static thumbnail, createAsyncData
 * builds a ThumbnailResult, and the two-argument bindData applies it. A ThumbnailResult carries
 * either a bitmap or a drawable, because each constructor sets just one field.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

@Keep
public class DefaultViewHolder extends DataSourceListAdapter.DataSourceViewHolder<AbstractItem, DefaultViewHolder.ThumbnailResult> implements View.OnClickListener {
    private final TextView textView;
    private final ImageSourceView imageView;
    public final View contentHolder;
    private final Context context;

    protected static class ThumbnailResult {
        private Bitmap bitmap;
        private Drawable drawable;

        ThumbnailResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        ThumbnailResult(Drawable drawable) {
            this.drawable = drawable;
        }
    }


    @Keep
    public DefaultViewHolder(@NonNull View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.label);
        imageView = (ImageSourceView) view.findViewById(R.id.image);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        context = view.getContext();
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @Override
    protected ThumbnailResult createAsyncData(AbstractItem item) {
        // Returns null when there is no image view or the item already has a static thumbnail. The
        // two-argument bindData then returns without touching the view.
        if (imageView == null || item.hasStaticThumbnail()) {
            return null;
        }
        ImageSource assetImageSource = item.getThumbnailSource();
        // A GIF source is loaded as a drawable only when the context belongs to VESDK. In every
        // other case, including a null source, the item's bitmap is used.
        if (assetImageSource != null && assetImageSource.getImageFormat() == ImageFileFormat.GIF
                && IMGLYProduct.getProductOfContext(context) == IMGLYProduct.VESDK) {

            return new ThumbnailResult(assetImageSource.getDrawable());
        }

        // The thumbnail is requested at 64 scaled by uiDensity and rounded, e.g. 128 pixels when
        // uiDensity is 2.
        return new ThumbnailResult(item.getThumbnailBitmap(Math.round(uiDensity * 64)));
    }

    @Override
    protected void bindData(AbstractItem item) {
        itemView.setContentDescription(item.getName());
        if (textView != null) {
            textView.setText(item.getName());
        }

        if (imageView != null) {
            if (item.hasStaticThumbnail()) {
                imageView.setImageSource(item.getThumbnailSource());
            } else {
                // Clearing the bitmap keeps a reused cell from showing the previous item's
                // thumbnail before its own arrives.
                imageView.setImageBitmap(null);
            }
        }
    }

    @Override
    protected void bindData(AbstractItem item, ThumbnailResult bitmap) {
        if (imageView == null || bitmap == null) {
            return;
        }
        // A non-null bitmap takes precedence; otherwise the drawable field is applied.
        if (bitmap.bitmap != null) {
            imageView.setImageBitmap(bitmap.bitmap);
        } else {
            imageView.setImageDrawable(bitmap.drawable);
        }
    }

    @Override
    public void setSelectedState(boolean selected) {
        contentHolder.setSelected(selected);
    }
}
