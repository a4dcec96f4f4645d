package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;

/**
 * A tool of the editor: its view in the tool container and its own undo history.
 * <p>
 * While the panel is open, its history settings are recorded on its history level; the first state
 * of that level is the state of the level below. When the tool is left, its result is saved as one
 * step of the level below, or the settings return to the state in which the tool was opened.
 */
public abstract class AbstractToolPanel {
    /**
     * Used for both the show and the exit fade.
     */
    private static final long ANIMATION_DURATION = 300L;

    private final StateHandler stateHandler;
    private final HistoryState historyState;
    @Nullable
    private View toolView;
    @Nullable
    private Context context;
    private boolean isAttached = false;
    private boolean historyStarted = false;

    public AbstractToolPanel(@NonNull StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        this.historyState = stateHandler.getStateModel(HistoryState.class);
    }

    @NonNull
    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /** @return the panel's view while it is attached */
    @Nullable
    public View getToolView() {
        return toolView;
    }

    public boolean isAttached() {
        return isAttached;
    }

    /** @return the editor activity the panel is shown in */
    @Nullable
    public ImgLyActivity getActivity() {
        // Prefers the context from attach, then unwraps ContextWrappers until an ImgLyActivity is
        // found. Null if there is none.
        Context current = context != null ? context : stateHandler.getContext();
        while (current != null) {
            if (current instanceof ImgLyActivity) {
                return (ImgLyActivity) current;
            }
            current = current instanceof ContextWrapper ? ((ContextWrapper) current).getBaseContext() : null;
        }
        return null;
    }

    public FragmentManager getSupportFragmentManager() {
        // Needs the panel to sit in an ImgLyActivity.
        return getActivity().getSupportFragmentManager();
    }

    /** @return the layout of the panel's view */
    @LayoutRes
    protected abstract int getLayoutResource();

    /** @return the settings whose changes the panel's undo history records; none for no history */
    protected abstract Class<? extends Settings>[] getHistorySettings();

    /** @return the level of the panel's own undo history */
    protected int getHistoryLevel() {
        // With the default level 1, a tool's result is saved on level 0.
        return 1;
    }

    /** @return true if leaving the tool by back reverts its changes */
    public boolean isCancelable() {
        return false;
    }

    /** @return the licence feature the tool needs, or null if it needs none */
    @Nullable
    public Feature feature() {
        return null;
    }

    public boolean allowedByLicense() {
        Feature feature = feature();
        return feature == null || stateHandler.hasFeature(feature);
    }

    /** @return false to keep the tool open when it is left */
    public boolean canDetach() {
        return true;
    }

    /**
     * Called instead of leaving the tool when {@link #canDetach()} refused.
     *
     * @param revertChanges true if the tool was to be left reverting its changes
     */
    public void onDetachPrevented(Boolean revertChanges) {
    }

    /**
     * Inflates the panel's view into the parent and shows it.
     */
    public final void attach(@NonNull ViewGroup parent) {
        Context context = parent.getContext();
        this.context = context;
        // Not attached to the parent yet, so that the history starts before the view is added.
        View view = ImgLyActivity.getInflater(context).inflate(getLayoutResource(), parent, false);
        toolView = view;
        preAttach(context, view);
        // Started before the view is added and events are registered, so the tool's first state
        // comes before any of its changes.
        startHistory();
        parent.addView(view);
        isAttached = true;
        // Events arrive only once the panel is marked attached.
        stateHandler.registerSettingsEventListener(this);
        onAttached(context, view);
        Animator animator = createShowAnimator(view);
        animator.start();
    }

    /**
     * Leaves the tool: saves its changes as one step of the level below, or reverts them; then its
     * view goes.
     */
    public final void detach(boolean revertChanges) {
        View view = toolView;
        // Runs before the history ends, so changes made here are saved or reverted with the rest.
        // There is no delay without a view.
        int delay = view != null ? onBeforeDetach(view, revertChanges) : 0;
        // The history ends even when the panel is not attached.
        endHistory(revertChanges);
        if (!isAttached || view == null) {
            return;
        }
        // Cleared before the exit animation, so the panel takes no events while fading out.
        isAttached = false;
        stateHandler.unregisterSettingsEventListener(this);
        onDetach();
        Animator animator = createExitAnimator(view);
        animator.setStartDelay(delay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view may have been removed already. In any case, toolView is cleared only
                // after the animation.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                toolView = null;
                onDetached();
            }
        });
        animator.start();
    }

    /** Called with the inflated view, before it is added. */
    @CallSuper
    protected void preAttach(@Nullable Context context, @NonNull View view) {
    }

    /** Called when the view was added and the panel takes events. */
    @CallSuper
    protected void onAttached(@NonNull Context context, @NonNull View view) {
    }

    /**
     * Called when the tool is left, before its history is ended.
     *
     * @return the time in milliseconds to wait before the view's exit animation
     */
    protected int onBeforeDetach(@NonNull View view, boolean revertChanges) {
        return 0;
    }

    /** Called when the panel takes no more events; its view is still shown. */
    protected void onDetach() {
    }

    /** Called when the view was removed. */
    protected abstract void onDetached();

    /** Shows the panel's state again. */
    public void refresh() {
    }

    @NonNull
    protected Animator createShowAnimator(@NonNull View view) {
        Animator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        return animator;
    }

    @NonNull
    protected Animator createExitAnimator(@NonNull View view) {
        Animator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(ANIMATION_DURATION);
        return animator;
    }

    /**
     * The panel covers the stage from the given screen position down, or not at all for -1. The
     * stage keeps its size; the preview is drawn under the panel.
     */
    protected void updateStageOverlapping(int overlap) {
    }

    // History

    private boolean hasHistory() {
        Class<? extends Settings>[] settings = getHistorySettings();
        // With null or no settings, there is no history and the save, undo and redo methods do
        // nothing.
        return settings != null && settings.length > 0;
    }

    private void startHistory() {
        if (hasHistory()) {
            int level = getHistoryLevel();
            // Drops steps left on this level by an earlier tool, then makes sure the level below
            // holds a state for these settings.
            historyState.removeAll(level);
            historyState.updateMissingStates(level - 1, getHistorySettings());
            historyStarted = true;
        }
    }

    private void endHistory(boolean revertChanges) {
        if (historyStarted) {
            // Cleared first, so ending twice changes the history only once.
            historyStarted = false;
            if (revertChanges) {
                // Reverts to the state the tool was opened in.
                historyState.revertToInitial(getHistoryLevel());
            } else {
                historyState.save(getHistoryLevel() - 1, getHistorySettings());
            }
            // The tool's own steps are dropped on both paths.
            historyState.removeAll(getHistoryLevel());
        }
    }

    /** Saves the current state as a step of the tool's own history. */
    protected void saveLocalState() {
        if (historyStarted) {
            historyState.save(getHistoryLevel(), getHistorySettings());
        }
    }

    /** Saves the current state as a step of the level below, as if the tool were left now. */
    protected void saveEndState() {
        if (historyStarted) {
            // Saved on the tool's own level first, so that level and the level below end on the
            // same state.
            historyState.save(getHistoryLevel(), getHistorySettings());
            historyState.save(getHistoryLevel() - 1, getHistorySettings());
        }
    }

    /** Returns to the tool's previous step. */
    protected void undoLocalState() {
        if (historyStarted) {
            // The current step is updated from the settings before it is undone.
            historyState.update(getHistoryLevel(), getHistorySettings());
            historyState.undo(getHistoryLevel());
        }
    }

    /** Goes to the tool's next step. */
    protected void redoLocalState() {
        if (historyStarted) {
            historyState.redo(getHistoryLevel());
        }
    }
}
