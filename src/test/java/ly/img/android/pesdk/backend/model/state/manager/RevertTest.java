/*
 * Tests undoing settings models through save states. Before each test a StateHandler is built on a
 * PhotoEditorSettingsList, and a callback records every event name into a shared list, with "
 * revert" appended when the event comes from a revert. Each test clears that list before the step
 * it checks. The tests cover a revert restoring values and the events it sends, a save state kept
 * through a Parcel, a source URI that does not count as a change, frozen copies ignoring reverts,
 * and settings taken straight from a list reporting no changes.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RevertTest {
    private StateHandler handler;
    /**
     * Filled by the callback registered in setUp; each test clears it before the step whose events
     * it checks.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        handler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList(false));
        // The cast sets the lambda's target type to StateHandler.EventCallback. For example, a
        // contrast event sent by a revert is stored as its name followed by " revert".
        handler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event + (isRevert ? " revert" : "")));
    }

    @Test
    public void revertRestoresTheSavedValuesAndSendsStateReverted() {
        ColorAdjustmentSettings adjustments = handler.getSettingsModel(ColorAdjustmentSettings.class);
        assertFalse(adjustments.hasChanges());
        assertFalse(adjustments.hasNonDefaults());
        // Taken while nothing has been set yet, so this state holds the default values.
        Settings.SaveState saved = adjustments.createSaveState();

        adjustments.setContrast(0.3f);
        assertTrue(adjustments.hasChanges());
        assertTrue(adjustments.hasNonDefaults());

        // Cleared so the checks below see only what the revert sends.
        events.clear();
        adjustments.revertState(saved);
        assertEquals(0f, adjustments.getContrast(), 0f);
        assertFalse(adjustments.hasChanges());
        assertFalse(adjustments.hasNonDefaults());
        assertTrue(events.contains(ColorAdjustmentSettings.Event.CONTRAST + " revert"));
        assertTrue(events.contains(ColorAdjustmentSettings.Event.PREVIEW_DIRTY + " revert"));
        // The closing STATE_REVERTED is stored without the " revert" suffix, so the callback
        // receives it with isRevert false, and it is the last event sent.
        assertEquals(ColorAdjustmentSettings.Event.STATE_REVERTED, events.get(events.size() - 1));

        events.clear();
        // Reverting to the same state again changes no value. Not even STATE_REVERTED is sent.
        adjustments.revertState(saved);
        assertTrue("a revert that changes nothing sends nothing", events.isEmpty());
    }

    @Test
    public void aSaveStateSurvivesAParcel() {
        ColorAdjustmentSettings adjustments = handler.getSettingsModel(ColorAdjustmentSettings.class);
        adjustments.setBrightness(0.25f);
        Parcel parcel = Parcel.obtain();
        adjustments.createSaveState().writeToParcel(parcel, 0);
        // Rewinds the parcel so the SaveState constructor reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        Settings.SaveState restored = new Settings.SaveState(parcel);
        parcel.recycle();

        // Moves brightness away from 0.25 so the revert has to bring it back.
        adjustments.setBrightness(-1f);
        adjustments.revertState(restored);
        assertEquals(0.25f, adjustments.getBrightness(), 0f);
    }

    @Test
    public void aValueThatIsNoChangeMarkerLeavesHasChangesAlone() {
        LoadSettings load = handler.getSettingsModel(LoadSettings.class);
        load.setSource(Uri.parse("file:///sdcard/image.jpg"));
        // Setting the source leaves hasChanges false.
        assertFalse(load.hasChanges());
    }

    @Test
    public void frozenSettingsKeepTheirValuesAndRefuseReverts() {
        ColorAdjustmentSettings adjustments = handler.getSettingsModel(ColorAdjustmentSettings.class);
        Settings.SaveState saved = adjustments.createSaveState();
        adjustments.setSaturation(0.5f);
        // Taken at saturation 0.5. The later set on the live model does not reach it, and the
        // revert below leaves it unchanged.
        ColorAdjustmentSettings frozen = adjustments.getFrozenSettings();
        adjustments.setSaturation(0.7f);
        assertEquals(0.5f, frozen.getSaturation(), 0f);
        frozen.revertState(saved);
        assertEquals(0.5f, frozen.getSaturation(), 0f);
    }

    @Test
    public void settingsBoundToADocumentReportNoChanges() {
        // This model comes from a settings list rather than from a handler. It reports no changes
        // after a set, even though its value is no longer the default.
        ColorAdjustmentSettings adjustments = new PhotoEditorSettingsList(false).getSettingsModel(ColorAdjustmentSettings.class);
        adjustments.setContrast(0.3f);
        assertFalse(adjustments.hasChanges());
        assertTrue(adjustments.hasNonDefaults());
    }
}
