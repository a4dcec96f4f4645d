package com.amazonaws.ivs.broadcast;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a native API {@code mixer} binding collection object.
 *
 */
public class Mixer {
    private long sessionHandle;
    private TypedLambda<Boolean> checkThread;
    private AtomicLong transactionId;
    private HashMap<Long, Runnable> completion;

    Mixer(long session, TypedLambda<Boolean> checkThread) {
        this.sessionHandle = session;
        this.checkThread = checkThread;
        this.transactionId = new AtomicLong(0);
        this.completion = new HashMap<>();
    }

    /**
     * An invalid slot name yields an empty array rather than a native call, and a null native
     * result is also turned into an empty array.
     */
    private String[] getSlotBindings(String name) {
        if (!BroadcastConfiguration.validateSlotName(name)) {
            return new String[0];
        }
        checkThread.op(false);

        String[] ret = getSlotBinding(sessionHandle, name);
        if (ret == null) {
            ret = new String[0];
        }
        return ret;
    }

    /**
     * Called with the id passed to transition; the callback runs once and is then removed, so an
     * id with no stored callback does nothing.
     */
    private void onComplete(long txId) {
        Runnable r = completion.get(txId);
        if (r != null) {
            r.run();
            completion.remove(txId);
        }
    }

    private native boolean addSlot(long session, BroadcastConfiguration.Mixer.Slot slot);

    private native boolean bind(long session, String tag, String urn, int type, String name);

    private native String getDeviceBinding(long sessionHandle, String tag);

    private native String[] getSlotBinding(long session, String name);

    private native BroadcastConfiguration.Mixer.Slot[] getSlots(long session);

    private native boolean removeSlot(long session, String name);

    private native boolean transition(long session, String slotName, BroadcastConfiguration.Mixer.Slot slot, double duration, long txId);

    private native boolean unbind(long session, String tag);

    /**
     * Add a slot with the given config to this mixer.
     *
     * @param slot The slot configuration object.
     */
    public boolean addSlot(BroadcastConfiguration.Mixer.Slot slot) {
        checkThread.op(false);
        return addSlot(sessionHandle, slot);
    }

    /**
     * Load a device into a slot.
     *
     * @param dev      Device to bind to the slot
     * @param slotName The name of the slot to bind the device to.
     */
    public boolean bind(Device dev, String slotName) {
        if (dev == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        // Binding changes mixer state, so checkThread is called with true here, unlike the
        // read-only calls that pass false.
        checkThread.op(true);

        return bind(sessionHandle, dev.getTag(), dev.getDescriptor().urn, dev.getDescriptor().type.ordinal(), slotName);
    }

    /**
     * Given a load device, get the slot name that it is bound to
     *
     * @param dev A load device
     * @return The slot name that this device is loaded in
     */
    public String getDeviceBinding(Device dev) {
        if (dev == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(false);

        return getDeviceBinding(sessionHandle, dev.getTag());
    }

    /**
     * Return the slot configuration objects registered with this mixer.
     *
     * @return An array containing all the slots that were configured
     */
    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        checkThread.op(false);

        return getSlots(sessionHandle);
    }

    /**
     * Zeroing the handle makes later native calls receive 0 instead of a session that may be gone.
     */
    void release() {
        checkThread.op(false);
        this.sessionHandle = 0;
    }

    /**
     * Remove a slot with a given name.
     *
     * @param name The name of the slot to remove
     */
    public boolean removeSlot(String name) {
        if (!BroadcastConfiguration.validateSlotName(name)) {
            return false;
        }
        checkThread.op(false);

        return removeSlot(sessionHandle, name);
    }

    /**
     * Transition the given slot.
     * Transition the concrete slot parameters of a mixer slot to match those of the provided slot config.
     *
     * @param name      The name of the slot to transition
     * @param slot      A Mixer.Slot instance
     * @param duration  The duration of the transition
     * @param onSuccess An optional closure that gets called when the transition has completed
     * @return {@code false} if the slot name is invalid
     */
    public boolean transition(String name, BroadcastConfiguration.Mixer.Slot slot, double duration, Runnable onSuccess) {
        // The thread check runs before name validation, so a bad name still fails the thread check
        // first.
        checkThread.op(true);
        if (!BroadcastConfiguration.validateSlotName(name)) {
            return false;
        }
        // Ids increase by one per call starting at 0, and one is used even when no callback is
        // given, so each native completion can be matched to its callback.
        long txId = transactionId.getAndIncrement();
        if (onSuccess != null) {
            // completion is a plain HashMap, so callbacks must be added and fired on the same
            // thread.
            completion.put(txId, onSuccess);
        }
        return transition(sessionHandle, name, slot, duration, txId);
    }

    /**
     * Given a load device, unbind it from the slot it is bound to.
     *
     * @param dev A load device
     */
    public boolean unbind(Device dev) {
        if (dev == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }
        checkThread.op(true);

        return unbind(sessionHandle, dev.getTag());
    }
}
