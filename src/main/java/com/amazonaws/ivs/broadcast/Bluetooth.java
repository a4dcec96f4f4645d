package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * This class manages routing SCO audio streams to a Bluetooth device. See @Device
 */
public class Bluetooth {
    /**
     * Base delay for the post-error connection check, in milliseconds; later checks wait a
     * multiple of it.
     */
    private static final long STATE_CHECK_RETRY_TIME = 500;
    /**
     * Number of extra checks after a SCO error before the connection is torn down.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * State machine for Bluetooth SCO connection, used mainly to make sure we don't incur any issues
     * from toggling the Bluetooth state.
     */
    private enum State {
        DISCONNECTED,       // No SCO connection
        CONNECTING,         // SCO connection is being established
        CONNECTED           // SCO connection is established
    }

    interface BluetoothScoConnectedCallback {
        /**
         * Called when BT SCO is connected, i.e. when the SCO state changes to connected while a callback
         * is registered through {@link Bluetooth#registerBluetoothScoConnectedCallback}.
         */
        void onBluetoothScoConnected();
        void onBluetoothScoDisconnected();
    }

    /**
     * All state here is static, so only one SCO connection to one device is tracked across the
     * whole process.
     */
    private static State state = State.DISCONNECTED;
    private static BroadcastReceiver receiver;
    private static boolean userRequestedScoOn = false;
    private static String currentDeviceId = null;
    /**
     * Holds at most one callback, because registering again while one is set is ignored.
     */
    private static BluetoothScoConnectedCallback mCallback;
    /**
     * Bound to the main looper, so delayed checks run on the main thread whatever thread posts
     * them.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the runnable of the latest SCO error; teardown uses this reference to cancel pending
     * checks.
     */
    private static DelayedTeardownRunnable mDelayedTeardownRunnable = null;
    private static int mRetryCount = 0;

    /**
     * Establish a SCO connection
     */
    static void establishScoConnection(@NonNull Context context, @NonNull String deviceId) {
        // Only connect if SCO was requested by the user
        if (!userRequestedScoOn) {
            // Without a prior startBluetoothSco call, device discovery or activation never opens a
            // SCO link.
            return;
        }

        // Check if we're already trying to connect or are connected
        if (deviceId.equals(currentDeviceId) && (state == State.CONNECTED || state == State.CONNECTING)) {
            // Same device already has a SCO connection
            return;
        }

        // We want this new device, so teardown the existing SCO connection
        if (currentDeviceId != null) {
            // Clears the previous device's receiver and SCO routing before a new receiver replaces
            // the field; otherwise the old receiver stays registered with no reference left.
            Bluetooth.teardownScoConnection(context);
        }

        // Now we'll try to establish a SCO connection
        currentDeviceId = deviceId;
        // Set before registering, so a second call for the same device made during setup returns
        // early instead of opening a duplicate connection.
        state = State.CONNECTING;
        try {
            receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra reads as -1, which matches no case and is ignored.
                        int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        Logging.i("Bluetooth: Bluetooth audio SCO changed to " + extra);

                        switch(extra) {
                            case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
                                state = State.CONNECTED;

                                // If we've got a callback registered, then let's make sure it gets called now that
                                // we're connected
                                if (mCallback != null) {
                                    Logging.i("Bluetooth: connected state, so calling callback.");
                                    mCallback.onBluetoothScoConnected();
                                }

                                break;
                            }
                            case AudioManager.SCO_AUDIO_STATE_CONNECTING: {
                                state = State.CONNECTING;
                                break;
                            }
                            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
                                state = State.DISCONNECTED;

                                // If we've got a callback registered, then let's make sure it gets called now that
                                // we've disconnected, but don't deregister it since we want this to be callback
                                // persistent
                                if (mCallback != null) {
                                    Logging.i("Bluetooth: disconnected state, so calling callback.");
                                    mCallback.onBluetoothScoDisconnected();
                                }

                                break;
                            }
                            // Teardown is not done straight away, because SCO can still reach
                            // CONNECTED after an error; errorRetryCheck decides later.
                            case AudioManager.SCO_AUDIO_STATE_ERROR: {
                                // Installing a Runnable to check if the SCO connection is
                                // still not connected after a delay, tearing it down if it stays that way
                                if (context != null) {
                                    mHandler.removeCallbacks(mDelayedTeardownRunnable);
                                    mDelayedTeardownRunnable =
                                        new DelayedTeardownRunnable(context);
                                    mHandler.postDelayed(
                                        mDelayedTeardownRunnable, STATE_CHECK_RETRY_TIME
                                    );
                                    // The break sits inside the null check; with a null context
                                    // control falls into default, which also only breaks.
                                    break;
                                }
                            }
                            // Other states, such as the -1 fallback, leave the state unchanged.
                            default:
                                break;
                        }
                    }
                };

            // The receiver is assigned before registration, so if registration or
            // startBluetoothSco throws, the field still points at the unregistered receiver.
            AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            context.registerReceiver(
                receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            );

            Logging.w("Bluetooth: Attempting to establish bluetooth connection with " + deviceId);

            // Start routing audio over the Bluetooth SCO connection.
            audioManager.startBluetoothSco();
        } catch (Exception e) {
            Logging.w("Bluetooth: Could not establish bluetooth connection with " + deviceId+ ": " + e.toString());

            // currentDeviceId stays set after a failure, yet a retry for the same device still
            // runs because the state is no longer CONNECTING or CONNECTED.
            state = State.DISCONNECTED;
        }
    }

    /**
     * Notify Bluetooth manager that a new Bluetooth device was discovered. Check to see there's an active
     * SCO connection. If so, check if it's the same device.
     */
    static void onNewBluetoothDeviceDiscovered(@NonNull Context context, @NonNull Device.Descriptor descriptor) {
        establishScoConnection(context, descriptor.deviceId);
    }

    /**
     * Notify Bluetooth manager that a new Bluetooth device was activated. Check to see there's an active
     * SCO connection. If so, check if it's the same device.
     */
    static void onBluetoothDeviceActivated(@NonNull Context context, @NonNull Device device) {
        establishScoConnection(context, device.getDescriptor().deviceId);
    }

    /**
     * Called when Bluetooth device is disconnected. If the device corresponds to the one this class is currently
     * managing, then it will be torn down.
     */
    static void onBluetoothDeviceDisconnected(@NonNull Context context, @NonNull Device.Descriptor descriptor) {
        // Disconnects of devices other than the managed one are ignored.
        if (descriptor.deviceId.equals(currentDeviceId)) {
            // Tear down the existing SCO connection
            Bluetooth.teardownScoConnection(context);

            // If a callback has been registered, then make sure that we call it.
            if (mCallback != null) {
                Logging.i("Bluetooth: device disconnected, so calling callback.");
                // Fires on top of any DISCONNECTED broadcast, so the callback can be called twice
                // for one disconnect.
                mCallback.onBluetoothScoDisconnected();
            }
        }
    }

    /**
     * Registers a callback to call when SCO connection is connected.
     */
    static void registerBluetoothScoConnectedCallback(BluetoothScoConnectedCallback cb) {
        // First registration wins; a new callback needs deregisterBluetoothScoConnectedCallback
        // first.
        if (mCallback != null) {
            return;
        }

        Logging.i("Bluetooth: registerBluetoothScoConnectedCallback");
        mCallback = cb;
    }

    static void deregisterBluetoothScoConnectedCallback() {
        Logging.i("Bluetooth: deregisterBluetoothScoConnectedCallback");
        mCallback = null;
    }

    /**
     * Teardown SCO connection - if it exists.
     */
    static void teardownScoConnection(@NonNull Context context) {
        // With no device nothing is undone, including the receiver registration and any pending
        // retry check.
        if (currentDeviceId == null) {
            return;
        }

        String oldDeviceId = currentDeviceId;
        // Cleared before unregistering, so later events see no managed device even if a step below
        // throws.
        currentDeviceId = null;
        state = State.DISCONNECTED;

        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // The receiver was never registered.
            }
            receiver = null;
        }

        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Logging.w("Bluetooth: Tearing down bluetooth connection with " + oldDeviceId);

        // Stop routing audio over the Bluetooth SCO connection.
        audioManager.stopBluetoothSco();

        // Reset the retry counter and drop any pending retry check.
        mRetryCount = 0;
        // Removes the pending check itself, so it cannot tear down a newer connection later.
        mHandler.removeCallbacks(mDelayedTeardownRunnable);
    }

    /**
     * Reroutes the audio from the phone to an attached Bluetooth SCO device.
     */
    public static void startBluetoothSco(@NonNull Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setBluetoothScoOn(true);
        // Only records intent; the SCO link opens later, when establishScoConnection runs for a
        // device.
        userRequestedScoOn = true;
    }

    /**
     * Reroutes the audio back to the phone. If there's an active SCO connection, it is torn down.
     */
    public static void stopBluetoothSco(@NonNull Context context) {
        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Teardown runs before routing is switched off and before the flag is cleared.
        Bluetooth.teardownScoConnection(context);
        audioManager.setBluetoothScoOn(false);
        userRequestedScoOn = false;
    }

    /**
     * Each retry waits longer: 1000, 1500 and 2000 ms after the first 500 ms check, about 5 s in
     * total before teardown.
     */
    private static void errorRetryCheck(@NonNull Context context) {
        // If we're connected, then we can reset retry count.
        // Else if we've exhausted retries, then teardown SCO connection.
        // Otherwise try again later.
        if (state == State.CONNECTED) {
            mRetryCount = 0;
            return;
        } else if (mRetryCount < MAX_RETRY_COUNT) {
            mRetryCount += 1;
            Logging.w("Bluetooth: still not CONNECTED after SCO error, retry attempt: " + mRetryCount);

            // Reposts the same runnable, so the Context from the original error is reused on every
            // retry.
            mHandler.postDelayed(
                mDelayedTeardownRunnable, STATE_CHECK_RETRY_TIME * (mRetryCount + 1));

            return;
        }

        Logging.w("Bluetooth: Exhausted retries after error. Tearing down SCO connection");
        // mRetryCount is reset only inside teardown, after the early return, so if no device is
        // managed any more the counter is not reset.
        teardownScoConnection(context);
    }

    /**
     * Holds the Context passed to onReceive until the last retry check runs.
     */
    private static class DelayedTeardownRunnable implements Runnable {
        Context mContext;

        public DelayedTeardownRunnable(@NonNull Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            errorRetryCheck(mContext);
        }
    }
}
