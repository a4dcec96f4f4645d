/*
 * Shows a blend mode item as a text label in a list cell. A tap on the content area dispatches a
 * selection and then an item click. Selection is shown both by the content holder's selected state
 * and by scaling the whole cell.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;

@Keep
public class BlendModeViewHolder extends DataSourceListAdapter.DataSourceViewHolder<AbstractItem, Void> implements View.OnClickListener {
    /**
     * These scales are applied to both axes of itemView in setSelectedState. They are public
     * static and not final, so changing one affects every holder.
     */
    public static float DESELECTED_SCALE_VALUE = 0.7777778f;
    public static float SELECTED_SCALE_VALUE = 1f;

    private final TextView textView;
    public final View contentHolder;

    @Keep
    public BlendModeViewHolder(@NonNull View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.label);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @Override
    public void setSelectedState(boolean selected) {
        contentHolder.setSelected(selected);
        float scale = selected ? SELECTED_SCALE_VALUE : DESELECTED_SCALE_VALUE;
        itemView.setScaleX(scale);
        itemView.setScaleY(scale);
    }

    @Override
    protected void bindData(AbstractItem item) {
        itemView.setContentDescription(item.getName());
        // The label view is optional; cells without R.id.label still get a content description.
        if (textView != null) {
            textView.setText(item.getName());
        }

    }
}
