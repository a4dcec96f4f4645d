package ly.img.android.pesdk.giphy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.giphy.model.state.GiphySettings;
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.StickerToolPanel;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Giphy sticker category against a server on this machine that answers from the JSON below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class GiphyStickersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /** The stickers each endpoint has: a list answers a page of it, a null list fails. */
    private List<String> trending = new ArrayList<>();
    private List<String> found = new ArrayList<>();
    private byte[] image;
    private PhotoEditorSettingsList list;
    private PhotoEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.STICKER);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        image = png.toByteArray();
        File source = folder.newFile("source.png");
        Files.write(source.toPath(), image);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if (url.encodedPath().startsWith("/media/")) {
                    return url.encodedPath().contains("missing") ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(image));
                }
                List<String> ids = url.encodedPath().endsWith("/trending") ? trending : found;
                if (ids == null) return new MockResponse().setResponseCode(500);
                int offset = Integer.parseInt(url.queryParameter("offset"));
                int end = Math.min(ids.size(), offset + Integer.parseInt(url.queryParameter("limit")));
                StringBuilder data = new StringBuilder();
                for (String id : ids.subList(offset, end)) {
                    String media = server.url("/media/" + id + ".gif").toString();
                    data.append(data.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"images\":{\"fixed_width_small\":{\"url\":\"")
                            .append(media).append("\"},\"original\":{\"url\":\"").append(media).append("\"}}}");
                }
                return new MockResponse().setBody("{\"data\":[" + data + "],\"pagination\":{\"total_count\":" + ids.size()
                        + ",\"count\":" + (end - offset) + ",\"offset\":" + offset + "},\"meta\":{\"status\":200}}");
            }
        });
        server.start();
        list = new PhotoEditorSettingsList(false);
        list.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(source));
        GiphySettings giphy = list.getSettingsModel(GiphySettings.class);
        giphy.setBaseUrl(server.url("/").toString());
        giphy.setApiKey("key");
        list.getSettingsModel(UiConfigSticker.class).setStickerLists(new GiphyStickerCategoryItem());
    }

    @After
    public void tearDown() throws Exception {
        TestLicence.revokeAll();
        server.shutdown();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Opens the sticker tool and its Giphy category; returns the category's grid. */
    private RecyclerView openGiphy() {
        Activity host = Robolectric.setupActivity(Activity.class);
        new PhotoEditorBuilder(host).setSettingsList(list).startActivityForResult(host, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        UiStateMenu menu = editor.getStateHandler().get(UiStateMenu.class);
        menu.openMainTool(StickerToolPanel.TOOL_ID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView categories = menu.getCurrentTool().getToolView().findViewById(R.id.optionList);
        categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentHolder).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView grid = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphyGrid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 500, 200);
        return grid;
    }

    private List<ImageStickerLayerSettings> stickers() {
        List<ImageStickerLayerSettings> layers = new ArrayList<>();
        for (Object layer : editor.getStateHandler().get(LayerListSettings.class).getLayerSettingsList()) {
            if (layer instanceof ImageStickerLayerSettings) layers.add((ImageStickerLayerSettings) layer);
        }
        return layers;
    }

    private static List<String> ids(String prefix, int count) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) ids.add(prefix + i);
        return ids;
    }

    private void search(String text) {
        EditText field = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphySearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void trendingStickersShowSearchResultsComePageByPageAndAChosenOneBecomesALayer() throws Exception {
        trending = ids("hot", 3);
        found = ids("cat", 25);
        RecyclerView grid = openGiphy();
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        RecordedRequest first = server.takeRequest();
        assertEquals("/v1/stickers/trending", first.getRequestUrl().encodedPath());
        assertEquals("key", first.getRequestUrl().queryParameter("api_key"));
        assertEquals("g", first.getRequestUrl().queryParameter("rating"));

        search("cat");
        waitFor(() -> grid.getAdapter().getItemCount() >= 20);
        // Scrolling to the end shows the last row, which asks for the next page.
        grid.scrollBy(0, 10000);
        waitFor(() -> grid.getAdapter().getItemCount() == 25);
        List<String> pages = new ArrayList<>();
        for (int i = server.getRequestCount() - 1; i > 0; i--) {
            HttpUrl url = server.takeRequest().getRequestUrl();
            if (url.encodedPath().endsWith("/search")) pages.add(url.queryParameter("q") + "@" + url.queryParameter("offset"));
        }
        assertEquals(List.of("cat@0", "cat@20"), pages);

        grid.scrollToPosition(0);
        grid.layout(0, 0, 500, 200);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> stickers().size() == 1);
        File chosen = new File(editor.getCacheDir(), "imgly_giphy_cat1.gif");
        assertArrayEquals(image, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void failedRequestsAddNothingAndSayWhy() throws Exception {
        trending = List.of("missing");
        found = null;
        RecyclerView grid = openGiphy();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        TextView message = editor.findViewById(ly.img.android.pesdk.ui.giphy_sticker.R.id.giphyMessage);
        assertEquals(View.GONE, message.getVisibility());

        // The sticker's file is not there: no layer, a message.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(0, stickers().size());

        // The search fails: the grid is empty and says so; the panel stays open.
        message.setVisibility(View.GONE);
        search("dog");
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Stickers could not be loaded", message.getText().toString());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(0, stickers().size());
        assertTrue(editor.getStateHandler().get(UiStateMenu.class).getCurrentTool() instanceof StickerToolPanel);
    }
}
