/*
 * Keeps an undo and redo history of Settings snapshots in numbered levels, where each level's list
 * starts from the current state of the level below it, or from a shared initial snapshot at level
 * 0. A snapshot maps Settings classes to the save states their models create. Saving appends a
 * snapshot only when it differs from the current one, drops any redo tail and moves the level's
 * position to it; undo, redo and revert move the position and write the chosen snapshot back into
 * the live settings. HistoryManager wraps one tool level: startLevelHistory comes first, then
 * save, undo and redo steps, then one accept, which saves a step on the parent level, or one
 * discard, which reverts to the level's base. The parcel holds the initial snapshot, one position
 * and list, and the union of registered history classes; a restored instance saves those classes
 * as one level-0 step when addPersistedEditStepToHistory is called.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.manager.ImglyPersistableState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class HistoryState extends ImglyPersistableState {
    private static final boolean DEBUG = false;

    /**
     * Current position per level, read only through getPosition, which pins it to the valid range,
     * so stored values may run past either end (undo at 0 stores -1).
     */
    private final @NonNull SparseIntArray positions = new SparseIntArray();
    /**
     * One SaveStateList per level, created on first access by HistoryLevelList.get, so any level
     * number yields a list.
     */
    private final HistoryLevelList saveStates = new HistoryLevelList();
    /**
     * Settings classes registered per level; the shown code reads them only to build the class set
     * written to the parcel.
     */
    private final SparseArray<Class<? extends Settings>[]> historyClassLevelMapping = new SparseArray<Class<? extends Settings>[]>();
    /**
     * Base snapshot that index 0 of the list for level 0 or below resolves to.
     */
    private final SaveState initialSaveState;
    /**
     * False for a new instance, true for one restored from a parcel; saveInitialState writes only
     * while it is false, so a restored base snapshot is never overwritten.
     */
    private final boolean hasInitialState;

    /**
     * Classes read back from the parcel, waiting to be saved as one level-0 step; null on a new
     * instance.
     */
    private Class<? extends Settings>[] changedSettingsList = null;

    public static final Parcelable.Creator<HistoryState> CREATOR = new Parcelable.Creator<HistoryState>() {
        @Override
        public HistoryState createFromParcel(Parcel source) {
            return new HistoryState(source);
        }

        @Override
        public HistoryState[] newArray(int size) {
            return new HistoryState[size];
        }
    };

    /**
     * Starts with an empty base snapshot and registers an empty class array for level 0, so level
     * 0 adds no classes to the parceled set.
     */
    @SuppressWarnings("unchecked")
    public HistoryState() {
        initialSaveState = new SaveState();
        hasInitialState = false;
        registerHistoryClasses(0);
    }


    /**
     * Save one edit step for the restored history classes at level 0. (this creates a new save point in the history
     * if the settings have changed)
     */
    public void addPersistedEditStepToHistory() {
        // Runs at most once per restore, because the list is nulled afterwards; save returns -1
        // when nothing differs from the current state, and then the position is left alone.
        if (changedSettingsList != null && changedSettingsList.length > 0) {
            int state = saveStates.get(0).save(changedSettingsList);
            if (state >= 0) {
                positions.append(0, state);
            }
            changedSettingsList = null;
        }
    }

    /**
     * Undo the last state and return view to this state.
     *
     * @param level history level
     */
    public void undo(int level) {
        // The previous state is fetched before the position moves; at position 0 the offset -1
        // still resolves to the base state, since SaveStateList.get maps every index below 1
        // there, and the stored -1 is later read as 0.
        SaveState prevState = getPrevSate(level);
        positions.append(level, getPosition(level) - 1);

        if (prevState != null) {
            prevState.revertState();
            dispatchEvent(Event.REDO);
        }
    }

    /**
     * Get the position in history. Please note that the position start at zero, while files in
     * the history list start at 1.
     *
     * @param level history level
     * @return current history state
     */
    public int getPosition(int level) {
        // Clamps the stored value (0 when the level has none) to 0..size()-1, where size() counts
        // the base entry; e.g. a stored 5 with two saved steps gives min(5, 2) = 2, the last step.
        int position = Math.min(Math.max(positions.get(level, 0), 0), saveStates.get(level).size() - 1);

        return position;
    }

    /**
     * Returns the current state.
     *
     * @param level history level
     * @return current history state
     */
    public SaveState getCurrentState(int level) {
        return getStateAt(level, 0);
    }

    /**
     * Returns the next state.
     *
     * @param level history level
     * @return next history state
     */
    protected SaveState getNextSate(int level) {
        return getStateAt(level, 1);
    }

    /**
     * Returns the previous state.
     *
     * @param level history level
     * @return prev history state
     */
    protected SaveState getPrevSate(int level) {
        return getStateAt(level, -1);
    }

    /**
     * Returns the state at an offset from the current position.
     *
     * @param level  history level
     * @param offset to state
     * @return history state at offset
     */
    protected SaveState getStateAt(int level, int offset) {
        // Offsets past the end give null from SaveStateList.get, while any index below 1 gives the
        // level's base state.
        return saveStates.get(level).get(getPosition(level) + offset);
    }

    /**
     * Return true if there is a initial state
     *
     * @return has initial state
     */
    public boolean hasInitialState() {
        return hasInitialState;
    }

    /**
     * Return true if there is a state before the current one.
     *
     * @param level history level
     * @return boolean true if has undo
     */
    public boolean hasUndoState(int level) {
        // Position 0 is the base entry, so undo is offered only while a saved step is current.
        return getPosition(level) > 0;
    }

    /**
     * Return true if there are items after current item.
     *
     * @param level history level
     * @return boolean true if has redo
     */
    public boolean hasRedoState(int level) {
        // size() - 1 is the number of saved steps, so redo exists while the position is below the
        // last one.
        return saveStates.get(level).size() - 1 > getPosition(level);
    }


    /**
     * Notification method if the stateHandler from this class has create a new state instance.
     * So this state can init the additional settings and should call the states method initLayerSettings(stateHandler) for each state.
     */
    @Override
    protected void onCreate() {
        super.onCreate();

        StateHandler stateHandler = getSettingsHandler();

        if (stateHandler != null) {
            // Passes the handler to every snapshot in every created level and to the base
            // snapshot.
            for (int i = 0; i < saveStates.size(); i++) {
                SaveStateList saveStateList = saveStates.get(i);

                Iterator<SaveState> it = saveStateList.iterator();
                while (it.hasNext()) {
                    it.next().initLayerSettings(stateHandler);
                }
            }

            initialSaveState.initLayerSettings(stateHandler);
        }
    }

    /**
     * Go back to the initial state of the level and write it back.
     *
     * @param level history level
     */
    public void revertToInitial(int level) {
        // Index 0 is the base entry: the initial snapshot for level 0, otherwise the parent
        // level's current state; saved steps after it are kept, so redo can return to them.
        SaveState state = saveStates.get(level).get(0);
        positions.append(level, 0);

        if (state != null) {
            state.revertState();
            dispatchEvent(Event.REDO);
        }
    }

    /**
     * Clear the history when the source has changed.
     */
    @OnEvent("LoadSettings.SOURCE")
    public void onSourceInfoChanged() {
        // Only level 0 and the base snapshot are reset; other level lists and positions are left
        // as they are.
        saveStates.get(0).clear();
        positions.put(0, 0);
        initialSaveState.state.clear();
        dispatchEvent(Event.HISTORY_CREATED);
    }

    /**
     * Activate later saved state.
     *
     * @param level history level
     */
    public void redo(int level) {
        // Past the last step getNextSate returns null, so nothing is reverted, but the stored
        // position still grows by one and getPosition pins it back.
        SaveState state = getNextSate(level);
        positions.append(level, getPosition(level) + 1);

        if (state != null) {
            state.revertState();
            dispatchEvent(Event.UNDO);
        }
    }

    public void removeAll(int level) {
        // The level's position is not reset; getPosition reads it as 0 because the emptied list
        // has size() 1.
        saveStates.get(level).clear();
        dispatchEvent(Event.HISTORY_LEVEL_LIST_CREATED);
    }

    @SafeVarargs
    public final void update(int level, @NonNull Class<? extends Settings>... settingsList) {
        // Overwrites snapshots in the current entry in place, adding no step; at position 0 that
        // entry is the base, i.e. the parent level's current state or the initial snapshot.
        saveStates.get(level).update(settingsList);

        dispatchEvent(Event.HISTORY_CREATED);
    }

    @SafeVarargs
    public final void updateMissingStates(int level, @NonNull Class<? extends Settings>... settingsList) {
        saveStates.get(level).updateMissingStates(settingsList);

        dispatchEvent(Event.HISTORY_CREATED);
    }

    @SafeVarargs
    public final void save(final int level, @NonNull Class<? extends Settings>... settingsList) {
        // save returns the list's new size(), one past the new step's index, or -1 when nothing
        // differs; e.g. with one saved step, adding a second returns 3 and getPosition reads 2,
        // the new step.
        int state = saveStates.get(level).save(settingsList);
        if (state >= 0) {
            positions.append(level, state);
            dispatchEvent(Event.HISTORY_CREATED);
        }
    }

    public void saveInitialState(@NonNull Class<? extends Settings> aClass, Settings.SaveState aClassState) {
        if (!hasInitialState) {
            initialSaveState.put(aClass, aClassState);
        }
    }


    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Field order must match the Parcel constructor: superclass data, base snapshot, a flag
        // byte, then position and list, then the class count and classes.
        super.writeToParcel(dest, flags);

        initialSaveState.writeToParcel(dest, flags);

        if (positions.size() != 0) {
            dest.writeByte((byte) 1);
            // Writes the position and list with the smallest keys, which the constructor restores
            // under level 0.
            dest.writeInt(positions.valueAt(0));
            saveStates.valueAt(0).writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }

        // Unions the classes of all registered levels so each is written once; the constructor
        // reads them back into changedSettingsList.
        Set<Class<? extends Settings>> addedClasses = new HashSet<Class<? extends Settings>>();
        for (int i = 0; i < historyClassLevelMapping.size(); i++) {
            addedClasses.addAll(Arrays.asList(historyClassLevelMapping.valueAt(i)));
        }

        dest.writeInt(addedClasses.size());
        for (Class<? extends Settings> addedClass : addedClasses) {
            dest.writeSerializable(addedClass);
        }
    }

    @SafeVarargs
    public final @NonNull
    HistoryState.HistoryManager createHistoryManager(int toolHistoryLevel, @NonNull Class<? extends Settings>... historyClasses) {
        return new HistoryState.HistoryManager(toolHistoryLevel, historyClasses);
    }

    @Deprecated
    private HistoryState.HistoryManager createHistoryManager(int toolHistoryLevel) {
        throw new RuntimeException("You do not need an HistoryManager without historySettings");
    }

    /**
     * Reads fields in writeToParcel order and marks the base snapshot as present, so
     * saveInitialState cannot replace it.
     */
    @SuppressWarnings("unchecked")
    protected HistoryState(Parcel in) {
        super(in);
        initialSaveState = new SaveState(in);
        hasInitialState = true;
        registerHistoryClasses(0);

        if (in.readByte() == 1) {
            positions.append(0, in.readInt());
            saveStates.append(0, new SaveStateList(in));
        }

        // Array length comes from the written count; zero gives an empty array, which
        // addPersistedEditStepToHistory ignores.
        changedSettingsList = new Class[in.readInt()];

        for (int i = 0; i < changedSettingsList.length; i++) {
            changedSettingsList[i] = (Class<? extends Settings>) in.readSerializable();
        }
    }

    /**
     * Drives one tool level whose base entry is the current state of level toolHistoryLevel - 1;
     * one instance serves one start-to-finish pass.
     */
    public class HistoryManager {
        protected @NonNull Class<? extends Settings>[] historySettings;
        protected int toolHistoryLevel;
        protected boolean entered = false;
        protected boolean leaved = false;

        @SafeVarargs
        protected HistoryManager(int toolHistoryLevel, @NonNull Class<? extends Settings>... historySettings) {
            this.toolHistoryLevel = toolHistoryLevel;
            this.historySettings = historySettings;
        }

        /**
         * The flags are set but never cleared, so a finished manager stays unusable.
         */
        protected void checkStateIsValid() {
            if (!entered) {
                throw new IllegalStateException("You need to call startLevelHistory() before you can save the states");
            }

            if (leaved) {
                throw new IllegalStateException("Level is already accepted or discard, do not use this HistoryManager again");
            }
        }

        public HistoryManager startLevelHistory() {
            // Clearing first makes the tool level start at its base; filling missing classes into
            // the parent's current state makes that base hold a snapshot of every history class
            // for discard to revert to.
            removeAll(toolHistoryLevel);
            updateMissingStates(toolHistoryLevel - 1, historySettings);
            entered = true;
            return this;
        }

        protected void acceptLevelHistory() {
            checkStateIsValid();
            // leaved is set before saving, so the manager is finished even when save adds no step
            // because nothing changed.
            leaved = true;
            save(toolHistoryLevel - 1, historySettings);
        }

        protected void discardLevelHistory() {
            checkStateIsValid();
            leaved = true;
            // Reverts to the tool level's base, the parent level's current state, dropping the
            // effect of edits not accepted.
            revertToInitial(toolHistoryLevel);
        }

        public void undoState() {
            checkStateIsValid();
            // Live values go into the current entry first, so a later redo returns to the settings
            // as they were when undo was called.
            update(toolHistoryLevel, historySettings);
            undo(toolHistoryLevel);
        }

        public void redoState() {
            checkStateIsValid();
            redo(toolHistoryLevel);
        }

        public void saveState() {
            checkStateIsValid();
            save(toolHistoryLevel, historySettings);
        }

    }

    @SafeVarargs
    public final void registerHistoryClasses(int level, @NonNull Class<? extends Settings>... settingslist) {
        // SparseArray.append replaces any array already stored for this level.
        historyClassLevelMapping.append(level, settingslist);
    }

    public void unregisterHistoryClasses(int level) {
        historyClassLevelMapping.remove(level);
    }

    /**
     * get never returns null: a missing level gets an empty list stored under its key.
     */
    private class HistoryLevelList extends SparseArray<SaveStateList> {
        @Override
        public @NonNull
        SaveStateList get(int index) {
            SaveStateList list = super.get(index);
            if (list == null) {
                list = new SaveStateList(index);
                put(index, list);
            }
            return list;
        }
    }

    /**
     * Index 0 is a virtual base entry not stored in the ArrayList; size() and get(int) shift by
     * one, so saved step i lives at index i+1.
     */
    private class SaveStateList extends ArrayList<SaveState> {
        private final int level;

        private SaveStateList(int level) {
            this.level = level;
        }

        /**
         * Reads the states and then the level, the order writeToParcel writes them.
         */
        private SaveStateList(Parcel parcel) {
            int size = parcel.readInt();
            for (int i = 0; i < size; i++) {
                add(new SaveState(parcel));
            }

            level = parcel.readInt();
        }

        // Indices are shifted by one because index 0 refers to the state of the parent level.
        @Override
        protected void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex - 1, toIndex - 1);
        }

        private void writeToParcel(Parcel dest, int flags) {
            // super.size() leaves out the virtual base entry; a restored list gets its base from
            // initialSaveState or the parent level.
            dest.writeInt(super.size());
            for (int i = 0; i < super.size(); i++) {
                super.get(i).writeToParcel(dest, flags);
            }
            dest.writeInt(level);
        }

        public void deleteAfter(int pos) {
            int size = size();

            // E.g. three saved steps (size 4) at position 1 call removeRange(2, 4), which removes
            // stored elements 1 and 2 and keeps the current step.
            if (size > 0 && size >= pos + 1) {
                removeRange(pos + 1, size);
            }
        }

        @SafeVarargs
        public final int save(@NonNull Class<? extends Settings>... settingsList) {
            SaveState state = new SaveState();
            // Snapshots each class from its live model; hasChanges checks only these classes, so a
            // class the current entry lacks counts as a change.
            for (Class<? extends Settings> aClass : settingsList) {
                state.put(aClass, getStateModel(aClass).createSaveState());
            }

            if (getCurrentState().hasChanges(state)) {
                // Steps after the current position are dropped before the new one is added, so
                // saving after an undo discards the redo branch.
                deleteAfter(getPosition(level));
                add(state);
                return size();
            }
            return -1;
        }

        @SafeVarargs
        public final void update(@NonNull Class<? extends Settings>... settingsList) {
            SaveState currentState = getCurrentState();
            for (Class<? extends Settings> aClass : settingsList) {
                currentState.put(aClass, getStateModel(aClass).createSaveState());
            }
        }

        @SafeVarargs
        public final void updateMissingStates(@NonNull Class<? extends Settings>... settingsList) {
            SaveState currentState = getCurrentState();
            for (Class<? extends Settings> aClass : settingsList) {
                // Existing snapshots are kept, and a model returning null is skipped, leaving the
                // class missing.
                if (!currentState.contains(aClass)) {
                    Settings.SaveState mstate = getStateModel(aClass).createSaveState();
                    if (mstate != null) {
                        currentState.put(aClass, mstate);
                    }
                }
            }
        }

        @Override
        public int size() {
            return super.size() + 1;
        }

        @Override
        public SaveState get(int index) {
            index = index - 1;
            if (index >= 0) {
                return index < super.size() ? super.get(index) : null;
            } else {
                // Any index below 1 resolves to the base: the initial snapshot for level 0 or
                // below, else the parent level's current state, so levels chain downward.
                return level <= 0 ? initialSaveState : saveStates.get(level - 1).getCurrentState();
            }
        }

        @NonNull
        public SaveState getCurrentState() {
            return get(getPosition(level));
        }

        @NonNull
        public SaveState getLatestState() {
            return get(size());
        }
    }

    /**
     * Map from Settings class to its model's snapshot; values can be null, and the parcel marks
     * that with a zero byte.
     */
    private class SaveState {
        private final HashMap<Class<? extends Settings>, Settings.SaveState> state = new HashMap<Class<? extends Settings>, Settings.SaveState>();

        private SaveState() {
        }

        @SuppressWarnings("unchecked")
        private SaveState(Parcel parcel) {
            int size = parcel.readInt();
            for (int i = 0; i < size; i++) {
                Class<? extends Settings> settingsClass = (Class<? extends Settings>) parcel.readSerializable();
                if (parcel.readByte() == (byte) 1) {
                    state.put(settingsClass, new Settings.SaveState(parcel));
                } else {
                    state.put(settingsClass, null);
                }
            }
        }

        protected boolean contains(Class<? extends Settings> aClass) {
            return state.containsKey(aClass);
        }

        private void initLayerSettings(@NonNull StateHandler stateHandler) {
            for (Settings.SaveState saveInstanceState : state.values()) {
                if (saveInstanceState != null) {
                    saveInstanceState.initLayerSettings(stateHandler);
                }
            }
        }

        public void put(Class<? extends Settings> aClass, Settings.SaveState save) {
            state.put(aClass, save);
        }

        private void writeToParcel(Parcel dest, int flags) {
            // Per entry: serialized class, a presence byte, then the snapshot if present;
            // SaveState(Parcel) reads the same layout.
            dest.writeInt(state.size());
            for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : state.entrySet()) {
                dest.writeSerializable(entry.getKey());
                if (entry.getValue() != null) {
                    dest.writeByte((byte) 1);
                    entry.getValue().writeToParcel(dest, flags);
                } else {
                    dest.writeByte((byte) 0);
                }
            }
        }

        protected boolean hasChanges(SaveState saveState) {
            // Compares one way, over the argument's keys only: e.g. if this holds A and B and the
            // argument holds only an equal A, the result is false; a key missing here or mapped to
            // null counts as a change.
            for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : saveState.state.entrySet()) {
                Settings.SaveState save = state.get(entry.getKey());
                if (save == null || save.nonEquals(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }

        protected void revertState() {
            for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : state.entrySet()) {
                Settings settings = getStateModel(entry.getKey());
                // Models that are not revertible are left untouched even though their snapshot is
                // stored.
                if (settings.isRevertible()) {
                    settings.revertState(entry.getValue());
                }

            }
        }
    }

    @ImglyEvents
    public static final class Event {
        /**
         * Each event name is this prefix plus the constant name, e.g. HistoryState.UNDO.
         */
        private static final String CLASS = "HistoryState.";
        public static final String HISTORY_CREATED = CLASS + "HISTORY_CREATED";
        public static final String HISTORY_LEVEL_LIST_CREATED = CLASS + "HISTORY_LEVEL_LIST_CREATED";
        public static final String UNDO = CLASS + "UNDO";
        public static final String REDO = CLASS + "REDO";
        public static final String CURRENT_STATE_UPDATED = CLASS + "CURRENT_STATE_UPDATED";
    }
}
