package ly.img.android.pesdk.backend.model.state.manager;

import kotlin.NoWhenBranchMatchedException;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.MathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * A Settings class is a {@link StateObservable} variant of the property model.
 * A Settings class also stores as well a revert state and provides a differential check.
 *
 * @see StateObservable
 * @see #revertState()
 * @see #saveState()
 * @see #hasChanges()
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public abstract class Settings<EventEnum extends Enum<?>> extends StateObservable<EventEnum> implements Cloneable, Parcelable {

    public static final String STATE_REVERTED = "STATE_REVERTED";

    private SaveState saveState;

    private String eventPrefix = getClass().getSimpleName();
    private String revertEvent = eventPrefix + "." + STATE_REVERTED;

    protected Map<Field, Settings.RevertibleField> revertibleFields = new ConcurrentHashMap<>();
    SaveState initState = null; // used to check if fields have changed

    private static final boolean DEBUG_HAS_CHANGES = false;

    private boolean isFrozen = false;

    /*
    These values are needed to handle the parcelable ability of ImgLy Settings.
    Because the Settings objects are the whole history, this means it is possible to parcel the whole history objects.
    To keep the state relevant History object in the frozen state we need to store them states
     */
    private Lock saveStateRelevantEventsLock = new ReentrantLock(true);
    private HashSet<String> saveStateRelevantEvents = new HashSet<>();

    private boolean isRevertible;

    public Settings() {
        super();
        isRevertible = searchRevertibleFields();
    }

    /**
     * Contractor for parcelable support.
     *
     * @param in Source parcel
     */
    protected Settings(Parcel in) {
        super(in);
        if (in != null) {
            int eventsSize = in.readInt();
            for (int i = 0; i < eventsSize; i++) {
                saveStateRelevantEvents.add(in.readString());
            }
        }

        isRevertible = searchRevertibleFields();
    }

    @Override
    public boolean isFrozen() {
        return isFrozen;
    }

    private void dispatchRevertEvents() {
        saveStateRelevantEventsLock.lock();
        // The set is copied under the lock and dispatched outside it. dispatchEvent re-enters and
        // takes the same lock, and listeners may run for a long time.
        HashSet<String> saveStateRelevantEvents = new HashSet<>(this.saveStateRelevantEvents);
        saveStateRelevantEventsLock.unlock();

        for (String relevantEvent : saveStateRelevantEvents) {
            // Each remembered event is replayed flagged as a revert event, so observers refresh
            // every value that may have changed. The plain revert notification follows last.
            dispatchEvent(relevantEvent, true);
        }
        dispatchEvent(revertEvent);
    }

    private boolean searchRevertibleFields() {
        boolean hasRevertibleFields = false;
        Class<? extends Settings> clazz = getClass();
        // getDeclaredFields covers only the concrete class, so annotated fields declared in a
        // superclass are not picked up.
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field declaredField : declaredFields) {
            try {
                Annotation[] annotations = declaredField.getDeclaredAnnotations();
                RevertibleField revertibleField = null;
                boolean revertable = false;
                for (Annotation annotation : annotations) {
                    if (annotation.annotationType() == RevertibleField.class) {
                        revertibleField = (RevertibleField) annotation;
                        revertable = true;
                        break;
                    }
                }
                if (revertable) {
                    declaredField.setAccessible(true);
                    revertibleFields.put(declaredField, revertibleField);
                }
            } catch (Exception ex) {
                Log.w("Settings", "ValueField \"" + declaredField.getName() + "\" is not revertible.", ex);
            }
        }

        hasRevertibleFields = revertibleFields.size() > 0;
        // if we have no field we chek the deprecated method
        if (!hasRevertibleFields) {
            // The fallback applies only when no annotated field exists. An ImglySettings reports
            // revertibility through its own value flag.
            hasRevertibleFields = this instanceof ImglySettings && ((ImglySettings) this).getHasRevertibleValues();
        }

        return hasRevertibleFields;
    }

    @Override
    protected void dispatchEvent(String event, boolean isRevertEvent) {
        // Rember all events for parcel save state
        if (event.startsWith(eventPrefix)
                && event.length() > eventPrefix.length()
                && !event.equals(revertEvent)
                && (event.charAt(eventPrefix.length()) == '.' || event.charAt(eventPrefix.length()) == '_')) {
            saveStateRelevantEventsLock.lock();
            saveStateRelevantEvents.add(event);
            saveStateRelevantEventsLock.unlock();
        }

        super.dispatchEvent(event, isRevertEvent);
    }

    /**
     * Returns the readable frozen settings from this state object.
     * The frozen settings object of state handler reference and remove the isBound function.
     * This object is on the implementer site frozen and read only.
     *
     * @param <StateClass> frozen Settings class
     * @return a frozen Settings object, or this object if it could not be cloned
     */
    public <StateClass extends Settings<?>> StateClass getFrozenSettings() {
        try {
            // The clone is marked frozen, so saveState and the revert methods on it return without
            // doing anything. Falling back to this returns a non-frozen object.
            Settings<?> frozenSettings = (Settings<?>) clone();
            frozenSettings.isFrozen = true;
            return (StateClass) frozenSettings;
        } catch (CloneNotSupportedException e) {
            return (StateClass) this;
        }
    }

    /**
     * Returns true if the state of this Settings differs from the state at the moment when
     * {@link #saveInitState()} was called on this Settings. This method return only an source change of this object,
     * not a reference change which does nothing.
     *
     * @return true if the state has changed since the initState.
     */
    public boolean hasChanges() {
        // The field is read once into a local so a concurrent saveInitState cannot swap it between
        // the null check and the comparison.
        SaveState initState = this.initState;

        // Config objects and non-revertible settings always report no changes, even when
        // saveInitState was never called.
        if (isConfigObject || !isRevertible) {
            return false; // no changes by default.
        }

        return initState != null && initState.nonEquals(new SaveState(this));
    }

    @Override
    protected void onBind(@NonNull @NotNull StateHandler stateHandler) {
        super.onBind(stateHandler);
        // Revertibility is recomputed on bind, because ImglySettings may only report revertible
        // values once bound.
        isRevertible = searchRevertibleFields();
    }

    /**
     * This can only be called in the lifecycle of this Object.
     * First you need to call {@link #saveState()}.
     * Then after changing the value you can call this method to revert the value to
     * the last saved state.
     *
     * @see #saveState()
     * @see #createSaveState()
     * @see #revertState(SaveState)
     */
    protected void revertState() {
        if (isFrozen) {
            return;
        }
        if (isRevertible) {
            // A missing save point is logged and ignored rather than thrown. Either way the
            // pending save state is cleared below, so a second revert does nothing.
            if (saveState == null) {
                Log.w("Settings", "A revert without a saveState are ignored. " +
                        "Please check #hasRevertableState()");
            } else {
                if (saveState.revertTo(this)) {
                    // Revert events go out only when at least one value actually differed, so a
                    // no-op revert notifies nobody.
                    dispatchRevertEvents();
                }
            }
        } else {
            // Non-revertible settings throw here instead of silently skipping, unlike the frozen
            // case above.
            throw new RuntimeException("\n This Settings class is not revertible " +
                    "please check #isRevertible()");
        }
        // The save point is single-use: after any revert attempt it is discarded.
        saveState = null;
    }

    /**
     * Stores the current state as the initial state and registers it in the {@link HistoryState}.
     *
     * @see #hasChanges()
     */
    public void saveInitState() {
        if (!isConfigObject && isRevertible) {
            initState = new SaveState(this);
            HistoryState model = getStateModel(HistoryState.class);
            model.saveInitialState(getClass(), initState);
        }
    }

    /**
     * This can only be called in the lifecycle of this Object.
     * This method stoles the current setting.
     * You can revert back to this state easily by using {@link #revertState()};
     * This method do nothing if {@link #isRevertible()} is not true
     *
     * @see #revertState()
     * @see #createSaveState()
     */
    protected void saveState() {
        if (isFrozen) {
            return;
        }
        // Returns null for non-revertible settings, which makes a later revertState() log and
        // ignore.
        saveState = createSaveState();
    }

    @Override
    public void dispatchEvent(String event) {
        dispatchEvent(event, false);
    }

    /**
     * Only used parcel support.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // This writes the events after the superclass data. The Parcel constructor reads them back
        // in the same position, so the two must stay in step.
        dest.writeInt(saveStateRelevantEvents.size());
        for (String event : saveStateRelevantEvents) {
            dest.writeString(event);
        }
    }

    /**
     * Should only be used if you have a loose coupling between undo and control of this {@link StateModel}.
     *
     * @param saveState the State you want to revert too
     */
    public void revertState(SaveState saveState) {
        if (isFrozen) {
            return;
        }
        if (isRevertible) {
            if (saveState == null) {
                Log.w("Settings", "A revert without a saveState are ignored.");
            } else {
                if (saveState.revertTo(this)) {
                    dispatchRevertEvents();
                }
            }
        } else {
            throw new RuntimeException("\n The Settings class \"" + getClass() + "\" is not revertible " +
                    "please check #isRevertible()");
        }
    }

    /**
     * If you return true the ConfigMap from the {@link #saveState()} method
     * is used for an undo. For complex need you can superacede
     * {@link #createSaveState()} and {@link #revertState(SaveState)}.
     *
     * @return true if you can undo everything with the ConfigMap.
     */
    public boolean isRevertible() {
        return isRevertible;
    }

    /**
     * Creates a save state of this object.
     * You can save it and apply it back onto this object typically in
     * {@link #revertState(SaveState)} can only be work on this object
     * never on another object.
     *
     * @return return a SaveState instance to save the state of this Settings class.
     * @see #revertState(SaveState)
     */
    public SaveState createSaveState() {
        return isRevertible ? new SaveState(this) : null;
    }

    public void reset() {

    }

    @Deprecated
    public Settings(Class<? extends Enum> eventEnumClass) {
        super(eventEnumClass);
        isRevertible = searchRevertibleFields();
    }

    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> stateSettingsClass) throws StateObservable.StateUnboundedException {
        return super.getStateModel(stateSettingsClass);
    }

    public abstract boolean hasNonDefaults();

    @Override
    public int describeContents() {
        return 0;
    }

    public static class SaveState extends HashMap<String, Object> {

        private HashSet<String> compareIgnore = new HashSet<>();
        private Object[] valueDump = null;
        private Boolean[] isChangeMarker = null;

        private String type;

        /**
         * Only used parcel support.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeSerializable(compareIgnore);
            dest.writeSerializable(isChangeMarker);

            // Uses super.size() because the override returns the value dump length. The count
            // written here must match the number of map entries the read loop expects.
            int size = super.size();
            dest.writeInt(size);
            Set<Entry<String, Object>> entries = this.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                dest.writeString(entry.getKey());
                writeObject(dest, flags, entry.getValue());
            }

            if (valueDump != null) {
                dest.writeInt(valueDump.length);
                for (Object obj : valueDump) {
                    writeObject(dest, flags, obj);
                }
            } else {
                // -1 marks "no value dump". An empty dump is written as 0, so the reading
                // constructor restores null and empty as distinct states.
                dest.writeInt(-1);
            }
        }

        /**
         * Only used parcel support.
         *
         * @param dest  Destination parcel
         * @param flags Options, see {@link Parcelable#writeToParcel(Parcel, int)}
         * @param obj   Serializable, Parcelable object which will be written into
         * @see #readObject(Parcel)
         */
        private void writeObject(Parcel dest, int flags, Object obj) {
            if (obj == null) {
                dest.writeByte((byte) 0);
                return;
            }

            // The byte 1 tells readObject a class and payload follow. Byte 0 alone stands for
            // null.
            dest.writeByte((byte) 1);

            Class<?> objClass = obj.getClass();
            // The class is written before the payload because readObject picks the decoding branch
            // by class. The branch order here and there must stay identical.
            dest.writeSerializable(objClass);

            if (obj instanceof NonPersistentWrapper) {
                // We do not write the value in this case.
                // The value is already persisted as an item of the parent object.
            } else if (obj instanceof List) {
                List objAsList = (List) obj;
                dest.writeInt(objAsList.size());
                for (Object item : objAsList) {
                    writeObject(dest, flags, item);
                }
            } else if (obj instanceof SettingsListHistoryItem) {
                ((SettingsListHistoryItem) obj).writeToParcel(dest, flags);
            } else if (obj instanceof Parcelable) {
                dest.writeParcelable((Parcelable) obj, flags);
            } else if (obj instanceof Serializable) {
                dest.writeSerializable((Serializable) obj);
            } else {
                throw new IllegalStateException(
                        "Unsupported type in parcel. "
                                + "Value dump item should be either serializable, parcelable or persistent = false: "
                                + "type = " + obj.getClass()
                );
            }
        }

        public SaveState(Parcel in) {
            super();
            type = in.readString();
            compareIgnore = (HashSet<String>) in.readSerializable();
            isChangeMarker = (Boolean[]) in.readSerializable();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                put(key, readObject(in));
            }

            // Read order must mirror writeToParcel exactly: type, ignore set, markers, map
            // entries, then the dump. A length of -1 leaves valueDump null.
            int arraySize = in.readInt();
            if (arraySize != -1) {
                valueDump = new Object[arraySize];
                for (int i = 0; i < valueDump.length; i++) {
                    valueDump[i] = readObject(in);
                }
            }
        }

        private Object readObject(Parcel in) {
            byte isNoneNullObj = in.readByte();
            if (isNoneNullObj == 0) {
                return null;
            }

            Class objClass = (Class) in.readSerializable();

            // The class is checked in the same order as writeObject. Reordering the checks would
            // read a payload with the wrong decoder and shift every later read in the parcel.
            if (NonPersistentWrapper.class.isAssignableFrom(objClass)) {
                // The value is already stored as an item of the parent object
                // We just set an 'Empty' value, to be overridden by the real value later.
                return NonPersistentWrapper.Empty.INSTANCE;
            } else if (List.class.isAssignableFrom(objClass)) {
                try {
                    int size = in.readInt();
                    // The concrete List class is recreated reflectively, so only list types with a
                    // public no-argument constructor survive a parcel round trip.
                    List objAsList = (List) objClass.newInstance();
                    for (int i = 0; i < size; i++) {
                        objAsList.add(readObject(in));
                    }
                    return objAsList;
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new IllegalStateException(
                            "List implementation must have a default constructor!", e);
                }
            } else if (SettingsListHistoryItem.class.isAssignableFrom(objClass)) {
                return new SettingsListHistoryItem(in);
            } else if (Parcelable.class.isAssignableFrom(objClass)) {
                ClassLoader classLoader = objClass.getClassLoader();
                return in.readParcelable(classLoader);
            } else {
                return in.readSerializable();
            }
        }

        /**
         * Initialise the new Create SaveState settings object, translate the config object to a raw settings.
         * the method runs the {@link ImglySettings#createValueDump()} and assign
         * {@link #valueDump} this result.
         *
         * @param configObject the config object to dump to a raw SaveState
         */
        SaveState(Settings<?> configObject) {
            super();
            type = configObject.getClass().toString();
            readFields(configObject);

            if (configObject instanceof ImglySettings) {
                ImglySettings settingsV2 = (ImglySettings) configObject;
                valueDump = settingsV2.createValueDump();
                isChangeMarker = settingsV2.getChangeMarkerList();
            }
        }

        /**
         * Will restore everything from the raw state
         * to the Objects witch stored in this Map.
         *
         * @param configObject the config object to apply the raw SaveState to.
         */
        public boolean revertTo(Settings<?> configObject) {
            boolean isChanged = revertFieldTo(configObject);

            if (configObject instanceof ImglySettings) {
                isChanged |= ((ImglySettings) configObject).restoreValueDump(valueDump);
            }

            return isChanged;
        }

        private boolean revertFieldTo(Settings<?> settings) {
            Set<Entry<Field, RevertibleField>> entries = settings.revertibleFields.entrySet();
            boolean isChanged = false;
            for (Map.Entry<Field, RevertibleField> entry : entries) {
                Field field = entry.getKey();
                RevertibleField rData = entry.getValue();
                // Fields flagged only as change markers count toward hasChanges but are never
                // restored.
                if (rData.isOnlyHasChangesMarker()) {
                    continue; // skip this value because we do not want to revert it.
                }

                try {
                    String name = field.getName();
                    Object value = get(name);
                    Object fieldValue = field.get(settings);

                    if (valuesNonEquals(fieldValue, value, name)) {
                        isChanged = true;
                        if (rData.strategy() == RevertStrategy.CLONE_REVERT) {
                            // The stored dump is cloned again so the saved state stays unshared
                            // and can be reverted to more than once.
                            field.set(settings, clone(value));
                        } else if (rData.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
                            // Cast before the null check: a null field passes the cast, and is
                            // then skipped without a revert.
                            Revertible revertible = (Revertible) fieldValue;
                            if (fieldValue != null) {
                                revertible.revertState(value);
                            }
                        } else if (rData.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
                            if (value instanceof List) {
                                List fieldList = (List) field.get(settings);
                                if (fieldList != null) {
                                    // The existing list instance is refilled in place rather than
                                    // replaced, so outside references to the list stay valid.
                                    // Items that are not history items are dropped.
                                    fieldList.clear();
                                    for (Object revertItem : (List) value) {
                                        if (revertItem instanceof SettingsListHistoryItem) {
                                            SettingsListHistoryItem item = (SettingsListHistoryItem) revertItem;
                                            item.revertState();
                                            fieldList.add(item.layerSettings);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A null dump is never written into a primitive field, because
                            // Field.set would throw for it.
                            if (!field.getType().isPrimitive() || value != null) {
                                field.set(settings, value);
                            }
                        }
                    }
                } catch (IllegalAccessException ex) {
                    Log.w("Settings",
                            "Value \"" + field.getName() + "\" is not revertible.", ex);
                }
            }
            return isChanged;
        }

        private boolean isLayersValueDump(Object value) {
            return (value instanceof List && !((List) value).isEmpty() && ((List) value).get(0) instanceof SettingsListHistoryItem);
        }

        /*
         * Goes through all fields and initializes all loaded layers by assigning a {@link StateHandler}.
         */
        public void initLayerSettings(@NonNull StateHandler stateHandler) {
            for (Object value : values()) {
                if (isLayersValueDump(value)) {
                    for (Object revertItem : (List) value) {
                        ((SettingsListHistoryItem) revertItem).initLayerSettings(stateHandler);
                    }
                }
            }
        }

        /**
         * Compiles the fields to this Map using reflection.
         *
         * @param settings fill with data from
         * @see #createDumpByStrategy(Object, RevertStrategy)
         */
        private void readFields(Settings<?> settings) {
            Set<Entry<Field, RevertibleField>> entries = settings.revertibleFields.entrySet();

            for (Map.Entry<Field, RevertibleField> entry : entries) {
                Field field = entry.getKey();
                RevertibleField rData = entry.getValue();

                try {
                    Object dumpValue = createDumpByStrategy(field.get(settings), rData.strategy());

                    // Null dumps are not stored, so a null field and a NONE-strategy field both
                    // leave no key. They then count as equal in the entry-count check of
                    // nonEquals.
                    if (dumpValue != null) {

                        if (rData.isNonHasChangesMarker()) {
                            compareIgnore.add(field.getName());
                        }

                        this.put(field.getName(), dumpValue);
                    }
                } catch (IllegalAccessException ex) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", ex);
                }
            }
        }

        /**
         * Returns the length of the value dump if there is one, otherwise the size of this Map.
         */
        @Override
        public int size() {
            // Reports the value dump length when present, so callers see the ImglySettings value
            // count rather than the number of reflected fields.
            return (valueDump != null) ? valueDump.length : super.size();
        }

        /**
         * Creates a dump of a field value according to the given {@link RevertStrategy},
         * the return value is unwrapped by {@link #unwrapDumpByStrategy(Object, RevertStrategy)}.
         *
         * @param value    to crate dump out of
         * @param strategy strategy to use
         * @return a dump of the value
         */
        protected static Object createDumpByStrategy(Object value, RevertStrategy strategy) {
            if (value == null) {
                return null;
            }
            switch (strategy) {
                case NONE:
                    // NONE-strategy fields are never captured, so they take no part in revert or
                    // comparison.
                    return null;
                case PRIMITIVE:
                    break;
                case CLONE_REVERT:
                    value = clone(value);
                    break;
                case SETTINGS_LIST_REVERT: {
                    return cloneSettingsList(value);
                }
                case REVERTIBLE_INTERFACE:
                    value = ((Revertible) value).createSaveState();
                    break;
                default:
                    throw new NoWhenBranchMatchedException("Strategy: " + strategy.name());
            }
            return value;
        }

        /**
         * Unwraps a field dump created by {@link #createDumpByStrategy(Object, RevertStrategy)}
         * according to the given {@link RevertStrategy}.
         *
         * @param storedValue the stored dump
         * @param strategy    strategy to use
         * @return the unwrapped value
         */
        protected static Object unwrapDumpByStrategy(Object storedValue, RevertStrategy strategy) {
            if (strategy == RevertStrategy.CLONE_REVERT) {
                return clone(storedValue);
            }

            return storedValue;
        }

        public static Object cloneSettingsList(Object value) {
            if (value == null) {
                return null;
            }

            // only lists are supported for this strategy
            if (!(value instanceof List)) {
                throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type "
                        + value.getClass() + " is not possible"
                );
            }

            List originalList = (List) value;
            List<SettingsListHistoryItem> cloneList = new ArrayList<>(originalList.size());
            for (Object item : originalList) {
                AbsLayerSettings layerSetting = (AbsLayerSettings) item;
                // Layers that cannot dump their value are left out of the snapshot. After a revert
                // of such a list they are dropped from it.
                if (layerSetting.canDumpValue()) {
                    cloneList.add(new SettingsListHistoryItem(layerSetting));
                }
            }

            return cloneList;
        }

        /**
         * Returns a clone of a value, created by writing it into a Parcel and reading it back.
         *
         * @param value a serializable or parcelable value
         * @return Clone of the value
         */
        public static Object clone(Object value) {
            if (value != null) {
                // This deep copy is a Parcel round trip. It only works for values
                // Parcel.writeValue supports, and writeValue throws for anything else.
                Parcel parcel = Parcel.obtain();
                parcel.writeValue(value);
                parcel.setDataPosition(0);
                Object result = parcel.readValue(value.getClass().getClassLoader());
                parcel.recycle();
                return result;
            }

            return null;
        }

        private boolean valuesNonEquals(Object value1, Object value2, String tag) {
            // if one is null return status on equals
            if (value1 == null || value2 == null) {
                // When either side is null, the two differ unless both are null.
                return value1 != value2;
            }


            if (value1 instanceof List && value2 instanceof List) {
                List li1 = (List) value1;
                List li2 = (List) value2;

                if (li1.size() != li2.size()) {
                    return true;
                }

                // Lists are compared element by element in order, so the same items in a different
                // order count as a change.
                for (int i = 0, liSize = li1.size(); i < liSize; i++) {
                    Object item1 = li1.get(i);
                    Object item2 = li2.get(i);
                    if (valuesNonEquals(item1, item2, tag)) {
                        return true;
                    }
                }
                return false;

            } else if (value1 instanceof Map && value2 instanceof Map) {
                Map li1 = (Map) value1;
                Map li2 = (Map) value2;

                if (li1.size() != li2.size()) {
                    return true;
                }

                Set<Object> li1Keys = li1.keySet();
                for (Object key : li1Keys) {
                    Object item1 = li1.get(key);
                    Object item2 = li2.get(key);
                    if (valuesNonEquals(item1, item2, tag)) {
                        return true;
                    }
                }
                return false;

            } else if (value1 instanceof Set && value2 instanceof Set) {
                Set li1 = (Set) value1;
                Set li2 = (Set) value2;

                if (li1.size() != li2.size()) {
                    return true;
                }

                for (Object item1 : li1) {
                    if (!li2.contains(item1)) {
                        return true;
                    }
                }
                return false;

            } else if (value1 instanceof AbsLayerSettings && value2 instanceof AbsLayerSettings && value1.getClass() == value2.getClass()) {
                return false;
            } else if (value1 instanceof Settings && value2 instanceof Settings) {
                // Nested settings are compared by taking fresh snapshots of both sides.
                return value1.getClass() != value2.getClass()
                        || new SaveState((Settings<?>) value1).nonEquals(new SaveState((Settings<?>) value2));
            } else if (value1 instanceof NonPersistentWrapper && value2 instanceof NonPersistentWrapper) {
                if (value1 instanceof NonPersistentWrapper.Value && value2 instanceof NonPersistentWrapper.Value) {
                    return !value1.equals(value2);
                } else {
                    // empty objects are skipped by comparison
                    return false;
                }
            } else if (value1 == value2) {
                return false;
            } else if (value1.equals(value2)) {
                return false;
            } else if (MathUtils.numbersAlmostEqual(value1, value2)) {
                return false;
            } else if (value1 instanceof RelativeRectFast && value2 instanceof RelativeRectFast && ((RelativeRectFast) value1).similar(value2)) {
                return false;
            }

            return true;
        }

        /**
         * Compares two SaveState with another and return true if some differ.
         *
         * @param state compare with this state
         * @return true if SaveState not equals
         */
        public boolean nonEquals(SaveState state) {
            if (state == null) {
                return true;
            }

            // Compares raw entry counts, not size(). The size() override reports the value dump
            // length when one exists, which would compare the wrong thing.
            if (this.entrySet().size() != state.entrySet().size()) {
                return true;
            }

            Set<Entry<String, Object>> entries = this.entrySet();
            for (Map.Entry<String, Object> stringObjectEntry : entries) {
                String key = stringObjectEntry.getKey();
                if (!compareIgnore.contains(key)) {
                    Object value1 = stringObjectEntry.getValue();
                    Object value2 = state.get(key);

                    if (valuesNonEquals(value1, value2, stringObjectEntry.getKey())) {
                        return true;
                    }
                }
            }

            // Assumes two states that carry a value dump have equal length with a marker array. A state
            // built from a plain Settings that is not an ImglySettings has a null valueDump, and
            // two such states compare equal here.
            if (valueDump == null || state.valueDump == null) {
                return valueDump != state.valueDump;
            }
            for (int i = 0; i < valueDump.length; i++) {
                Object value1 = valueDump[i];
                Object value2 = state.valueDump[i];

                // Only values whose marker is set take part in the comparison.
                if (isChangeMarker[i]) {
                    if (valuesNonEquals(value1, value2, "Value at index:" + i)) {
                        return true;
                    }
                }
            }

            return false;
        }

        protected static final class SettingsListHistoryItem {
            @NonNull
            private final Class<? extends AbsLayerSettings> layerSettingsClass;
            protected AbsLayerSettings layerSettings;
            private final SaveState saveState;
            private AbsStaticLayerReferance staticLayerReference;

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                SettingsListHistoryItem item = (SettingsListHistoryItem) o;
                if (layerSettingsClass != item.layerSettingsClass) {
                    return false;
                }
                // Items are equal when the layer class matches and the save states do not differ.
                // hashCode uses the layer instance, so two equal items may still hash differently.
                return saveState != null ? !saveState.nonEquals(item.saveState) : item.saveState == null;
            }

            @Override
            public int hashCode() {
                int result = layerSettings.hashCode();
                result = 31 * result + (saveState != null ? saveState.hashCode() : 0);
                return result;
            }

            /**
             * Initializes the layer by assigning a {@link StateHandler}.
             */
            public void initLayerSettings(@NonNull StateHandler stateHandler) {
                // After unparceling the layer may be null (it was written as a placeholder), and
                // is then fetched from the state handler by class.
                if (layerSettings == null) {
                    layerSettings = stateHandler.getSettingsModel(layerSettingsClass);
                } else {
                    layerSettings.onBind(stateHandler);
                }
            }

            public void revertState() {
                if (saveState != null) {
                    // layerSettings must be set before this call, for example through
                    // initLayerSettings after a parcel read.
                    layerSettings.revertState(saveState);
                }
            }

            /**
             * Only used parcel support.
             *
             * @param dest  Destination parcel
             * @param flags Options, see {@link Parcelable#writeToParcel(Parcel, int)}
             * @see #SettingsListHistoryItem(Parcel)
             * @see #readObject(Parcel)
             */
            public void writeToParcel(Parcel dest, int flags) {
                {
                    Class<?> layerSettingsClass = this.layerSettingsClass;
                    dest.writeSerializable(layerSettingsClass);
                }

                // Singleton or excluded layers write a null placeholder. The reading side then
                // resolves them through initLayerSettings.
                if (layerSettings != null && !layerSettings.excludeInParcel() && !layerSettings.isSingleton()) {
                    dest.writeParcelable(layerSettings, flags);
                } else {
                    // writes a null placeholder
                    dest.writeParcelable(null, flags);
                }

                if (saveState != null) {
                    dest.writeByte((byte) 1);
                    saveState.writeToParcel(dest, flags);
                } else {
                    dest.writeByte((byte) 0);
                }
            }

            /**
             * Only used parcel support
             *
             * @param in Source parcel to Read from
             * @see #writeToParcel(Parcel, int)
             * @see #writeObject(Parcel, int, Object)
             */
            private SettingsListHistoryItem(Parcel in) {
                // !!! Copy these initialisations !!!
                // !!! to the other constructor !!!
                this.layerSettingsClass = (Class<? extends AbsLayerSettings>) in.readSerializable();

                ClassLoader classLoader = AbsLayerSettings.class.getClassLoader();
                this.layerSettings = (AbsLayerSettings) in.readParcelable(classLoader);

                byte hasSaveState = in.readByte();
                this.saveState = hasSaveState == 1 ? new SaveState(in) : null;
            }

            public SettingsListHistoryItem(@NonNull AbsLayerSettings settings) {
                // !!! Copy these initialisations !!!
                // !!! to the other constructor !!!
                this.layerSettingsClass = settings.getClass();
                this.layerSettings = settings;
                // Singleton or excluded layers keep no snapshot, so revertState on this item does
                // nothing.
                this.saveState =
                        settings.isSingleton() || settings.excludeInParcel()
                                ? null
                                : settings.createSaveState();
            }

            @Override
            public String toString() {
                return "SettingsListHistoryItem{" +
                        "layerSettings=" + layerSettingsClass +
                        ", saveState=" + saveState +
                        "}";
            }
        }
    }

    /**
     * Annotation to markup {@link Field} for revert
     */
    @Keep
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface RevertibleField {

        /**
         * revert strageg to use
         *
         * @return revertStrategy
         */
        RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

        /**
         * Marks a field that only counts toward hasChanges and is skipped on revert.
         */
        boolean isOnlyHasChangesMarker() default false;

        /**
         * Marks a field that is stored and reverted but left out of the change comparison.
         */
        boolean isNonHasChangesMarker() default false;
    }

}
