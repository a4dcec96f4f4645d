/*
 * Slides RecyclerView items in from the left and back out to the left while fading them, with each
 * item's start delayed according to its position. The pre-animate methods place the view at its
 * starting state: 20% of the root view's width to the left at alpha 0, or at rest at alpha 1. The
 * animate methods then run a ViewCompat property animation whose start delay grows or shrinks with
 * the position. Its duration is whatever remains of the total, so every item finishes at the same
 * moment. Elevation is lowered during the animation and reset to 0 by the finish callbacks.
 */
package ly.img.android.pesdk.ui.animators;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An implementation of {@link androidx.recyclerview.widget.RecyclerView.ItemAnimator}
 * which makes each item slide in from the left when it is added and slide out to the left when it is removed,
 * fading it in or out at the same time. The timing of each item depends on its position in the list.
 */
public class LeftToRightAnimator extends BaseItemAnimator {


    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder viewHolder, int viewPosition, int listSize) {

        final long totalTime = getAddDuration();
        // Later positions get a smaller factor and so start sooner; e.g. add duration 300 ms,
        // listSize 4, viewPosition 1 gives factor 0.75 and a delay of 225 ms.
        final float factor = ((float) listSize - viewPosition) / (float) listSize;
        final long delay = Math.round((float) totalTime * factor);

        // Each position sits one step lower on the Z axis than the one before it, so items further
        // down the list draw beneath earlier ones while they overlap.
        ViewCompat.setTranslationZ(viewHolder.itemView, -1 - viewPosition);

        // Duration is total minus delay, so each item ends exactly totalTime after the batch
        // starts; position 0 gets a delay equal to totalTime and a duration of zero.
        ViewCompat.animate(viewHolder.itemView)
                .translationX(0)
                .alpha(1)
                .setStartDelay(delay)
                .setInterpolator(interpolator)
                .setListener(new DefaultAddVpaListener(viewHolder))
                .setDuration(totalTime - delay)
                .start();
    }

    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder viewHolder, int viewPosition, int listSize) {

        final long totalTime = getRemoveDuration();
        // The remove factor grows with position; e.g. remove duration 300 ms, listSize 4,
        // viewPosition 1 gives 0.5, a delay of 150 ms and a duration of 150 ms, while the last
        // position gets the full delay and no duration.
        final float factor = ((float) viewPosition + 1f) / ((float) listSize);
        final long delay = Math.round((float) totalTime * factor);

        ViewCompat.setTranslationZ(viewHolder.itemView, -1 - viewPosition);

        ViewCompat.animate(viewHolder.itemView)
                .translationX(-viewHolder.itemView.getRootView().getWidth() * 0.2f)
                .alpha(0)
                .setStartDelay(delay)
                .setInterpolator(interpolator)
                .setListener(new DefaultRemoveVpaListener(viewHolder))
                .setDuration(totalTime - delay)
                .start();

    }

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // Starting offset is 20% of the root view's width to the left, matching the removal
        // target.
        holder.itemView.setTranslationX(-holder.itemView.getRootView().getWidth() * 0.2f);
        holder.itemView.setAlpha(0);
        ViewCompat.setTranslationZ(holder.itemView, -1);
    }

    @Override
    protected void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX(0);
        holder.itemView.setAlpha(1);
        ViewCompat.setTranslationZ(holder.itemView, -1);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }


    @Override
    public void onAddFinished(RecyclerView.ViewHolder item) {
        // Negative elevation set during the animation is cleared here, so a recycled view does not
        // keep it.
        ViewCompat.setTranslationZ(item.itemView, 0);
    }

    @Override
    public void onRemoveFinished(RecyclerView.ViewHolder item) {
        ViewCompat.setTranslationZ(item.itemView, 0);
    }
}
