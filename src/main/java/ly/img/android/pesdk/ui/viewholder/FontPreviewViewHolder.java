/*
 * Previews a font by showing FontAsset.currentPreviewText in that font's typeface, next to the
 * item's name as a label. The FontAsset is resolved from the AssetConfig asset map in both
 * createAsyncData and bindData. bindData applies the typeface at once only for local assets.
 * createAsyncData returns the typeface, which the two-argument bindData then sets on the text
 * view. Taps dispatch the item click before the selection.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem;
import ly.img.android.pesdk.ui.text.R;

@Keep
public class FontPreviewViewHolder extends DataSourceListAdapter.DataSourceViewHolder<FontPreviewItem, Typeface> implements View.OnClickListener {
    @NonNull
    private final TextView textView;
    @NonNull
    private final TextView labelView;
    private final View contentHolder;
    private AssetConfig assetConfig;

    @Keep
    public FontPreviewViewHolder(@NonNull View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.text);
        labelView = (TextView) view.findViewById(R.id.label);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        assetConfig = getStateHandler().getSettingsModel(AssetConfig.class);
    }

    @Override
    public void onClick(View v) {
        dispatchOnItemClick();
        dispatchSelection();
    }

    @Override
    protected Typeface createAsyncData(FontPreviewItem item) {
        FontAsset data = item.getData(assetConfig.getAssetMap(FontAsset.class));
        return data.getTypeface();
    }

    @Override
    protected void bindData(FontPreviewItem item) {
        FontAsset data = item.getData(assetConfig.getAssetMap(FontAsset.class));

        // A non-local font leaves the text view's current typeface in place until the two-argument
        // bindData sets the loaded one, so a reused cell can briefly show the previous font.
        if (data.isLocalAsset()) {
            textView.setTypeface(data.getTypeface());
        }
        // The preview text is a static field read at bind time, so a change to it appears only
        // when a cell is bound again.
        textView.setText(FontAsset.currentPreviewText);
        labelView.setText(item.getName());
    }

    @Override
    protected void bindData(FontPreviewItem item, Typeface bitmap) {
        super.bindData(item, bitmap);
        textView.setTypeface(bitmap);
    }

    @Override
    public void setSelectedState(boolean selected) {
        contentHolder.setSelected(selected);
    }

}
