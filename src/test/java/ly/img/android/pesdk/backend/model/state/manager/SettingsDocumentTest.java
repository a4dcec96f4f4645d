/*
 * Tests SettingsList as a document of settings models. A model is created only when first asked
 * for and is then returned for both its Java class and its Kotlin class. A list written to a
 * Parcel and read back holds equal values in new instances, and the file it reads them from is
 * deleted when its last reference is released. A StateHandler works on copies of the list's models
 * and can dump its current values into a new list. Settings without a usable class and lists of
 * another product are refused.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;
import java.lang.reflect.Field;

import kotlin.jvm.JvmClassMappingKt;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.CropMaskSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDocumentTest {

    /**
     * Writes the list into a fresh parcel, rewinds it, and reads a new list through CREATOR. The
     * parcel is recycled after reading, so the caller gets only the restored list.
     */
    private static SettingsList parcelled(SettingsList list) {
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SettingsList restored = SettingsList.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return restored;
    }

    @Test
    public void oneLazyInstancePerClassAndAParcelRoundTripKeepsTheValues() throws Exception {
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // No model exists until one is asked for.
        assertTrue(list.getAsMap().isEmpty());
        ColorAdjustmentSettings adjustments = list.getSettingsModel(ColorAdjustmentSettings.class);
        assertSame(adjustments, list.get(ColorAdjustmentSettings.class));
        // Looking up by the Kotlin class from JvmClassMappingKt gives the same instance as the
        // Java class.
        assertSame(adjustments, list.get(JvmClassMappingKt.getKotlinClass(ColorAdjustmentSettings.class)));
        adjustments.setContrast(0.5f);
        list.getSettingsModel(CropMaskSettings.class).setRadius(7);

        SettingsList restored = parcelled(list);
        assertEquals(IMGLYProduct.PESDK, restored.getProduct());
        ColorAdjustmentSettings restoredAdjustments = restored.getSettingsModel(ColorAdjustmentSettings.class);
        assertNotSame(adjustments, restoredAdjustments);
        assertEquals(0.5f, restoredAdjustments.getContrast(), 0f);
        // Gamma was never set, so it comes back at its default.
        assertEquals(ColorAdjustmentSettings.DEFAULT_GAMMA, restoredAdjustments.getGamma(), 0f);
        assertEquals(7, restored.getSettingsModel(CropMaskSettings.class).getRadius());

        // the restored list reads its settings from a temporary file, deleted on its last release
        Field field = SettingsList.class.getDeclaredField("marshallFile");
        field.setAccessible(true);
        File file = (File) field.get(restored);
        assertTrue(file.exists());
        // Acquire then release leaves one reference, so the file stays. The second release drops
        // the last reference and deletes it.
        restored.acquireReference();
        restored.release();
        assertTrue(file.exists());
        restored.release();
        assertFalse(file.exists());
        // The original list is released on its own.
        list.release();
    }

    @Test
    public void aSettingsClassWithoutDefaultConstructorIsRefused() {
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // Asking for the base Settings class itself is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> list.getSettingsModel(Settings.class));
        list.release();
    }

    @Test
    public void aStateHandlerWorksOnCopiesOfTheDocumentAndDumpsNewOnes() {
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(CropMaskSettings.class).setRadius(3);
        // The handler starts from the list's radius of 3.
        StateHandler handler = new StateHandler(RuntimeEnvironment.getApplication(), list);
        CropMaskSettings live = handler.getSettingsModel(CropMaskSettings.class);
        assertEquals(3, live.getRadius());
        live.setRadius(9);
        // The change made through the handler does not reach the list, so the handler holds its
        // own copy.
        assertEquals(3, list.getSettingsModel(CropMaskSettings.class).getRadius());

        // The dump carries the handler's current radius of 9, in a new instance.
        SettingsList dump = handler.createSettingsListDump();
        assertEquals(9, dump.getSettingsModel(CropMaskSettings.class).getRadius());
        assertNotSame(live, dump.getSettingsModel(CropMaskSettings.class));
        // Both lists are released, the original and the dump.
        list.release();
        dump.release();
    }

    @Test
    public void settingsOfOneProductRefuseAnotherProductsHandler() {
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        // The list holds a model of the photo product before a VESDK handler is built on it, and
        // that construction throws IllegalArgumentException.
        list.getSettingsModel(CropMaskSettings.class);
        assertThrows(IllegalArgumentException.class,
                () -> new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, list));
        list.release();
    }
}
