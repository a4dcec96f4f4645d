/*
 * Displays a color item as a swatch with an optional label. When the item is a ColorPipetteItem,
 * it also keeps that item in step with the shared ColorPipetteState. The two OnEvent handlers are
 * called through $ColorViewHolder_EventAccessor on the main thread. Each handler acts only while
 * the content holder is selected, the holder is attached, and the last bound item is a
 * ColorPipetteItem. bindData records that item, so the handlers always update whatever was bound
 * most recently.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.ColorPipetteState;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.ColorItem;
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem;

@Keep
public class ColorViewHolder extends DataSourceListAdapter.DataSourceViewHolder<ColorItem, Void> implements View.OnClickListener {
    private final TextView textView;
    private final View colorView;
    public final View contentHolder;
    private ColorPipetteState colorPipetteState;
    private final View itemOptionIcon;
    private ColorItem currentItem;

    @Keep
    public ColorViewHolder(@NonNull View view) {
        super(view);

        // The pipette state is fetched once at construction and then reused by both handlers.
        colorPipetteState = getStateHandler().getStateModel(ColorPipetteState.class);

        textView = (TextView) view.findViewById(R.id.label);
        colorView = view.findViewById(R.id.colorView);
        contentHolder = view.findViewById(R.id.contentHolder);
        itemOptionIcon = view.findViewById(R.id.itemOptionIcon);
        contentHolder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }

    @OnEvent("ColorPipetteState.SMOOTH_COLOR")
    protected void onColorValueChanged() {
        if (contentHolder.isSelected() && isAttached && currentItem instanceof ColorPipetteItem) {
            ColorPipetteItem item = (ColorPipetteItem) currentItem;
            item.setColor(colorPipetteState.getSmoothColor());
            // Only a color change calls dispatchInvalidate; a position change updates the item's
            // coordinates without it.
            dispatchInvalidate();
        }
    }

    @OnEvent("ColorPipetteState.POSITION")
    protected void onPositionChanged() {
        if (contentHolder.isSelected() && isAttached && currentItem instanceof ColorPipetteItem) {
            ColorPipetteItem item = (ColorPipetteItem) currentItem;
            item.setPipettePositionX(colorPipetteState.getPositionX());
            item.setPipettePositionY(colorPipetteState.getPositionY());
        }
    }

    @Override
    public void setSelectedState(boolean selected) {
        // The option icon appears only on the selected cell and is removed from layout with GONE
        // otherwise.
        if (itemOptionIcon != null) {
            itemOptionIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        contentHolder.setSelected(selected);
    }

    @Override
    protected void bindData(ColorItem item) {
        currentItem = item;
        itemView.setContentDescription(item.getName());
        if (textView != null) {
            textView.setText(item.getName());
        }
        if (colorView != null) {
            colorView.setBackgroundColor(item.getData().getColor());
        }
    }
}
