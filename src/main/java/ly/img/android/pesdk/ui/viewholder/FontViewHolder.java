/*
 * Shows a font item as a fixed sample string from resources, drawn in that font, with the item's
 * name as a label. Like the preview holder, it resolves the FontAsset through AssetConfig. It sets
 * the typeface at once only for local assets and otherwise waits for the two-argument bindData.
 * Unlike the preview holder, that bindData ignores the Typeface passed in and reads the asset's
 * typeface again. Taps dispatch the item click and then the selection.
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
import ly.img.android.pesdk.ui.panels.item.FontItem;
import ly.img.android.pesdk.ui.text.R;

@Keep
public class FontViewHolder extends DataSourceListAdapter.DataSourceViewHolder<FontItem, Typeface> implements View.OnClickListener {
    @NonNull
    private final TextView textView;
    @NonNull
    private final TextView labelView;

    private final View contentHolder;
    private AssetConfig assetConfig;

    @Keep
    public FontViewHolder(@NonNull View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.text);
        labelView = (TextView) view.findViewById(R.id.label);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
        // AssetConfig is read once in the constructor and used by every later bind and
        // createAsyncData call.
        assetConfig = getStateHandler().getSettingsModel(AssetConfig.class);
    }

    @Override
    public void onClick(View v) {
        dispatchOnItemClick();
        dispatchSelection();
    }

    @Override
    protected Typeface createAsyncData(FontItem item) {
        FontAsset data = item.getData(assetConfig.getAssetMap(FontAsset.class));
        return data.getTypeface();
    }

    @Override
    protected void bindData(FontItem item) {
        FontAsset data = item.getData(assetConfig.getAssetMap(FontAsset.class));

        if (data.isLocalAsset()) {
            textView.setTypeface(data.getTypeface());
        }
        // The sample text comes from a string resource, so it is the same for every font item and
        // follows the app's resource configuration.
        textView.setText(R.string.pesdk_text_button_fontPreview);
        labelView.setText(item.getName());
    }

    @Override
    protected void bindData(FontItem item, Typeface bitmap) {
        super.bindData(item, bitmap);
        // The asset is looked up again, so the typeface shown is whatever getTypeface returns now,
        // not necessarily the value createAsyncData produced.
        FontAsset data = item.getData(assetConfig.getAssetMap(FontAsset.class));
        textView.setTypeface(data.getTypeface());
    }

    @Override
    public void setSelectedState(boolean selected) {
        contentHolder.setSelected(selected);
    }

}
