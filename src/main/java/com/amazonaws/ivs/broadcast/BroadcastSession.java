package com.amazonaws.ivs.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Represents a broadcast session. The broadcast is configured at construction time and cannot be reconfigured
 * without creating a new BroadcastSession. So to reconfigure a broadcast, you'd stop() the existing broadcast session
 * and create a new one using the desired configuration.
 */
public class BroadcastSession extends Session implements Releasable {
    private Listener listener;

    static {
        // The native library must be loaded before any native method of this class runs, including
        // the static getVersion().
        Platform.loadBroadcastLibrary();
    }

    public enum State {
        INVALID,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR,
    }

    /**
     * The retry state of an SDK reconnection attempt. It's important to listen for both errors and
     * retry state changes when observing SDK internal state.
     *
     * @see Listener#onError(BroadcastException)
     */
    public enum RetryState {
        /**
         * No retry is happening.
         */
        NOT_RETRYING,
        /**
         * Retry is waiting for an internet connection.
         */
        WAITING_FOR_INTERNET,
        /**
         * Retry is waiting for a backoff timer.
         */
        WAITING_FOR_BACKOFF_TIMER,
        /**
         * A retry attempt is in progress.
         */
        RETRYING,
        /**
         * The retry has succeeded.
         */
        SUCCESS,
        /**
         * The retry has failed.
         *
         * @see Listener#onError(BroadcastException)
         */
        FAILURE,
    }

    /**
     * Listener for Broadcast session events.
     */
    public static abstract class Listener extends SessionListener {
        /**
         * Called when an error occurs.
         */
        @Override
        public abstract void onError(@NonNull BroadcastException error);

        /**
         * Called when a device is added.
         * @param deviceDescriptor Information about the device that was added.
         */
        @Override
        public void onDeviceAdded(@NonNull Device.Descriptor deviceDescriptor) {
            // Optional.
        }

        /**
         * Called when a device is removed.
         * @param deviceDescriptor Information about the device that was removed.
         */
        @Override
        public void onDeviceRemoved(@NonNull Device.Descriptor deviceDescriptor) {
            // Optional.
        }

        /**
         * Called when the broadcast state changes.
         *
         * @param state The current state of the broadcast.
         */
        public abstract void onStateChanged(@NonNull State state);

        /**
         * Called when the SDK encounters analytics events during broadcast.
         *
         * @param eventName The name of this analytics event.
         * @param eventData Metadata about the analytics event.
         */
        @Override
        public void onAnalyticsEvent(@NonNull String eventName, @NonNull String eventData) {
            // Optional.
        }

        /**
         * Called with information about the state of the network.
         *
         * @param quality A representation of the network's current quality.
         */
        public void onNetworkHealthChanged(double quality) {
            // Optional.
        }

        /**
         * Called when the transmission stats change.
         *
         * @param stats The current transmission stats.
         */
        public void onTransmissionStatsChanged(TransmissionStats stats) {
            // Optional.
        }

        /**
         * Called when the broadcast quality changes.
         *
         * @param recommendedBroadcastQuality The current broadcast quality.
         */
        public void onBroadcastQualityChanged(double recommendedBroadcastQuality) {
            // Optional.
        }

        /**
         * Called when there is a change in retry state.
         *
         * @param retryState the current state of the retry process.
         */
        public void onRetryStateChanged(@NonNull RetryState retryState) {
            // Optional.
        }
    }

    public BroadcastSession(
            @NonNull Context context,
            Listener listener,
            @NonNull BroadcastConfiguration configuration,
            Device.Descriptor[] devices) {

        super(context, listener);

        this.listener = listener;

        // Call into native code to instantiate a broadcast session.
        this.handle = instantiate(context,
                                  context.getPackageName(),
                                  configuration,
                                  configuration.logLevel.toString().toLowerCase());

        // Set up the mixer before any devices are attached
        initMixer();

        // On failed instantiation the constructor returns early, so no devices are attached and no
        // device callbacks are registered. Callers must check isReady() before use.
        if (!isReady()) {
            Logging.e("JNI instantiation failed");
            return;
        }

        // A null devices array is allowed and means no devices are attached at construction.
        if (devices != null) {
            for (Device.Descriptor desc : devices) {
                attachDevice(desc, null);
            }
        }

        // Device callbacks are registered only after the initial devices are attached.
        initDeviceCallbacks();
    }

    /**
     * Starts the broadcast session.
     *
     * The session must be ready (see {@link #isReady()}) when this function is called.
     *
     * Progress and failures are reported through onStateChanged and onError on the listener.
     */
    public void start(String rtmpUrl, String streamKey) {
        // From the wrong thread this stops a ready session and reports a fatal error to the
        // listener, or throws when there is no listener.
        checkCurrentThread();

        // This is a non-fatal BroadcastException with code 0, thrown rather than reported through
        // the listener.
        if (!isReady()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        startImpl(getHandle(), rtmpUrl, streamKey);
    }

    /**
     * Stops the broadcast session.
     */
    public void stop() {
        checkCurrentThread();

        stopImpl(getHandle());
    }

    /**
     * Runs a test that recommends video settings, assuming 8.0 Mbit of upload bandwidth.
     * Results are delivered to the callback.
    */
    public BroadcastSessionTest recommendedVideoSettings(@NonNull String rtmpUrl, @NonNull String streamKey, TypedLambda<BroadcastSessionTest.Result> callback) {
        checkCurrentThread();
        // 8.0 is the assumed upload bandwidth in Mbit.
        return recommendedVideoSettings(rtmpUrl, streamKey, 8.0, callback);
    }

    /**
     * Runs a test that recommends video settings for the given upload bandwidth.
     * Results are delivered to the callback.
     */
    public BroadcastSessionTest recommendedVideoSettings(@NonNull String rtmpUrl, @NonNull String streamKey, double availableUploadBandwidthMbits, TypedLambda<BroadcastSessionTest.Result> callback) {
        checkCurrentThread();
        if (!isReady()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0,
                    "Not ready", false);
        }

        // The native call may return null. The callback is then never attached, and null reaches
        // the caller.
        BroadcastSessionTest test = BroadcastSession.this.recommendedVideoSettingsImpl(handle, rtmpUrl, streamKey, availableUploadBandwidthMbits);
        if (test != null) {
            test.attachListener(callback);
        }
        return test;
    }

    /**
     * @return - The version of the broadcast SDK.
     */
    @NonNull
    public static native String getVersion();

    /**
     * @return - A string describing the build.
     */
    @NonNull
    public static String getBuildInfo() {
        return "coreIvs release";
    }

    /**
     * @return - Array of descriptors for currently available devices.
     **/
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Session.listAvailableDevices(context);
    }

    /**
     * Sends timed metadata.
     *
     * @param message - data to be sent.
     */
    public boolean sendTimedMetadata(@NonNull String message) {
        checkCurrentThread();

        return sendTimedMetadata(getHandle(), message);
    }

    //
    // Internal SDK Only
    //

    @Override
    synchronized void checkCurrentThread(boolean allowExecutorThread) {
        final long currentThreadId = Thread.currentThread().getId();

        // The owning thread always passes. Only when allowed is the shared Session executor thread
        // accepted too.
        if (currentThreadId == targetThreadId) {
            return;
        }

        if (allowExecutorThread) {
            if (currentThreadId == Session.executorThreadId) {
                return;
            }
        }

        // A wrong-thread call is fatal: a ready native session is stopped first, then the error is
        // raised.
        if (isReady(handle)) {
            stopImpl(handle);
        }

        BroadcastException exception = new BroadcastException("BroadcastSession",
                ErrorType.ERROR_WRONG_THREAD, 0,
                "Broadcast API called from a thread other than the one it was created on", true);

        // The listener is read into a local once, so a concurrent setListener cannot change it
        // between the null check and the call.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onError(exception);
        } else {
            // With no listener, the fatal exception propagates to the thread that made the wrong
            // call.
            throw exception;
        }
    }

    //
    // Native API
    //

    private native long instantiate(
            Context context,
            String packageName,
            @NonNull BroadcastConfiguration configuration,
            String logLevel);

    private native void stopImpl(long handle);

    private native void startImpl(long handle, String rtmpUrl, String streamKey);

    private native boolean sendTimedMetadata(long handle, @NonNull String message);

    private native BroadcastSessionTest recommendedVideoSettingsImpl(long handle, @NonNull String rtmpUrl, @NonNull String streamKey, double availableUploadBandwidth);

    @Override
    native void releaseImpl(long handle);

    /**
     * Both the base class and this copy are updated, so checkCurrentThread reports to the same
     * listener that Session uses.
     */
    public void setListener(Listener listener) {
        super.setListener(listener);
        this.listener = listener;
    }

    /**
     * Session's own calls, such as the one at the end of release(), clear this copy too.
     */
    @Override
    void setListener(SessionListener listener) {
        setListener((Listener) listener);
    }
}
