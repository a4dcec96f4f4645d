/*
 * Checks the telemetry info types under Robolectric. Device info comes from Build and the default
 * locale, app info from the package and the notification setting, client info is picked by source
 * name, and each storage path puts its file under "queue" in a given root.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryInfoTest {

    @Test
    public void deviceInfoReadsTheRunningDevice() {
        // The default locale is set before the device info is built; the language tag is expected
        // to follow it.
        Locale.setDefault(Locale.forLanguageTag("de-AT"));
        AndroidDeviceInfo device = new AndroidDeviceInfo();
        assertEquals(Build.VERSION.SDK_INT, device.getSdkInt());
        assertEquals(Build.MODEL, device.getModel());
        assertEquals("de-AT", device.getLanguageTag());
    }

    @Test
    public void appInfoReadsThePackageAndTheNotificationFlag() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidAppInfo app = new AndroidAppInfo(context);
        assertEquals("ly.img.android", app.getPackageName2());
        assertEquals("1.0", app.getVersionName());
        // The ad-tracking flag follows the notification setting: it is true while notifications
        // are enabled and false once the shadow disables them.
        assertTrue(app.isAdTrackingLimited());
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(app.isAdTrackingLimited());
    }

    @Test
    public void versionNameOfAnUnknownPackageIsNull() {
        // Only the package name is changed, so the lookup is for a package that is not installed,
        // and the version name comes back null.
        Context unknown = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "no.such.package";
            }
        };
        assertNull(new AndroidAppInfo(unknown).getVersionName());
    }

    @Test
    public void clientInfoIsChosenBySourceIgnoringCase() {
        // The source is matched without regard to case. An unknown source such as "unity" gives a
        // CustomClient that keeps the source text as it was given.
        assertEquals("Flutter Client/1.2.0", ClientInfo.ClientFactory.forSource("flutter", "1.2.0").toString());
        assertTrue(ClientInfo.ClientFactory.forSource("ANDROID", "3") instanceof ClientInfo.AndroidClient);
        ClientInfo custom = ClientInfo.ClientFactory.forSource("unity", "2022");
        assertTrue(custom instanceof ClientInfo.CustomClient);
        assertEquals("unity Client/2022", custom.toString());
    }

    @Test
    public void storagePathsLieInTheQueueDirectory() {
        File root = new File("/data/app");
        StoragePath inventory = new StoragePath.InventoryPath();
        StoragePath task = new StoragePath.TaskPath("abc");
        // Files are compared by path only, so nothing under /data/app has to exist.
        assertEquals(new File("/data/app/queue/inventory.json"), new File(inventory.getQueueDirectory(root), inventory.getFileName()));
        assertEquals(new File("/data/app/queue/tasks/abc.json"), new File(task.getQueueDirectory(root), task.getFileName()));
    }
}
