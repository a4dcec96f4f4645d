package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native mixer (see {@link StandInCore}): a session's slot table and its device
 * bindings by device tag. A transition takes the new slot settings and reports completion on the main
 * thread once its duration has passed; nothing is composited.
 */
@Implements(Mixer.class)
@DoNotInstrument
public class ShadowMixer {
    @RealObject
    private Mixer realMixer;

    @Implementation
    protected boolean addSlot(long session, BroadcastConfiguration.Mixer.Slot slot) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            if (core == null || core.slots.containsKey(slot.getName())) {
                return false;
            }
            core.slots.put(slot.getName(), new BroadcastConfiguration.Mixer.Slot(slot));
            return true;
        }
    }

    @Implementation
    protected boolean removeSlot(long session, String name) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            if (core == null || core.slots.remove(name) == null) {
                return false;
            }
            core.bindings.values().removeIf(name::equals);
            return true;
        }
    }

    @Implementation
    protected boolean bind(long session, String tag, String urn, int type, String name) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            if (core == null || !core.slots.containsKey(name)) {
                return false;
            }
            core.bindings.put(tag, name);
            return true;
        }
    }

    @Implementation
    protected boolean unbind(long session, String tag) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            return core != null && core.bindings.remove(tag) != null;
        }
    }

    @Implementation
    protected String getDeviceBinding(long session, String tag) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            return core == null ? null : core.bindings.get(tag);
        }
    }

    @Implementation
    protected String[] getSlotBinding(long session, String name) {
        StandInCore.CoreSession core = StandInCore.session(session);
        List<String> tags = new ArrayList<>();
        synchronized (StandInCore.class) {
            if (core != null) {
                for (Map.Entry<String, String> binding : core.bindings.entrySet()) {
                    if (binding.getValue().equals(name)) {
                        tags.add(binding.getKey());
                    }
                }
            }
        }
        return tags.toArray(new String[0]);
    }

    @Implementation
    protected BroadcastConfiguration.Mixer.Slot[] getSlots(long session) {
        StandInCore.CoreSession core = StandInCore.session(session);
        List<BroadcastConfiguration.Mixer.Slot> slots = new ArrayList<>();
        synchronized (StandInCore.class) {
            if (core != null) {
                for (BroadcastConfiguration.Mixer.Slot slot : core.slots.values()) {
                    slots.add(new BroadcastConfiguration.Mixer.Slot(slot));
                }
            }
        }
        return slots.toArray(new BroadcastConfiguration.Mixer.Slot[0]);
    }

    @Implementation
    protected boolean transition(long session, String slotName, BroadcastConfiguration.Mixer.Slot slot, double duration, long txId) {
        StandInCore.CoreSession core = StandInCore.session(session);
        synchronized (StandInCore.class) {
            if (core == null || !core.slots.containsKey(slotName)) {
                return false;
            }
            BroadcastConfiguration.Mixer.Slot target = new BroadcastConfiguration.Mixer.Slot(slot);
            target.setName(slotName);
            core.slots.put(slotName, target);
        }
        StandInCore.post(() -> StandInCore.callPrivate(realMixer, "onComplete", ClassParameter.from(long.class, txId)),
                (long) (duration * 1000));
        return true;
    }
}
