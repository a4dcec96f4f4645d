/*
 * Tests HistoryState undo and redo of WatermarkSettings. On level 0 it steps through saved states,
 * drops redo steps after a new save and skips saves that change nothing. Tool levels made by
 * createHistoryManager record their own steps and are then accepted as one step or discarded. The
 * callback listens only to the SIZE event, so events shows whether a revert replays the size
 * change.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoRedoTest {
    private HistoryState history;
    private WatermarkSettings watermark;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        StateHandler stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList());
        history = stateHandler.getStateModel(HistoryState.class);
        watermark = stateHandler.getSettingsModel(WatermarkSettings.class);
        // The last argument limits the callback to the SIZE event.
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event), WatermarkSettings.Event.SIZE);
    }

    private void setSize(float size) {
        watermark.setSize(size);
    }

    @Test
    public void undoAndRedoStepThroughTheSavedStates() {
        // The first save records the starting size, 0.2 as the second undo shows; each save after
        // a change adds one step.
        history.save(0, WatermarkSettings.class);
        setSize(0.5f);
        history.save(0, WatermarkSettings.class);
        setSize(0.6f);
        history.save(0, WatermarkSettings.class);
        events.clear();

        history.undo(0);
        assertEquals(0.5f, watermark.getSize(), 0f);
        // The revert replays the changed value's event.
        assertTrue(events.contains(WatermarkSettings.Event.SIZE));
        // Two undos from the third step reach the first saved state.
        history.undo(0);
        assertEquals(0.2f, watermark.getSize(), 0f);
        history.redo(0);
        history.redo(0);
        assertEquals(0.6f, watermark.getSize(), 0f);
        // After redoing to the newest step, nothing is left to redo.
        assertFalse(history.hasRedoState(0));

        // A new step after an undo drops the steps that could be redone.
        history.undo(0);
        setSize(0.9f);
        history.save(0, WatermarkSettings.class);
        assertFalse(history.hasRedoState(0));
        // The save of 0.9 replaced the 0.6 step, so one undo returns to 0.5.
        history.undo(0);
        assertEquals(0.5f, watermark.getSize(), 0f);
    }

    @Test
    public void savingUnchangedSettingsAddsNoStep() {
        history.save(0, WatermarkSettings.class);
        setSize(0.5f);
        history.save(0, WatermarkSettings.class);
        history.save(0, WatermarkSettings.class);
        // The first save is position 0 and the changed save is position 1; the unchanged third
        // save adds nothing, so the position stays 1.
        assertEquals(1, history.getPosition(0));
    }

    @Test
    public void aToolLevelStartsFromTheLevelBelowAndIsAcceptedAsOneStep() {
        history.save(0, WatermarkSettings.class);
        setSize(0.5f);
        history.save(0, WatermarkSettings.class);

        // startLevelHistory returns the manager, so the calls chain; the level starts from level
        // 0's current size, 0.5.
        HistoryState.HistoryManager tool = history.createHistoryManager(1, WatermarkSettings.class).startLevelHistory();
        setSize(0.7f);
        tool.saveState();
        setSize(0.8f);
        tool.saveState();
        setSize(0.85f);
        // Undo keeps the unsaved change in the step it leaves, so redo brings it back.
        tool.undoState();
        assertEquals(0.7f, watermark.getSize(), 0f);
        tool.redoState();
        assertEquals(0.85f, watermark.getSize(), 0f);
        // From 0.85, two undos pass 0.7 and reach the level's start at 0.5; the redo returns to
        // 0.7, the state that gets accepted.
        tool.undoState();
        tool.undoState();
        assertEquals(0.5f, watermark.getSize(), 0f);
        tool.redoState();

        // Accepting adds the tool level's current state as one step on level 0 and closes the
        // level, so a later saveState throws IllegalStateException.
        tool.acceptLevelHistory();
        assertEquals(0.7f, watermark.getSize(), 0f);
        assertThrows(IllegalStateException.class, tool::saveState);
        history.undo(0);
        assertEquals(0.5f, watermark.getSize(), 0f);
        history.redo(0);
        assertEquals(0.7f, watermark.getSize(), 0f);
    }

    @Test
    public void aDiscardedToolLevelRestoresTheLevelBelow() {
        setSize(0.5f);
        history.save(0, WatermarkSettings.class);

        HistoryState.HistoryManager tool = history.createHistoryManager(1, WatermarkSettings.class);
        // Before startLevelHistory the manager has no level, so saveState throws.
        assertThrows(IllegalStateException.class, tool::saveState);
        tool.startLevelHistory();
        setSize(0.9f);
        tool.saveState();
        // Discarding restores the level-0 state of 0.5 and adds no step to level 0.
        tool.discardLevelHistory();

        assertEquals(0.5f, watermark.getSize(), 0f);
        assertFalse(history.hasRedoState(0));
    }
}
