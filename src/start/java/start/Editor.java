package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.utils.ThreadUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the editor under Robolectric, its host here: a plain Activity opens PhotoEditorActivity through
 * PhotoEditorBuilder on the image given as -Dimage, prints the tool list, writes a PNG of the window to
 * target/editor.png and, with -Dsave=true, saves and prints the output file and its size. The device's part, the
 * preview surface's GL frames, is done here on the GL render thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Editor {

    @Test
    public void run() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList(false);
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(new File(System.getProperty("image"))));

        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(settings).startActivityForResult(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> tools = new ArrayList<>();
        for (ToolItem tool : editor.getStateHandler().getStateModel(UiConfigMainMenu.class).getToolList()) {
            tools.add(tool.getId());
        }
        System.out.println("tools: " + tools);

        View window = editor.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/editor.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getPath());

        if (Boolean.getBoolean("save")) {
            EditorPreview preview = editor.getEditorPreview();
            onGl(preview::glSetup);
            editor.findViewById(R.id.acceptButton).performClick();
            long end = System.currentTimeMillis() + 60000;
            while (!editor.isFinishing() && System.currentTimeMillis() < end) {
                onGl(preview::onDrawGl);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            EditorSDKResult result = new EditorSDKResult(shadowOf(editor).getResultIntent());
            File output = new File(result.getResultUri().getPath());
            System.out.println("saved: " + result.getStatus() + " " + output + " (" + output.length() + " bytes)");
        }
    }

    private static void onGl(Runnable block) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.getGlRender().queueEvent(() -> {
            try {
                block.run();
            } finally {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
    }
}
