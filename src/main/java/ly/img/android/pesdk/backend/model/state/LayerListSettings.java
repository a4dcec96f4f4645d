package ly.img.android.pesdk.backend.model.state;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.LayerList;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

/**
 * This settings store all layer.
 */
public class LayerListSettings extends ImglySettings {

    public static final Parcelable.Creator<LayerListSettings> CREATOR = new Parcelable.Creator<LayerListSettings>() {
        @Override
        public LayerListSettings createFromParcel(Parcel source) {
            return new LayerListSettings(source);
        }

        @Override
        public LayerListSettings[] newArray(int size) {
            return new LayerListSettings[size];
        }
    };

    /**
     * The Event located in {@link LayerListSettings}, an {@link ImglyEvents}
     */
    @ImglyEvents
    public static final class Event {

        /**
         * Global prefix for this event type
         */
        private static final String CLASS = "LayerListSettings.";

        /**
         * This event is called when a new layer added to the {@link LayerListSettings}.
         * Called by {@link LayerListSettings#addLayer(AbsLayerSettings)}
         */
        public static final String ADD_LAYER = CLASS + "ADD_LAYER";

        /**
         * This event called by {@link LayerListSettings#removeLayer(AbsLayerSettings)}
         * before the layer is removed from stack
         */
        public static final String REMOVE_LAYER = CLASS + "REMOVE_LAYER";

        /**
         * This event is called when the state was reverted.
         */
        public static final String STATE_REVERTED = CLASS + "STATE_REVERTED";

        /**
         * This event is called when the selected layer change.
         */
        public static final String SELECTED_LAYER = CLASS + "SELECTED_LAYER";

        /**
         * This event is called when the already selected layer is selected again.
         */
        public static final String RESELECTED_LAYER = CLASS + "RESELECTED_LAYER";

        /**
         * This event is called when the layer list change.
         */
        public static final String LAYER_LIST = CLASS + "LAYER_LIST";

        /**
         * This event is called when the active layer change.
         */
        public static final String ACTIVE_LAYER = CLASS + "ACTIVE_LAYER";

        /**
         * This event is called by {@link LayerListSettings#callPreviewDirty()}
         */
        public static final String PREVIEW_DIRTY = CLASS + "PREVIEW_DIRTY";

        /**
         * This event is called when the background color had changed.
         * Called by{@link #setBackgroundRGBColor(float[])} and {@link #setBackgroundRGBColor(int)}
         */
        public static final String BACKGROUND_COLOR = CLASS + "BACKGROUND_COLOR";

        /**
         * This event is called by {@link LayerListSettings#bringLayerToFront(AbsLayerSettings)}
         */
        public static final String BRING_TO_FRONT = CLASS + "BRING_TO_FRONT";
    }

    /**
     * Save the layer menu list, the order here is important the last layer is over the others.
     * This field is revetable so if we revert settings we revert the list to the last stage.
     */
    @Settings.RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    private LayerList layerSettingsList = null;

    /**
     * The selected Layer
     */
    private AbsLayerSettings selected;

    /**
     * The active Layer
     */
    private AbsUILayerState active;

    private float[] backgroundColor = null;
    private boolean hasCustomBackgroundColor = false;

    /**
     * Contains a read and write lock for the layerSettingList Object. This lock can used from other classes to prevent
     * that the Model has changed during a an operation is running. Like the LayerListSettings have not changed during rendering.
     */
    private ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();
    private Lock readLock = listLock.readLock();
    private Lock writeLock = listLock.writeLock();

    private volatile boolean waitForUISnapshot = false;

    private volatile boolean waitForGlSnapshot = false;
    private Bitmap testSnapshot = null;

    /**
     * Default constructor
     */
    public LayerListSettings() {
    }

    protected LayerListSettings(Parcel in) {
        super(in);
        // Reads in the same order writeToParcel writes. Singleton references stay unresolved until
        // onCreate.
        this.layerSettingsList = new LayerList(this);
        //noinspection unchecked
        in.readList(layerSettingsList, AbsLayerSettings.class.getClassLoader());
        this.backgroundColor = in.createFloatArray();
        // The flag is stored as one byte: 1 means true, anything else false.
        this.hasCustomBackgroundColor = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Resolves a stored singleton reference at index into the live singleton, then binds it to the
     * settings holder. onAttached runs only after the write lock is released, so listeners can
     * read the list.
     */
    private void rebindLayerAt(int index) {
        writeLock.lock();
        AbsLayerSettings layerSettings;
        try {
            SettingsHolderInterface settingsHolder = getSettingsHolder();

            layerSettings = this.layerSettingsList.get(index);

            // If the layer have a reference for a singleton object
            if (layerSettings instanceof AbsStaticLayerReferance) {
                layerSettings = ((AbsStaticLayerReferance) layerSettings).getStatic(settingsHolder);
                this.layerSettingsList.set(index, layerSettings);
            }
            layerSettings.crossBind(settingsHolder);
        } finally {
            writeLock.unlock();
        }
        layerSettings.onAttached();
    }

    /**
     * Expands {@link #addLayer(AbsLayerSettings)} and also sets it as selected.
     *
     * @param layerSettings LayerSettings to add
     * @return LayerListSettings for chaining
     * @see #addLayer(AbsLayerSettings)
     */
    public LayerListSettings addAndSelectLayer(AbsLayerSettings layerSettings) {
        addLayer(layerSettings);
        setSelected(layerSettings);
        return this;
    }

    /**
     * Adds a new layer on index position.
     *
     * @param position      index in list
     * @param layerSettings Layer to add
     * @return LayerListSettings for chaining
     * @see #addLayer(AbsLayerSettings)
     */
    public LayerListSettings addLayer(int position, AbsLayerSettings layerSettings) {

        // No singleton dedupe is done here, unlike addLayer(AbsLayerSettings). The layer is also
        // always bound, even if it was already bound.
        writeLock.lock();
        layerSettingsList.add(position, layerSettings);

        layerSettings.crossBind(getSettingsHolder());
        writeLock.unlock();

        layerSettings.onAttached();

        dispatchEvent(Event.ADD_LAYER);
        dispatchEvent(Event.LAYER_LIST);

        return this;
    }

    public LayerListSettings bringLayerToFront(AbsLayerSettings layerSettings) {
        if (layerSettings == null) {
            return this;
        }
        // BRING_TO_FRONT is sent before the lock is taken and whether or not the order changes.
        // LAYER_LIST is sent only when the list was reordered.
        dispatchEvent(Event.BRING_TO_FRONT);
        boolean dispatchList = false;
        writeLock.lock();
        try {
            // The layer will match only from top to bottom, so to only the last matched entry
            final int index = layerSettingsList.lastIndexOf(layerSettings);

            // if the layer is in the list and not already above all others
            if (index >= 0 && index != layerSettingsList.topLayerIndex()) {
                layerSettingsList.remove(layerSettings);

                // We will put the layer at the top.
                layerSettingsList.add(layerSettings);
                dispatchList = true;
            }
        } finally {
            writeLock.unlock();
        }
        if (dispatchList) {
            dispatchEvent(Event.LAYER_LIST);
        }
        return this;
    }


    /**
     * Clones the LayerSetting List for Iteration at Rendering and Exporting.
     *
     * @return the List
     */
    public List<AbsLayerSettings> cloneLayerSettingsList() {
        // A LayerList owned by this settings object, filled under the read lock. It is a snapshot
        // that later list changes do not affect.
        List<AbsLayerSettings> list = new LayerList(this);
        readLock.lock();
        try {
            list.addAll(layerSettingsList);
        } finally {
            readLock.unlock();
        }
        return list;
    }

    /**
     * Deselect the layer if is layer is currently the selected one
     *
     * @param layer The layer to deselect
     * @return true if the layer was selected
     */
    public boolean deselect(@NonNull AbsLayerSettings layer) {
        // An active UI state takes precedence. Clearing it falls back to the selection, and
        // setSelected with the unchanged selection sends RESELECTED_LAYER and restores that
        // layer's canvas mode.
        if (active == layer) {
            active.internalSetInEditMode(false, false);
            active = null;
            dispatchEvent(Event.ACTIVE_LAYER);
            setSelected(selected);
            return true;
        } else if (selected == layer) {
            // setSelected already sends SELECTED_LAYER when the selection changes, so listeners
            // get this event twice.
            setSelected(null);
            dispatchEvent(Event.SELECTED_LAYER);
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        LayerListSettings otherSettings = (LayerListSettings) obj;
        try {
            // Only this list is read-locked. The other list is read without its own lock.
            readLock.lock();
            return layerSettingsList.equals(otherSettings.layerSettingsList);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return The currently active Layer
     */
    public AbsLayerSettings getActive() {
        // When no UI state is active, the selected layer counts as the active one.
        return active == null ? selected : active;
    }

    /**
     * backgroundColor is stored as RGBA floats in 0..1, and Color.argb wants alpha first. For
     * example, {1, 0.5, 0, 1} gives alpha 255, red 255, green 128, blue 0.
     */
    public int getBackgroundColorInt() {
        return Color.argb(
                Math.round(backgroundColor[3] * 255),
                Math.round(backgroundColor[0] * 255),
                Math.round(backgroundColor[1] * 255),
                Math.round(backgroundColor[2] * 255)
        );
    }

    /**
     * This is the stored array itself, so writes to it change the background without sending
     * BACKGROUND_COLOR.
     */
    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @return Access to the layerSettingsLists, {@link List#add(Object)} and {@link List#remove(Object)}
     * should not be used. Use instance methods like {@link #addLayer(int, AbsLayerSettings)}.
     */
    public List<AbsLayerSettings> getLayerSettingsList() {
        return layerSettingsList;
    }

    /**
     * @return Currently selected Layer
     */
    public AbsLayerSettings getSelected() {
        return selected;
    }

    public int getZIndexOf(AbsLayerSettings layer) {
        return layerSettingsList.indexOf(layer);
    }

    @Override
    public boolean hasNonDefaults() {
        // Iterated without the read lock.
        for (AbsLayerSettings layerSettings : layerSettingsList) {
            if (layerSettings.hasNonDefaults()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + layerSettingsList.hashCode();
        return result;
    }

    public void initBackground() {
        if (hasCustomBackgroundColor) {
            return;
        }

        int theme = getSettingsModel(UiConfigTheme.class).getTheme();

        TypedArray styledAttributes = PESDK.getAppContext().obtainStyledAttributes(theme, new int[]{R.attr.imgly_background_color});
        // Falls back to the library's color resource when the theme does not define the attribute.
        int color = styledAttributes.getColor(0, IMGLY.getAppResource().getColor(R.color.imgly_background_color));

        styledAttributes.recycle();
        setBackgroundRGBColor(color);
        // A color taken from the theme does not count as custom, so the next onCreate reloads it
        // from the current theme.
        hasCustomBackgroundColor = false;
    }

    /**
     * Return true if the given layer is on top of the list (drawn upmost)
     *
     * @param layerSettings - layer that is searched for
     * @return true if layer is top, false if not
     */
    public Boolean isLayerAtTop(AbsLayerSettings layerSettings) {
        readLock.lock();
        try {
            int index = layerSettingsList.topLayerIndex();
            // -1 from topLayerIndex means the list is empty, so the result is false. Comparison is
            // by identity.
            return index >= 0 && layerSettingsList.get(index) == layerSettings;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        final SettingsHolderInterface settingsHolder = getSettingsHolder();

        // If we not have loaded our current Layer State we will create an empty one
        if (layerSettingsList == null) {
            layerSettingsList = new LayerList(this);
        }

        StateHandler stateHandler = getSettingsHandler();
        if (stateHandler != null) {
            AbsLayerSettings[] layerSettingsMap = new AbsLayerSettings[]{
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.ColorPipetteState", AbsLayerSettings.class),
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FocusSettings", AbsLayerSettings.class),
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.OverlaySettings", AbsLayerSettings.class),
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.TransformSettings", AbsLayerSettings.class)
            };
            AbsLayerSettings[] lastLayerSettingsMap = new AbsLayerSettings[]{
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FrameSettings", AbsLayerSettings.class),
                    stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.BrushSettings", AbsLayerSettings.class)
            };
            // One flag per trailing singleton, set when the restored list already holds it, so it
            // is not appended a second time.
            boolean[] lastLayerSettingsMapEntrysThablConverted = new boolean[lastLayerSettingsMap.length];

            // i counts the leading singletons placed at the front; the scan below starts after
            // them, so a saved copy found later in the list is a duplicate and is dropped.
            int i = 0;
            // In this we ensure the beginning of the list have all Static referenzed classes in order
            for (AbsLayerSettings statics : layerSettingsMap) {
                if (statics != null) {
                    addLayer(i++, statics);
                }
            }

            List<AbsLayerSettings> list = getLayerSettingsList();
            // At this point we only iterate from the index after the leading static layers
            for (; i < list.size(); i++) {

                AbsLayerSettings layerSettings = list.get(i);

                // If we ha befor save the references we remove them here and
                // got the singleton back
                if (layerSettings instanceof AbsStaticLayerReferance) {
                    // Parcels store singleton layers as references; this swaps each one back for
                    // the live singleton so every part of the editor shares one instance.
                    layerSettings = ((AbsStaticLayerReferance) layerSettings).getStatic(stateHandler);
                    list.set(i, layerSettings);
                }

                layerSettings.crossBind(settingsHolder);

                // Check the additional static settings lists.
                for (int l_static = 0; l_static < lastLayerSettingsMap.length; l_static++) {
                    if (lastLayerSettingsMap[l_static] == layerSettings) {
                        lastLayerSettingsMapEntrysThablConverted[l_static] = true;
                        break;
                    }
                }

                // Now check the leading static settings list
                for (AbsLayerSettings lsMap : layerSettingsMap) {
                    if (lsMap == layerSettings) {
                        // Remove the duplicate singleton, it was already added at the front
                        list.remove(i--);
                        break;
                    }
                }
            }
            // Add the remaining singlettons to the end of the list.
            for (int l_static = 0; l_static < lastLayerSettingsMapEntrysThablConverted.length; l_static++) {
                AbsLayerSettings staticsLS = lastLayerSettingsMap[l_static];
                if (!lastLayerSettingsMapEntrysThablConverted[l_static] && staticsLS != null) {
                    addLayer(staticsLS);
                }
            }
            // Runs on a fresh state and on every reset. A background set by the user is kept
            // unless the array itself was never filled.
            if (backgroundColor == null || !hasCustomBackgroundColor) {
                initBackground();
            }
            // Records the rebuilt list as the baseline that later reverts go back to.
            saveInitState();
        } else {
            // If we have no Settings Handler every layer is rebound directly

            for (int i = 0; i < layerSettingsList.size(); i++) {
                rebindLayerAt(i);
            }

        }
    }

    /**
     * Release the layers of all layer settings for a final cleanup call
     */
    public void releaseLayer() {
        writeLock.lock();
        try {
            for (AbsLayerSettings layerSettings : layerSettingsList) {
                // Each layer's creation lock is held while its LayerI is detached and cleared, so
                // no layer object is created at the same moment. The list lock is always taken
                // first.
                layerSettings.layerCreationLock.lock();
                try {
                    LayerI layer = layerSettings.layerI;

                    if (layer != null) {
                        layer.onDetached();
                    }
                    layerSettings.layerI = null;
                } finally {
                    layerSettings.layerCreationLock.unlock();
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes a {@link AbsLayerSettings} from the {@link LayerListSettings#getLayerSettingsList()}.
     *
     * @param layerSettings The LayerSettings to remove
     * @return LayerListSettings for chaining
     */
    public LayerListSettings removeLayer(AbsLayerSettings layerSettings) {
        dispatchEvent(Event.REMOVE_LAYER);

        // The selection is cleared before removal, so the selection listeners never see a layer
        // that is no longer in the list. REMOVE_LAYER is sent before any of this.
        if (selected == layerSettings) {
            setSelected(null);
        }
        writeLock.lock();
        layerSettingsList.remove(layerSettings);
        writeLock.unlock();

        // Called outside the lock, after the layer is gone from the list.
        layerSettings.onDetached();

        dispatchEvent(Event.LAYER_LIST);

        return this;
    }

    /**
     * For callers that must keep the list unchanged across a longer operation, such as rendering.
     * Each call must be paired with releaseLayerReadLock on the same thread.
     */
    public void acquireLayerReadLock() {
        readLock.lock();
    }

    public void releaseLayerReadLock() {
        readLock.unlock();
    }

    @Override
    public void reset() {
        super.reset();
        writeLock.lock();
        try {
            layerSettingsList.clear();
            // reset runs onCreate while holding the write lock. The lock is reentrant, so the
            // nested addLayer calls in onCreate lock again without blocking on this thread.
            onCreate();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sets the current active {@link AbsLayerSettings} by force.
     * Usually you want to use {@link #setSelected} and do not call this function yourself.
     * You can also set it to the currently selected one again or to null.
     *
     * @param readOnlyState the readOnlyState to set to active
     * @return LayerListSettings for chaining
     * @see #setSelected(AbsLayerSettings)
     */
    public LayerListSettings setActive(AbsUILayerState readOnlyState) {
        // Setting the same state again is a no-op. Clearing it resets the canvas to the default
        // mode.
        if (active != readOnlyState) {
            if (active != null) {
                active.internalSetInEditMode(false, false);
            }
            active = readOnlyState;

            if (active != null) {
                active.internalSetInEditMode(true, false);
            } else {
                getStateModel(EditorShowState.class).setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
            }
            dispatchEvent(Event.ACTIVE_LAYER);
        }
        return this;
    }

    /**
     * Splits the packed ARGB int into RGBA floats in 0..1. For example, 0x80FF0000 gives {1, 0, 0,
     * ~0.502}.
     */
    public LayerListSettings setBackgroundRGBColor(int backgroundColor) {
        float[] fColor = new float[4];
        fColor[0] = Color.red(backgroundColor) / 255f;
        fColor[1] = Color.green(backgroundColor) / 255f;
        fColor[2] = Color.blue(backgroundColor) / 255f;
        fColor[3] = Color.alpha(backgroundColor) / 255f;

        this.backgroundColor = fColor;
        this.hasCustomBackgroundColor = true;
        dispatchEvent(Event.BACKGROUND_COLOR);
        return this;
    }

    @OnEvent(EditorShowState.Event.IMAGE_RECT)
    void setImageRect(EditorShowState editorShowState) {
        readLock.lock();
        try {
            Rect imageRect = editorShowState.getImageRect();
            for (AbsLayerSettings part : layerSettingsList) {
                // Each layer gets the stage size before the image rect, so its defaults are sized
                // to the parent.
                Rect parentStage = editorShowState.getRealStageRect();
                // getLayer is called for every layer in the list, so every entry must be able to
                // provide a layer here.
                LayerI layer = part.getLayer();
                // Layer should now the parent size to make the defaults.
                layer.onSizeChanged(parentStage.width(), parentStage.height());
                layer.setImageRect(imageRect);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Set the given layer as selected.
     * If the layer is null, the sprite is deselected. Calling this method again with the same layer
     * that is already selected, a {@link Event#RESELECTED_LAYER}
     * event will be dispatched instead.
     *
     * @param readOnlyState The layer to set as selected.
     * @return LayerListSettings for chaining
     */
    public LayerListSettings setSelected(AbsLayerSettings readOnlyState) {

        // On a real change, the old layer leaves edit mode before the new one enters it, and null
        // restores the default canvas mode.
        if (selected != readOnlyState) {
            if (selected != null) {
                selected.internalSetInEditMode(false, false);
            }

            selected = readOnlyState;
            if (selected != null) {
                selected.internalSetInEditMode(true, false);
            } else {
                getStateModel(EditorShowState.class).setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
            }
            dispatchEvent(Event.SELECTED_LAYER);
        } else if (selected != null) {
            Integer canvasMode = selected.layerCanvasMode();

            getStateModel(EditorShowState.class)
                    .setCanvasMode(canvasMode != null ? canvasMode : EditorShowState.DEFAULT_CANVAS_MODE);
            dispatchEvent(Event.RESELECTED_LAYER);
        }
        return this;
    }

    public LayerListSettings setBackgroundRGBColor(float[] rgba) {

        // Any length other than 3 or 4 is rejected. The component values themselves are not
        // range-checked.
        if (rgba.length != 3 && rgba.length != 4) {
            throw new IllegalArgumentException("The color array must have size 3 for RGB or size 4 RGBA, values are in range of 0f - 1f");
        }

        // A new array is made each time, so the caller's array is never kept.
        this.backgroundColor = new float[4];

        this.backgroundColor[0] = rgba[0];
        this.backgroundColor[1] = rgba[1];
        this.backgroundColor[2] = rgba[2];
        // RGB input without alpha is fully opaque
        this.backgroundColor[3] = rgba.length == 4 ? rgba[3] : 1f;
        this.hasCustomBackgroundColor = true;
        dispatchEvent(Event.BACKGROUND_COLOR);

        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        readLock.lock();
        try {
            // Layers that opt out are left out of the parcel. Singletons are written as
            // references, and onCreate resolves them back to the live instances.
            List<AbsLayerSettings> mLayerList = new ArrayList<>(layerSettingsList.size());
            for (int i = 0; i < layerSettingsList.size(); i++) {
                AbsLayerSettings layerSettings = layerSettingsList.get(i);
                if (!layerSettings.excludeInParcel()) {
                    mLayerList.add(layerSettings.isSingleton() ? new AbsStaticLayerReferance(layerSettings) : layerSettings);
                }
            }

            // The order of these writes must match the reads in the Parcel constructor: list,
            // color array, custom flag.
            dest.writeList(mLayerList);
            dest.writeFloatArray(this.backgroundColor);
            dest.writeByte(this.hasCustomBackgroundColor ? (byte) 1 : 0);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Adds a new layer at the top of the layer list
     *
     * @param layerSettings Layer to add.
     * @return LayerListSettings for chaining
     */
    public LayerListSettings addLayer(AbsLayerSettings layerSettings) {

        // A null layer is ignored and sends no events.
        if (layerSettings != null) {
            writeLock.lock();
            // A list holds only one singleton of each class, so any entry of the same class is
            // replaced. A non-singleton already in the list is moved to the top instead of being
            // listed twice.
            if (layerSettings.isSingleton()) {
                Class filterClass = layerSettings.getClass();

                AbsLayerSettings singletonToRemove = null;

                int len = this.layerSettingsList.size();
                for (int i = 0; i < len; i++) {
                    AbsLayerSettings ls = this.layerSettingsList.get(i);
                    if (ls.getClass() == filterClass) {
                        singletonToRemove = ls;
                        break;
                    }
                }

                if (singletonToRemove != null) {
                    this.layerSettingsList.remove(singletonToRemove);
                }
            } else {
                this.layerSettingsList.remove(layerSettings);
            }

            layerSettingsList.add(layerSettings);

            // A layer that is already bound keeps its binding. Only unbound layers are bound here.
            if (layerSettings.isUnbound()) {
                layerSettings.crossBind(getSettingsHolder());
            }

            writeLock.unlock();

            // Runs after the lock is released, like the dispatches below, so handlers can lock the
            // list themselves.
            layerSettings.onAttached();

            dispatchEvent(Event.ADD_LAYER);
            dispatchEvent(Event.LAYER_LIST);
        }

        return this;
    }

    /**
     * Dispatches a {@link Event#PREVIEW_DIRTY} event
     */
    public void callPreviewDirty() {
        dispatchEvent(Event.PREVIEW_DIRTY);
    }
}
