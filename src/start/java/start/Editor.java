package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.VideoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.giphy.GiphyStandIn;
import ly.img.android.pesdk.giphy.model.state.GiphySettings;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.activity.EditorBuilder;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.activity.VideoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.panels.item.FontItem;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.sdk.config.ConfigLoader;
import ly.img.android.sdk.config.Configuration;
import ly.img.android.sdk.config.Serialization;
import ly.img.android.serializer._3.IMGLYFileReader;
import ly.img.android.serializer._3.IMGLYFileWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start of the editor under Robolectric, its host here: a plain Activity opens PhotoEditorActivity through
 * PhotoEditorBuilder on the image given as -Dimage, prints the tool list, writes a PNG of the window to
 * target/editor.png and, with -Dsave=true, saves and prints the output file and its size. Before opening it hands
 * the licence file's text (-Dlicense) to the SDK, applies a JSON configuration (-Dconfig) read into a map as a host
 * bridge does, and reads a settings file (-Dsettings); after a save with the configuration's serialization enabled
 * it writes the settings file. The device's part, the preview surface's GL frames, is done here on the GL render
 * thread; the window is drawn in native graphics mode, so its text and images show. With -Dvideo=FILE in place of
 * -Dimage it opens VideoEditorActivity through EditorBuilder on that video, the device's codecs being the
 * stand-in's: pass-through AVC and AAC codecs and an AVC encoder in the codec list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Editor {

    @Test
    public void run() throws Exception {
        String license = System.getProperty("license");
        // Without -Dlicense the SDK is given null instead of licence text.
        IMGLY.initSDK(RuntimeEnvironment.getApplication(), license == null ? null : read(license));
        String config = System.getProperty("config");
        // Gson reads the JSON into a map the way a host bridge hands it over, so every JSON number
        // arrives as a Double.
        Configuration configuration = config == null ? null : ConfigLoader.INSTANCE.readFrom(new Gson().fromJson(read(config), Map.class));
        Serialization serialization = configuration == null || configuration.getExport() == null ? null : configuration.getExport().getSerialization();
        // Boolean.TRUE.equals also covers an unset flag, so only an explicit true turns
        // serialization on.
        boolean serialize = serialization != null && Boolean.TRUE.equals(serialization.getEnabled());
        String video = System.getProperty("video");
        // The serialization choice has to be known here because it goes into the constructor, so
        // the configuration is read before the list exists.
        SettingsList settings = video == null ? new PhotoEditorSettingsList(serialize) : new VideoEditorSettingsList(serialize);
        // -Dvideo wins over -Dimage. If neither is set, new File(null) throws a
        // NullPointerException.
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(new File(video == null ? System.getProperty("image") : video)));
        if (video != null) {
            StandInCodecs.videoDevice();
        }
        // The host's fonts, the app's assets in fonts/, which a configuration orders and names.
        for (String font : RuntimeEnvironment.getApplication().getAssets().list("fonts")) {
            // Only a trailing ".ttf" is stripped, so "Sans.ttf" gets the id "Sans", while
            // "Sans.otf" keeps its full name as its id.
            String id = font.replaceFirst("\\.ttf$", "");
            settings.getSettingsModel(AssetConfig.class).addAsset(false, new FontAsset(id, "fonts/" + font));
            settings.getSettingsModel(UiConfigText.class).getFontList().add(new FontItem(id, id));
        }
        // The host's GIPHY service: with -Dgiphy, the service's stand-in on this machine serves that folder's GIFs.
        if (System.getProperty("giphy") != null) {
            GiphyStandIn giphy = new GiphyStandIn(new File(System.getProperty("giphy")));
            settings.getSettingsModel(GiphySettings.class).setBaseUrl(giphy.getBaseUrl());
            System.out.println("giphy: " + giphy.getBaseUrl());
        }
        // This is applied after the fonts and GIPHY are set up, so the font list it orders already
        // holds the host's fonts.
        if (configuration != null) {
            configuration.applyOn(settings);
        }
        if (System.getProperty("settings") != null) {
            try {
                // The settings file is read after the configuration, so a value both of them set
                // ends up as the file's.
                new IMGLYFileReader(settings).readJson(new File(System.getProperty("settings")), false);
            } catch (Exception e) {
                // A settings file that can't be read is only reported, and the run goes on.
                System.out.println("settings file not read: " + e);
            }
        }

        Activity host = Robolectric.setupActivity(Activity.class);
        Class<? extends EditorActivity> activity = video == null ? PhotoEditorActivity.class : VideoEditorActivity.class;
        EditorBuilder builder = video == null ? new PhotoEditorBuilder(host) : new EditorBuilder(host, activity);
        // Under Robolectric this only records the intent, with request code 1. The editor is built
        // from that intent by hand on the next two lines.
        builder.setSettingsList(settings).startActivityForResult(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        EditorActivity editor = Robolectric.buildActivity(activity, intent).setup().get();
        // Running a second of main-looper work lets the editor's posted setup finish before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> tools = new ArrayList<>();
        for (ToolItem tool : editor.getStateHandler().getStateModel(UiConfigMainMenu.class).getToolList()) {
            tools.add(tool.getId());
        }
        System.out.println("tools: " + tools);

        View window = editor.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, which is what a window that was never
        // laid out reports. So each side is at least 1.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, or opening the stream throws.
        File png = new File("target/editor.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getPath());
        // A source the editor can't open is reported in a popup over the editor.
        ConfirmPopupView popup = findPopup(window);
        if (popup != null) {
            System.out.println("popup: " + popup.getTitle() + ": " + popup.getMessage());
        }

        // Boolean.getBoolean is true only for -Dsave=true, in any case. A popup means the source
        // didn't open, so nothing is saved.
        if (Boolean.getBoolean("save") && popup == null) {
            EditorPreview preview = editor.getEditorPreview();
            // The preview's GL state is set up on the GL render thread before accept, because the
            // export frames are drawn there.
            onGl(preview::glSetup);
            editor.findViewById(R.id.acceptButton).performClick();
            // After 60 s the loop stops whether or not the editor has finished, and the result is
            // read anyway.
            long end = System.currentTimeMillis() + 60000;
            while (!editor.isFinishing() && System.currentTimeMillis() < end) {
                // Each round draws one GL frame and then runs 50 ms of main-looper work, so the
                // export can move forward on both threads.
                onGl(preview::onDrawGl);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            EditorSDKResult result = new EditorSDKResult(shadowOf(editor).getResultIntent());
            File output = new File(result.getResultUri().getPath());
            System.out.println("saved: " + result.getStatus() + " " + output + " (" + output.length() + " bytes)");
            if (serialize) {
                // Without a configured filename, the output's extension is swapped, for example
                // "/x/out.png" becomes "/x/out.json".
                File file = new File(serialization.getFilename() != null ? serialization.getFilename() : output.getPath().replaceFirst("\\.[^.]*$", "") + ".json");
                new IMGLYFileWriter(result.getSettingsList()).writeJson(file);
                System.out.println("settings: " + file);
            }
        }
    }

    /**
     * This is a depth-first search in child order and returns the first popup found, or null.
     */
    private static ConfirmPopupView findPopup(View view) {
        if (view instanceof ConfirmPopupView) {
            return (ConfirmPopupView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ConfirmPopupView popup = findPopup(((android.view.ViewGroup) view).getChildAt(i));
                if (popup != null) {
                    return popup;
                }
            }
        }
        return null;
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /**
     * The wait is capped at 20 s and await's result is ignored, so a block still running after
     * that doesn't hold the caller. The finally releases the latch even when the block throws.
     */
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
