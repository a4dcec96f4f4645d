package ly.img.android.pesdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class EditorJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    private Uri image() throws Exception {
        File file = folder.newFile("source.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void opens() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        PhotoEditorSettingsList list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(image());
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoEditorActivity editor = controller.get();
        assertNotNull(editor.findViewById(R.id.rootView));
        UiStateMenu menu = editor.getStateHandler().getStateModel(UiStateMenu.class);
        System.out.println("stack " + menu.getToolStack());
        View toolList = editor.findViewById(R.id.optionList);
        System.out.println("toollist " + toolList);
    }
}
