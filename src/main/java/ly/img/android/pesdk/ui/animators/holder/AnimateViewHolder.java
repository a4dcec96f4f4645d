package ly.img.android.pesdk.ui.animators.holder;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by a {@link androidx.recyclerview.widget.RecyclerView.ViewHolder}
 * that runs its own add and remove animations.
 */
public interface AnimateViewHolder {
    /**
     * Sets up the initial view properties before the add animation starts.
     *
     * @param holder the ViewHolder to be animated
     */
    void preAnimateAddImpl(RecyclerView.ViewHolder holder);

    /**
     * Runs the add animation on the view of the given ViewHolder.
     *
     * @param holder the ViewHolder the animation should run on
     */
    void animateAddImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener positions);

    /**
     * Sets up the initial view properties before the remove animation starts.
     *
     * @param holder the ViewHolder to be animated
     */
    void preAnimateRemoveImpl(RecyclerView.ViewHolder holder);

    /**
     * Runs the remove animation on the view of the given ViewHolder.
     *
     * @param holder the ViewHolder the animation should run on
     */
    void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener positions);

}
