/*
 * Binds an overlay item to its row: bindData sets the thumbnail and name, and the method annotated
 * for OverlaySettings.INTENSITY events sets the intensity text. The text shows only while the row
 * is selected and the item's id is not OverlayAsset.NONE_BACKDROP_ID. A click on the content area
 * calls dispatchSelection and then dispatchOnItemClick.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

/**
 * Row of an overlay: its thumbnail and name; while selected, the intensity in percent (not for
 * the "none" overlay).
 */
@Keep
public class OverlayViewHolder extends DataSourceListAdapter.DataSourceViewHolder<OverlayItem, Void> implements View.OnClickListener {
    private final View contentHolder;
    private final TextView labelView;
    private final TextView valueView;
    private final ImageSourceView imageView;
    private boolean showValue = false;

    @Keep
    public OverlayViewHolder(@NonNull View v) {
        super(v);
        // contentHolder is used without a null check, so the row layout must contain it. The other
        // views may be missing, and each use checks them first.
        contentHolder = v.findViewById(R.id.contentHolder);
        labelView = v.findViewById(R.id.label);
        valueView = v.findViewById(R.id.value);
        imageView = v.findViewById(R.id.image);
        contentHolder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @OnEvent("OverlaySettings.INTENSITY")
    public void onValueChanged(OverlaySettings overlaySettings) {
        if (valueView != null) {
            // The intensity is shown as a whole percent, so 0.456 becomes 46. This is the only
            // place the value text is set, and bindData does not set it.
            valueView.setText(PESDK.getAppResource().getString(R.string.pesdk_overlay_text_intensityValue, Math.round(overlaySettings.getIntensity() * 100)));
        }
    }

    @Override
    protected void bindData(OverlayItem item) {
        // setSelectedState reads this flag as set by the most recent bind.
        showValue = !OverlayAsset.NONE_BACKDROP_ID.equals(item.getId());
        if (labelView != null) {
            labelView.setText(item.getName());
        }
        if (imageView != null) {
            imageView.setImageSource(item.getThumbnailSource());
        }
    }

    @Override
    public void setSelectedState(boolean selected) {
        contentHolder.setSelected(selected);
        if (valueView != null) {
            // INVISIBLE, unlike GONE, keeps the text's space, so the row layout does not shift
            // when the selection changes.
            valueView.setVisibility(selected && showValue ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
