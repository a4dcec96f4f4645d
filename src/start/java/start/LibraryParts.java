/*
 * Runs several library components once under Robolectric and prints what they report, driven by -D
 * system properties. It prints device, app and client details first. It then prints the queue file
 * paths for an inventory and for a named task under a root directory. Next it prints an http2
 * Settings built from a comma-separated id=value list. Last, when an image path is given, it
 * prints the image's type and orientation as read by the default header parser, both from streams
 * and from a file descriptor.
 */
package start;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import http2.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import telemetry.AndroidAppInfo;
import telemetry.AndroidDeviceInfo;
import telemetry.ClientInfo;
import telemetry.StoragePath;

/**
 * Start of the library parts under Robolectric, their host here: telemetry, http2 settings and the image header
 * parsers. Input from -D properties: image (a file), settings ("id=value,..."), source and sdkVersion, root and task.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryParts {

    @Test
    public void run() throws Exception {
        AndroidDeviceInfo device = new AndroidDeviceInfo();
        AndroidAppInfo app = new AndroidAppInfo(RuntimeEnvironment.getApplication());
        System.out.println("device: sdk " + device.getSdkInt() + ", " + device.getManufacturer() + " " + device.getModel() + ", " + device.getLanguageTag());
        System.out.println("app: " + app.getPackageName2() + " " + app.getVersionName() + ", notifications enabled " + app.isAdTrackingLimited());
        System.out.println("client: " + ClientInfo.ClientFactory.forSource(System.getProperty("source", "Android"), System.getProperty("sdkVersion", "1.0")));
        File root = new File(System.getProperty("root", "files"));
        // Inventory and task paths resolve against the same root, so the two printed files differ
        // only in the directory and name each StoragePath gives.
        StoragePath inventory = new StoragePath.InventoryPath();
        StoragePath task = new StoragePath.TaskPath(System.getProperty("task", "task-1"));
        System.out.println("inventory: " + new File(inventory.getQueueDirectory(root), inventory.getFileName()));
        System.out.println("task: " + new File(task.getQueueDirectory(root), task.getFileName()));

        Settings settings = new Settings();
        // With the empty default, split yields one empty string; it has no '=' and is skipped. A
        // non-numeric id or value makes parseInt throw and ends the run.
        for (String pair : System.getProperty("settings", "").split(",")) {
            if (pair.contains("=")) {
                String[] idValue = pair.split("=");
                settings.set(Integer.parseInt(idValue[0].trim()), Integer.parseInt(idValue[1].trim()));
            }
        }
        System.out.println("http2 settings: " + settings.size() + " set, header table " + settings.getHeaderTableSize()
                + ", max streams " + settings.getMaxConcurrentStreams() + ", window " + settings.getInitialWindowSize()
                + ", max frame " + settings.getMaxFrameSize(16384));

        String image = System.getProperty("image");
        if (image != null) {
            File file = new File(image);
            // One parser list and one array pool serve all three reads below.
            List<ImageHeaderParser> parsers = Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
            LruArrayPool pool = new LruArrayPool();
            // Each read opens its own stream, since parsing consumes bytes from the stream it is
            // given and a FileInputStream is not rewound here.
            try (InputStream in = new FileInputStream(file)) {
                System.out.println(file.getName() + " (stream): type " + ImageHeaderParserUtils.getType(parsers, in, pool));
            }
            try (InputStream in = new FileInputStream(file)) {
                System.out.println(file.getName() + " (stream): orientation " + ImageHeaderParserUtils.getOrientation(parsers, in, pool));
            }
            // The descriptor is wrapped in a ParcelFileDescriptorRewinder for the parser, and
            // try-with-resources closes it after the read.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                System.out.println(file.getName() + " (descriptor): orientation "
                        + ImageHeaderParserUtils.getOrientation(parsers, new ParcelFileDescriptorRewinder(descriptor), pool));
            }
        }
    }
}
