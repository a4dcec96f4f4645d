package ly.img.android.pesdk.backend.model.state.manager;

import kotlin.jvm.JvmClassMappingKt;

import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;

import kotlin.reflect.KClass;

import java.lang.ref.WeakReference;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.WeakCallSet;
import ly.img.android.utils.ParcelGuard;

/**
 * This is the super class for all state classes from pesdk.
 * <p/>
 * Each state can be put into the {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler}.
 */
public abstract class StateObservable<EventEnum extends Enum<?>> {

    @NonNull
    private WeakReference<SettingsHolderInterface> settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
    /**
     * Stays true after the holder is collected, which lets lookups fall back to fresh instances
     * instead of throwing StateUnboundedException.
     */
    private boolean wasBoundToStateHandler = false;
    private EventCallSet eventCallSet = new EventCallSet();
    protected boolean isConfigObject = false;
    /**
     * UNKNOWN means not yet bound or read from a parcel; the first real product is fixed and a
     * different one later throws.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;


    public StateObservable() {
    }

    @Deprecated
    public StateObservable(Class<? extends Enum> enumClass) {
    }


    /**
     * This will be called when this object is bound to a settings holder.
     * You can override it for providing default objects in this instance.
     */
    protected void onCreate() {
    }

    /**
     * This will be called after the first {@link #onCreate()} call.
     * You can override it for providing default objects in this instance.
     *
     * @see #onCreate()
     */
    protected void afterCreate() {
    }

    /**
     * Removes the reference to the bound state handler.
     */
    protected void unBind() {
        presetStateHandlerReference(null);
    }

    /**
     * This method set the reference to the context where at this object must be bound.
     *
     * @param stateHandler the state instance
     */
    protected void presetStateHandlerReference(StateHandler stateHandler) {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        // Listeners are unregistered only from a previous StateHandler that differs from the new
        // one.
        if (holder instanceof StateHandler && holder != stateHandler) {
            ((StateHandler) holder).unregisterSettingsEventListener(this);
        }
        // Presetting does not count as bound; only onBind sets this flag.
        wasBoundToStateHandler = false;
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(stateHandler);
    }

    /**
     * This will be called from this object itself if it is put into an
     * {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler} instance.
     *
     * @param stateHandler the instance to bind it
     */
    protected void onBind(@NonNull StateHandler stateHandler) {
        IMGLYProduct oldProduct = this.product;
        this.product = stateHandler.getProduct();
        // Binding to a holder with a different product than the one already fixed throws, after
        // product has already been overwritten.
        if (oldProduct != IMGLYProduct.UNKNOWN && product != oldProduct) {
            throw new IllegalArgumentException("Mixed Settings, found " + oldProduct + " Settings in " + product + " config");
        }
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(stateHandler);
        wasBoundToStateHandler = true;
        onCreate();
        afterCreate();
        // Registered after onCreate and afterCreate, so a listener never sees the state before its
        // defaults exist.
        stateHandler.registerSettingsEventListener(this);
    }

    /**
     * This will be called from this object itself if it is put into an
     * {@link ly.img.android.pesdk.backend.model.state.manager.SettingsList} instance.
     *
     * @param settingsHolder the instance to bind it
     */
    protected void onBind(@NonNull SettingsHolderInterface settingsHolder) {
        IMGLYProduct oldProduct = this.product;
        this.product = settingsHolder.getProduct();
        if (oldProduct != IMGLYProduct.UNKNOWN && product != oldProduct) {
            throw new IllegalArgumentException("Mixed Settings, found " + oldProduct + " Settings in " + product + " config");
        }
        // Being bound to a plain settings holder marks this as a config object; binding to a
        // StateHandler never clears that mark.
        isConfigObject = true;
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsHolder);
        wasBoundToStateHandler = true;
        onCreate();
        afterCreate();
    }

    /**
     * Creates the object from a parcel and reads the product it was written with.
     *
     * @param in the parcel to create the instance of or null.
     */
    protected StateObservable(Parcel in) {
        if (in != null) {
            // Guards must pair with startWriteOf in writeToParcel; subclasses read their own
            // fields after this super call in the same order they wrote them.
            ParcelGuard.startReadOf(this.getClass(), in);
            product = (IMGLYProduct) in.readSerializable();
        }
    }


    /**
     * Returns a description of the mixed states.
     *
     * @return 0
     */
    public int describeContents() {
        return 0;
    }

    /**
     * You can save the complete leaf values and there states into the parcel.
     * This Parcelable can be recreated with {@link StateObservable#StateObservable(Parcel)}.
     *
     * @param dest  the parcel to save the states
     * @param flags of the Parcelable class
     */
    public void writeToParcel(Parcel dest, int flags) {
        ParcelGuard.startWriteOf(this.getClass(), dest);
        dest.writeSerializable(product);
    }

    /**
     * Returns true if this object is not bound to a settings holder.
     *
     * @return true if unbound
     */
    public boolean isUnbound() {
        return settingsHolderWeakReference.get() == null;
    }


    /**
     * Returns the settingsHolder reference or null.
     *
     * @return a {@link SettingsHolderInterface} or null.
     */
    protected SettingsHolderInterface getSettingsHolder() {
        return settingsHolderWeakReference.get();
    }


    /**
     * @return If the launched config (for this state object) has this feature
     */
    protected final boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }


    /**
     * Short getter for the product
     *
     * @return the product this state has been initialized with
     */
    public final IMGLYProduct getProduct() {
        if (product == IMGLYProduct.UNKNOWN) {
            // Throws NullPointerException if the product is still UNKNOWN and the holder is gone
            // or was never set.
            return getSettingsHolder().getProduct();
        }
        return product;
    }

    /**
     * Try to return a {@link StateHandler} instance or null if this state object has
     * not been attached to a StateHandler.
     *
     * @return the StateHandler for this Settings or null
     */
    public StateHandler getSettingsHandler() {
        SettingsHolderInterface holder = getSettingsHolder();
        return holder instanceof StateHandler ? (StateHandler) holder : null;
    }

    /**
     * May this object is frozen and can not take new callbacks.
     * e.g. Adding callbacks is ignored and removing them throws an exception.
     *
     * @return if this is frozen
     */
    public boolean isFrozen() {
        // Always false here; subclasses override it to refuse callbacks and events.
        return false;
    }


    private static final class EventCallSet extends WeakCallSet<EventListenerInterface> {
        public void notifyPropertyChanged(String eventName) {
            for (EventListenerInterface eventListenerInterface : this) {
                eventListenerInterface.onStateChangeEvent(eventName);
            }
        }
    }

    /**
     * Add a callback to receive an event by changing state values
     *
     * @see #isFrozen()
     * @see #removeCallback(EventListenerInterface)
     */
    public synchronized void addCallback(EventListenerInterface eventListener) {
        if (isFrozen()) {
            Log.w("Settings", this.getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }

        // Listeners are held weakly, so callers must keep their own reference or they stop
        // receiving events.
        eventCallSet.add(eventListener);
    }


    /**
     * Removes a callback to receive an event by changing state values
     *
     * @see #isFrozen()
     * @see #addCallback(EventListenerInterface)
     */
    public synchronized void removeCallback(EventListenerInterface eventListener) {
        if (isFrozen()) {
            throw new RuntimeException(this.getClass().getName() + " is frozen and can not have an callback");
        }

        eventCallSet.remove(eventListener);
    }

    /**
     * Dispatches an event.
     */
    public void dispatchEvent(String eventName) {
        dispatchEvent(eventName, false);
    }


    /**
     *
     * You can dispatch a event with this holder and a value argument.
     *
     * @param eventName     the name of the event
     * @param multiInstance this means true: at the lifetime of one StateHandler can be more
     *                      then one object send this event, with false: only one of this event
     *                      will be saved.
     */
    protected void dispatchEvent(String eventName, boolean multiInstance) {
        if (isFrozen()) {
            return;
        }

        StateHandler stateHandler = getSettingsHandler();

        // Without a StateHandler nothing is dispatched, including to callbacks added on this
        // object.
        if (stateHandler != null) {
            stateHandler.dispatchEvent(eventName, multiInstance);
            eventCallSet.notifyPropertyChanged(eventName);
        }
    }

    /**
     * Get a Settings instance by class type reference.
     * <p/>
     * Data int the Settings instance can be distored.
     *
     * @param stateClass the state class reference
     * @param <StateClass> the class must extend StateObservable
     * @return a Settings instance for the given Class
     */
    public <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull Class<StateClass> stateClass) throws StateUnboundedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();

        // Never bound means an error; bound once but collected falls through, with a null holder
        // then causing a NullPointerException at holder.getSettingsModel for Settings classes.
        if (holder == null && !wasBoundToStateHandler) {
            throw new StateUnboundedException();
        } else if (holder instanceof StateHandler) {
            return ((StateHandler) holder).getStateModel(stateClass);
        } else { // The holder is not a StateHandler.
            if (Settings.class.isAssignableFrom(stateClass)) {
                return (StateClass) holder.getSettingsModel((Class) stateClass);
            } else if (holder instanceof SettingsList) {
                return ((SettingsList) holder).getStateModel(stateClass);
            } else {
                try {
                    // For a holder that is neither a StateHandler nor a SettingsList, non-Settings
                    // states come back as new unshared instances each call.
                    return stateClass.newInstance();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Get a state instance by Kotlin class reference.
     *
     * @param stateClass the state class reference
     * @param <StateClass> the class must extend StateObservable
     * @return a state instance for the given class
     */
    public <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull KClass<StateClass> stateClass) {
        return getStateModel(JvmClassMappingKt.getJavaClass(stateClass));
    }

    /**
     * <i>Only use this method if you do not have a class reference</i>.
     * Get a Settings instance by class name
     * <p/>
     * Data int the Settings instance can be distored.
     * <p/>
     * This method was created only for internal use.
     * Please use {@link #getStateModel(Class)} instead.
     *
     * @param stateName the name of the Settings reference
     * @return a Settings instance for the given name
     */
    public StateObservable<?> getStateModel(@NonNull String stateName) throws StateUnboundedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();

        if (holder instanceof StateHandler) {
            return ((StateHandler) holder).getStateModel(stateName);
        } else if (wasBoundToStateHandler) {
            try {
                return (StateObservable<?>) Class.forName(stateName).newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new StateUnboundedException();
        }
    }


    /**
     * Checks if any {@link StateObservable} in the StateHandler has been changed.
     * In other words this method checks if the operation has changed something, or not.
     * return if the settings was changed
     */
    protected boolean hasModelNonDefaultValue(@NonNull String nonDefaultChecker) throws StateUnboundedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        if (holder == null && !wasBoundToStateHandler) {
            throw new StateUnboundedException();
        } else if (holder instanceof StateHandler) {
            return ((StateHandler) holder).hasModelNonDefaultValues(nonDefaultChecker);
        }
        // Returns false when the holder is not a StateHandler, including when it was bound once
        // but has since been collected.
        return false;
    }


    /**
     * Checks if any {@link StateObservable} in the StateHandler has been changed.
     * In other words this method checks if the operation has changed something, or not.
     * return if the settings was changed
     */
    protected boolean hasModelNonDefaultValue(@NonNull Class<? extends Settings<?>> nonDefaultChecker) {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();

        if (holder == null && !wasBoundToStateHandler) {
            throw new StateUnboundedException();
        } else if (holder instanceof StateHandler) {
            return ((StateHandler) holder).hasModelNonDefaultValues(nonDefaultChecker);
        }
        return false;
    }

    /**
     * @return true if this {@link StateObservable} has been put into something derived from {@link  StateHandler}
     */
    protected boolean hasStateHandler() {
        return getSettingsHolder() instanceof StateHandler;
    }

    @Deprecated
    public static class StateUnbindedException extends RuntimeException {
        StateUnbindedException() {
            super("This stateClass model must be attached to a StateHandler before you can call this action");
        }
    }

    /**
     * Extends the deprecated class so existing catch blocks for StateUnbindedException still catch
     * it.
     */
    public static class StateUnboundedException extends StateUnbindedException {
    }
}
