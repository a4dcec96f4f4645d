/*
 * Tests LayerListSettings, the ordered list of layer settings in an editor state. It covers
 * adding, selecting, bringing to front and removing layers, the events each step dispatches,
 * singleton layers that a document holds once, and a background colour that survives a reset.
 * Sticker is a non-singleton layer settings class whose layer records attach and detach calls, and
 * Pinned is its singleton subclass. setUp builds a StateHandler, keeps the layers the list starts
 * with as statics, and collects each LayerListSettings event with its class prefix stripped, so
 * the tests can compare short names in dispatch order.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayerListTest {

    /** A layer that records what happens to it. */
    static class RecordingLayer implements LayerI {
        /**
         * Grows as the list attaches or detaches the layer; removing a sticker is expected to
         * leave only "detached" here.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean onAttached() {
            calls.add("attached");
            return true;
        }

        @Override
        public void onDetached() {
            calls.add("detached");
        }

        @Override
        public void onSizeChanged(int width, int height) {
        }

        @Override
        public void setImageRect(Rect imageRect) {
        }
    }

    /** A layer the list may hold many of, like a sticker. */
    public static class Sticker extends AbsLayerSettings {
        public Sticker() {
        }

        /**
         * Used by CREATOR to rebuild the settings from a Parcel.
         */
        Sticker(Parcel parcel) {
            super(parcel);
        }

        @Override
        protected LayerI createLayer() {
            return new RecordingLayer();
        }

        @Override
        public boolean isSingleton() {
            return false;
        }

        @Override
        public Integer layerCanvasMode() {
            // The canvas mode the editor is expected to switch to while this layer is selected;
            // the first test reads it back as 4.
            return 4;
        }

        /**
         * Parcelable needs a static CREATOR; Pinned declares its own, so unparcelling yields a
         * Pinned and not a Sticker.
         */
        public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
            @Override
            public Sticker createFromParcel(Parcel source) {
                return new Sticker(source);
            }

            @Override
            public Sticker[] newArray(int size) {
                return new Sticker[size];
            }
        };
    }

    /** A layer the editor has one of, like a frame. */
    public static class Pinned extends Sticker {
        public Pinned() {
        }

        Pinned(Parcel parcel) {
            super(parcel);
        }

        /**
         * Makes the list hold at most one Pinned; a second one takes the place of the first.
         */
        @Override
        public boolean isSingleton() {
            return true;
        }

        public static final Parcelable.Creator<Pinned> CREATOR = new Parcelable.Creator<Pinned>() {
            @Override
            public Pinned createFromParcel(Parcel source) {
                return new Pinned(source);
            }

            @Override
            public Pinned[] newArray(int size) {
                return new Pinned[size];
            }
        };
    }

    private StateHandler stateHandler;
    private LayerListSettings layers;
    /**
     * LayerListSettings event names without their prefix, in dispatch order; tests clear it
     * between phases.
     */
    private final List<String> events = new ArrayList<>();
    /** The layers the list always starts with: the engine's singletons, the pipette and the crop. */
    private List<AbsLayerSettings> statics;

    /**
     * Builds the expected list, which is the starting layers in their order followed by the given
     * ones.
     */
    private List<AbsLayerSettings> withStatics(AbsLayerSettings... layers) {
        List<AbsLayerSettings> list = new ArrayList<>(statics);
        list.addAll(Arrays.asList(layers));
        return list;
    }

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList());
        layers = stateHandler.getSettingsModel(LayerListSettings.class);
        // Copied, so later changes to the live list do not alter the snapshot.
        statics = new ArrayList<>(layers.getLayerSettingsList());
        // The cast picks which callback type the lambda implements for registerEventCallback.
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> {
            if (event.startsWith("LayerListSettings.")) events.add(event.substring("LayerListSettings.".length()));
        });
    }

    @Test
    public void addSelectBringToFrontAndRemove() {
        Sticker first = new Sticker();
        Sticker second = new Sticker();
        // addLayer returns the list, so calls chain. Each add dispatches ADD_LAYER then
        // LAYER_LIST, and addAndSelectLayer also dispatches SELECTED_LAYER and puts the layer into
        // edit mode.
        layers.addLayer(first).addAndSelectLayer(second);
        assertEquals(withStatics(first, second), layers.getLayerSettingsList());
        assertSame(second, layers.getSelected());
        assertTrue(second.isInEditMode());
        assertEquals(4, stateHandler.getStateModel(EditorShowState.class).getCanvasMode());
        assertEquals(Arrays.asList("ADD_LAYER", "LAYER_LIST", "ADD_LAYER", "LAYER_LIST", "SELECTED_LAYER"), events);

        events.clear();
        layers.bringLayerToFront(first);
        assertEquals(withStatics(second, first), layers.getLayerSettingsList());
        assertTrue(layers.isLayerAtTop(first));
        // A second bring-to-front of the top layer dispatches only BRING_TO_FRONT, without
        // LAYER_LIST, and selecting the already selected layer gives RESELECTED_LAYER.
        layers.bringLayerToFront(first);
        layers.setSelected(second);
        assertEquals(Arrays.asList("BRING_TO_FRONT", "LAYER_LIST", "BRING_TO_FRONT", "RESELECTED_LAYER"), events);

        // getLayer is expected to create the layer once and return that same instance afterwards.
        RecordingLayer layer = (RecordingLayer) second.getLayer();
        assertSame(layer, second.getLayer());
        events.clear();
        // Removing the selected layer deselects it, takes it out of edit mode, restores the
        // default canvas mode and detaches its layer, dispatching REMOVE_LAYER, SELECTED_LAYER and
        // LAYER_LIST in that order.
        layers.removeLayer(second);
        assertEquals(withStatics(first), layers.getLayerSettingsList());
        assertNull(layers.getSelected());
        assertFalse(second.isInEditMode());
        assertEquals(EditorShowState.DEFAULT_CANVAS_MODE, stateHandler.getStateModel(EditorShowState.class).getCanvasMode());
        assertEquals(Arrays.asList("detached"), layer.calls);
        assertEquals(Arrays.asList("REMOVE_LAYER", "SELECTED_LAYER", "LAYER_LIST"), events);
    }

    @Test
    public void aSingletonIsHeldOnceAndComesBackAsTheHoldersInstance() {
        // A settings list with no StateHandler, used here as the document a session is later built
        // from.
        PhotoEditorSettingsList document = new PhotoEditorSettingsList();
        LayerListSettings documentLayers = document.getSettingsModel(LayerListSettings.class);
        Sticker sticker = new Sticker();
        documentLayers.addLayer(new Pinned());
        documentLayers.addLayer(sticker);
        // A second singleton of the class takes the place of the first; a layer added again moves up.
        Pinned pinned = document.getSettingsModel(Pinned.class);
        documentLayers.addLayer(pinned);
        documentLayers.addLayer(sticker);
        assertEquals(Arrays.asList(pinned, sticker), documentLayers.getLayerSettingsList());

        // A session works on copies: the singleton is the session's own instance, the sticker a copy.
        StateHandler session = new StateHandler(RuntimeEnvironment.getApplication(), document);
        List<AbsLayerSettings> sessionLayers = session.getSettingsModel(LayerListSettings.class).getLayerSettingsList();
        // The frame and brush layers stay last, after the two added.
        int pinnedAt = sessionLayers.size() - 4;
        assertEquals(statics.size() + 2, sessionLayers.size());
        assertSame(session.getSettingsModel(Pinned.class), sessionLayers.get(pinnedAt));
        // The session's sticker is a Sticker, but not the document's object.
        assertTrue(sessionLayers.get(pinnedAt + 1) instanceof Sticker && sessionLayers.get(pinnedAt + 1) != sticker);
    }

    @Test
    public void aCustomBackgroundColourOutlivesAReset() {
        // Read before any change; it is expected to be the theme's 0xFF202020.
        int themeColour = layers.getBackgroundColorInt();
        // Components run from 0 to 1, so (1, 0, 0) gives opaque red 0xFFFF0000, which reset is
        // expected to keep.
        layers.setBackgroundRGBColor(new float[]{1f, 0f, 0f});
        assertEquals(0xFFFF0000, layers.getBackgroundColorInt());
        layers.reset();
        assertEquals(0xFFFF0000, layers.getBackgroundColorInt());
        assertEquals(0xFF202020, themeColour);
    }
}
