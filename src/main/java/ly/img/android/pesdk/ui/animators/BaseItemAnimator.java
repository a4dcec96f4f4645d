/*
 * Item animators that queue the adds, removes and moves RecyclerView reports and start them in
 * runPendingAnimations. Removes start first, then moves, then adds. The running list holds each
 * started holder until a VpaListener's finish takes it out. dispatchAnimationsFinished is sent
 * once all four lists are empty.
 */
package ly.img.android.pesdk.ui.animators;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

import ly.img.android.pesdk.ui.animators.holder.AnimateViewHolder;

/**
 * Base of the item animators: collects the pending adds, removes and moves and runs them in one batch
 * when the RecyclerView asks. Each add and remove is handed to the subclass (or to a holder that is an
 * {@link AnimateViewHolder}) with its place in the batch and the batch's size; moves slide into place and
 * changes finish at once.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    /**
     * The default timing curve, for subclasses to use in their animations.
     */
    protected Interpolator interpolator = new DecelerateInterpolator();

    /**
     * The pending lists are filled by the animate methods and emptied by runPendingAnimations;
     * isRunning checks these lists and running.
     */
    private final ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingMoves = new ArrayList<>();
    /**
     * Only VpaListener.finish removes holders from this list, so an animation a subclass starts
     * must end through such a listener, for example DefaultAddVpaListener.
     */
    private final ArrayList<RecyclerView.ViewHolder> running = new ArrayList<>();

    protected abstract void animateAddImpl(RecyclerView.ViewHolder viewHolder, int viewPosition, int listSize);

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder viewHolder, int viewPosition, int listSize);

    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {}

    protected void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {}

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Ending any earlier animation first means a holder queued again is not left in an old
        // list or halfway through an old animation.
        endAnimation(holder);
        ViewHelper.clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateAddImpl(holder);
        } else {
            preAnimateAddImpl(holder);
        }
        pendingAdds.add(holder);
        // Returning true asks RecyclerView to call runPendingAnimations.
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        ViewHelper.clear(holder.itemView);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateRemoveImpl(holder);
        } else {
            preAnimateRemoveImpl(holder);
        }
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // Adds the view's current offset, so a move that interrupts another move starts from where
        // the view is drawn.
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        // With no distance to cover, the move is reported finished at once and no animation is
        // queued.
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        // For example, a move from y 100 to y 40 sets translationY to 60, so the view is drawn at
        // its old place and then slides to an offset of 0.
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        pendingMoves.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        // Changes are not animated: both holders are reported finished, and false means there is
        // nothing to run.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Each holder gets its index and the batch size; three removes get 0, 1 and 2 of 3, which
        // lets a subclass stagger them.
        for (int i = 0, size = pendingRemoves.size(); i < size; i++) {
            RecyclerView.ViewHolder holder = pendingRemoves.get(i);
            // Added before the animation starts, so isRunning stays true until the animation's
            // listener finishes it.
            running.add(holder);
            if (holder instanceof AnimateViewHolder) {
                ((AnimateViewHolder) holder).animateRemoveImpl(holder, new DefaultRemoveVpaListener(holder));
            } else {
                animateRemoveImpl(holder, i, size);
            }
        }
        for (RecyclerView.ViewHolder holder : pendingMoves) {
            running.add(holder);
            ViewCompat.animate(holder.itemView).translationX(0).translationY(0).setDuration(getMoveDuration())
                    .setListener(new VpaListener(holder) {
                        @Override
                        public void onAnimationStart(View view) {
                            dispatchMoveStarting(holder);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            finish(view);
                            dispatchMoveFinished(holder);
                            dispatchFinishedWhenDone();
                        }
                    }).start();
        }
        for (int i = 0, size = pendingAdds.size(); i < size; i++) {
            RecyclerView.ViewHolder holder = pendingAdds.get(i);
            running.add(holder);
            if (holder instanceof AnimateViewHolder) {
                ((AnimateViewHolder) holder).animateAddImpl(holder, new DefaultAddVpaListener(holder));
            } else {
                animateAddImpl(holder, i, size);
            }
        }
        // Cleared only after every queued holder has started.
        pendingRemoves.clear();
        pendingMoves.clear();
        pendingAdds.clear();
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        // A holder still pending is reported finished right away, so RecyclerView is not left
        // waiting on it.
        ViewCompat.animate(item.itemView).cancel();
        if (pendingMoves.remove(item)) {
            // A cancelled move puts the view straight at its final place.
            item.itemView.setTranslationX(0);
            item.itemView.setTranslationY(0);
            dispatchMoveFinished(item);
        }
        if (pendingRemoves.remove(item)) {
            ViewHelper.clear(item.itemView);
            dispatchRemoveFinished(item);
        }
        if (pendingAdds.remove(item)) {
            ViewHelper.clear(item.itemView);
            dispatchAddFinished(item);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingMoves)) endAnimation(holder);
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) endAnimation(holder);
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) endAnimation(holder);
        // The lists are copied because endAnimation changes them while they are looped over.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) ViewCompat.animate(holder.itemView).cancel();
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !(pendingAdds.isEmpty() && pendingRemoves.isEmpty() && pendingMoves.isEmpty() && running.isEmpty());
    }

    private void dispatchFinishedWhenDone() {
        // Sent only when nothing is pending or running, so a batch reports finished once.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Shared by the listeners: finish ends a holder's time in running.
     */
    private abstract class VpaListener implements ViewPropertyAnimatorListener {
        final RecyclerView.ViewHolder holder;

        VpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationCancel(View view) {
            ViewHelper.clear(view);
        }

        void finish(View view) {
            // Detaches the listener so that a later animation on the same view does not call it
            // again.
            ViewCompat.animate(view).setListener(null);
            running.remove(holder);
        }
    }

    protected class DefaultAddVpaListener extends VpaListener {
        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            // The view is reset first; then the holder leaves running, and the last one to finish
            // reports the whole batch done.
            ViewHelper.clear(view);
            finish(view);
            dispatchAddFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    protected class DefaultRemoveVpaListener extends VpaListener {
        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewHelper.clear(view);
            finish(view);
            dispatchRemoveFinished(holder);
            dispatchFinishedWhenDone();
        }
    }
}
