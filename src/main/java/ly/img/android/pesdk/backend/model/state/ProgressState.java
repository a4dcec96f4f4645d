package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.LevelProgress;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This State contains the current progress of loading data or exporting data.
 */
public class ProgressState extends ImglyState {

    private AtomicBoolean exportRunning = new AtomicBoolean(false);
    private AtomicBoolean loadingDataRunning = new AtomicBoolean(false);
    private AtomicBoolean previewBusy = new AtomicBoolean(false);

    private LevelProgress levelProgress = new LevelProgress();

    private OnResultSaveProgress onResultSaveProgressCallback = null;

    private ThreadUtils.MainThreadRunnable updateProgressCallback = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            // The field is copied into a local, so a callback cleared on another thread between
            // the check and the call does not cause a null call.
            OnResultSaveProgress callback = onResultSaveProgressCallback;
            if (callback != null) {
                callback.onResultSaveProgress(getExportProgress());
            }
        }
    };

    @ImglyEvents
    public static final class Event {

        /**
         * Global prefix for this event type
         */
        private static final String CLASS = "ProgressState.";

        /**
         * This event will call on start exporting.
         * Called by {@link ProgressState#notifyExportStart()}
         */
        public static final String EXPORT_START = CLASS + "EXPORT_START";

        /**
         * This event will call on progress updates during exporting.
         * Called by {@link ProgressState#setExportProgress(int, long, long)}
         */
        public static final String EXPORT_PROGRESS = CLASS + "EXPORT_PROGRESS";

        /**
         * This event will call on finish exporting.
         * Called by {@link ProgressState#notifyExportFinish()}
         */
        public static final String EXPORT_FINISH = CLASS + "EXPORT_FINISH";

        /**
         * This event will call on start loading the source data.
         * Called by {@link ProgressState#notifyLoadingStart()}
         */
        public static final String LOADING_START = CLASS + "LOADING_START";

        /**
         * This event will call on finish loading the source data.
         * Called by {@link ProgressState#notifyLoadingFinish()}
         */
        public static final String LOADING_FINISH = CLASS + "LOADING_FINISH";

        /**
         * This event will call on start rendering the preview image.
         * Called by {@link #setPreviewBusy(boolean)}
         */
        public static final String PREVIEW_BUSY = CLASS + "PREVIEW_BUSY";

        /**
         * Called by {@link #setPreviewBusy(boolean)}
         */
        public static final String PREVIEW_IDLE = CLASS + "PREVIEW_IDLE";

    }

    /**
     * Call this to notify that the export has stopped
     */
    public synchronized void notifyExportFinish() {
        // compareAndSet makes only the first finish after a start send EXPORT_FINISH and reset the
        // progress. Repeated finish calls do nothing.
        if (exportRunning.compareAndSet(true, false)) {
            dispatchEvent(Event.EXPORT_FINISH);
            levelProgress.reset();
        }
    }

    /**
     * Call this to notify that the export has started
     */
    public void notifyExportStart() {
        // A start while an export is already running is ignored, so EXPORT_START is sent once per
        // run.
        if (exportRunning.compareAndSet(false, true)) {
            dispatchEvent(Event.EXPORT_START);
        }
    }

    /**
     * Call this to notify that the loading of source data has ended
     */
    public void notifyLoadingFinish() {
        // Only the call that flips the flag from running to stopped sends LOADING_FINISH and
        // resets the shared progress.
        if (loadingDataRunning.compareAndSet(true, false)) {
            dispatchEvent(Event.LOADING_FINISH);
            levelProgress.reset();
        }
    }

    /**
     * Call this to notify that the loading of source data has started
     */
    public void notifyLoadingStart() {
        // Repeated start calls while loading do not send the event again.
        if (loadingDataRunning.compareAndSet(false, true)) {
            dispatchEvent(Event.LOADING_START);
        }
    }

    /**
     * Call this to inform the progress state, about a progress level
     *
     * @param level    the level description int
     * @param progress from state
     * @param max      to state
     */
    public void setExportProgress(int level, long progress, long max) {
        // The event is sent on every update. The callback is scheduled only when one is set.
        levelProgress.setLevelProgress(level, progress, max);
        dispatchEvent(Event.EXPORT_PROGRESS);
        // The callback is posted to the main thread. Progress is read when the runnable runs, not
        // when it is posted.
        if (onResultSaveProgressCallback != null) {
            ThreadUtils.runOnMainThread(updateProgressCallback);
        }
    }

    /**
     * Call this to inform the progress state, about a progress level
     *
     * @param level    the level description int
     * @param progress from state
     * @param max      to state
     */
    public void setExportProgress(int level, int progress, int max) {
        // Widens to long so that both overloads share one path.
        setExportProgress(level, (long) progress, (long) max);
    }

    public void setPreviewBusy(boolean busy) {
        // Only a real change of state sends an event. Setting the same value twice sends nothing.
        if (previewBusy.compareAndSet(!busy, busy)) {
            dispatchEvent(busy ? Event.PREVIEW_BUSY : Event.PREVIEW_IDLE);
        }
    }

    /**
     * Get the current export progress
     *
     * @return A value between 0 and 1
     */
    public float getExportProgress() {
        // Progress combined across all levels, in the range 0 to 1.
        return levelProgress.getProgressF();
    }

    /**
     * @return If there is a exporting running
     */
    public boolean isExportRunning() {
        return exportRunning.get();
    }

    /**
     * @return If there is a loading of source data running
     */
    public boolean isLoadingDataRunning() {
        return loadingDataRunning.get();
    }

    /**
     * Set a callback functions to observ loading data progress.
     *
     * @param onResultSaveProgressCallback the callback method.
     */
    public void setOnImageSaveProgressCallback(final OnResultSaveProgress onResultSaveProgressCallback) {
        // Wraps the given callback in a lambda. The argument is dereferenced here, so passing null
        // throws instead of clearing the callback.
        this.onResultSaveProgressCallback = onResultSaveProgressCallback::onResultSaveProgress;
    }

    /**
     * Set a callback functions to observ loading data progress.
     *
     * @param onResultSaveProgressCallback the callback method.
     */
    public void setOnResultSaveProgressCallback(final OnResultSaveProgress onResultSaveProgressCallback) {
        // Passing null clears the callback, and later progress updates then post nothing.
        this.onResultSaveProgressCallback = onResultSaveProgressCallback;
    }

    public interface OnResultSaveProgress {
        /**
         * Will be called when the progress changes.
         * However the calls will not be in a fixed interval.
         *
         * @param progress A value between 0.0 and 1.0
         */
        void onResultSaveProgress(float progress);
    }
}
