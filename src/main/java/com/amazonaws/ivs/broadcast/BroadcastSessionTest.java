package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

/**
 * Result from a {@link BroadcastSession#recommendedVideoSettings} test result.
 */
public class BroadcastSessionTest {
    /**
     * Specifies the status of the test that is currently running.
     */
    public enum Status {
        CONNECTING,
        TESTING,
        SUCCESS, ERROR
    }

    /**
     * Contains the updated status of a {@link BroadcastSessionTest}.
     */
    public static class Result {

        /**
         * The progress of the test.
         */
        public final float progress;

        /**
         * The current status of the test.
         */
        public final Status status;

        /**
         * The recommended video configurations.
         */
        @NonNull
        public final BroadcastConfiguration.Video[] recommendations;

        /**
         * The exception that occurred, if any.
         */
        public final BroadcastException exception;

        Result(float progress, Status status, BroadcastConfiguration.Video[] recommendations, BroadcastException exception) {
            this.progress = progress;
            this.status = status;
            this.recommendations = recommendations;
            this.exception = exception;
        }
    }

    BroadcastSessionTest(long handle) {
        this.handle = handle;
    }

    private final long handle;
    private TypedLambda<Result> listener;

    /**
     * A result arriving before attachListener is dropped. The listener is read once into a local
     * in case it is replaced meanwhile.
     */
    void onNewResult(BroadcastSessionTest.Result progress) {
        TypedLambda<Result> listener = this.listener;
        if (listener != null) {
            listener.op(progress);
        }
    }

    /**
     * Replaces any earlier listener; only one callback receives results.
     */
    void attachListener(TypedLambda<Result> listener) {
        this.listener = listener;
    }

    private native void cancelImpl(long handle);

    /**
     * Cancels the current {@link BroadcastSession#recommendedVideoSettings}
     */
    public void cancel() {
        cancelImpl(handle);
    }
}
