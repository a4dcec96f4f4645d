/*
 * Lays out text designs with TextDesignRenderer on a session whose AssetConfig holds the fonts the
 * designs name. Each layout is drawn onto a RecordingCanvas at width 500, and the aspect plus
 * every recorded call become one string, so two layouts can be compared exactly. The tests check
 * that every design keeps all the words and gives the same drawing for the same seed but varies
 * across seeds. They also check that the aspect follows from rows, insets and spacing, that short
 * lines are merged, and that a layout drawn again takes the new colour.
 */
package ly.img.android.pesdk.backend.text_design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ly.img.android.IMGLY;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.draw.RecordingCanvas;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.*;
import ly.img.android.pesdk.backend.text_design.layout.legacy.TextDesignBlocksLight_V3_5_0;
import ly.img.android.pesdk.backend.text_design.layout.legacy.TextDesignSunshine_V3_5_0;
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Text designs laid out from a text and a seed and drawn, on fixed metrics (each character half
 * its size wide, ink 0.9 sizes high), with the fonts the designs name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class TextDesignLayoutTest {
    private static final String TEXT = "Happy birthday to the best friend and family";
    /**
     * Font names the designs refer to; setUp registers each under the imgly_font_ prefix with its
     * .ttf path in fonts/.
     */
    private static final String[] FONTS = {
        "abril_fatface_regular", "amberlight", "bungee_inline", "campton_bold", "handycheera_regular", "montserrat_light",
        "permanent_marker", "petit_formal_script", "rasa_500", "rasa_regular", "roboto_black", "roboto_black_italic",
        "roboto_light", "roboto_light_italic", "ultra", "wolesbro"
    };

    private StateHandler stateHandler;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList());
        AssetConfig assets = stateHandler.getStateModel(AssetConfig.class);
        // Without these assets a design could not find the fonts it names.
        for (String font : FONTS) assets.addAsset(false, new FontAsset("imgly_font_" + font, "fonts/imgly_font_" + font + ".ttf"));
    }

    /**
     * Fresh instances on every call, the two legacy designs included, so no design object is
     * shared between layouts.
     */
    private static List<TextDesign> allDesigns() {
        return List.of(new TextDesignBlocks(), new TextDesignBlocksLight(), new TextDesignCelebrate(), new TextDesignCelebrateSimple(),
                new TextDesignEqualWidth(), new TextDesignEqualWidthFat(), new TextDesignMaskedBadge(), new TextDesignMaskedSpeechBubble(),
                new TextDesignMaskedSpeechBubbleComic(), new TextDesignMultiline(), new TextDesignSunshine(), new TextDesignWatercolor(),
                new TextDesignBlocksLight_V3_5_0(), new TextDesignSunshine_V3_5_0());
    }

    /** The layout as drawn at width 500: the aspect and every draw call. */
    private String drawn(TextDesign design, long seed, List<String> texts) {
        return drawn(design, TEXT, seed, texts);
    }

    private String drawn(TextDesign design, String text, long seed, List<String> texts) {
        // A new renderer for every drawing, so no layout carries over from an earlier one.
        TextDesignRenderer renderer = new TextDesignRenderer(stateHandler);
        renderer.createLayout(design, text, seed);
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.drawToCanvas(canvas, 500f, Color.RED, false);
        // The aspect goes first, to four decimals in Locale.ROOT, so the string does not depend on
        // the default locale's decimal separator.
        StringBuilder log = new StringBuilder(String.format(Locale.ROOT, "%.4f", renderer.calculateAspect()));
        for (RecordingCanvas.Call call : canvas.calls) {
            log.append('\n').append(call);
            // Only text draws have text; those are gathered for the word checks.
            if (call.text != null) texts.add(call.text);
        }
        return log.toString();
    }

    @Test
    public void everyDesignLaysOutTheWholeTextAndTheSeedDecides() {
        for (TextDesign design : allDesigns()) {
            List<String> texts = new ArrayList<>();
            String layout = drawn(design, 7, texts);
            // Both sides are lower-cased, so a design that draws a word in upper case still
            // matches.
            String words = String.join(" ", texts).toLowerCase(Locale.ROOT);
            for (String word : TEXT.toLowerCase(Locale.ROOT).split(" ")) {
                assertTrue(design.getId() + " lost " + word + ": " + words, words.contains(word));
            }
            // The same seed must give exactly the same string, aspect and calls.
            assertEquals(design.getId(), layout, drawn(design, 7, new ArrayList<>()));
            Set<String> layouts = new HashSet<>();
            // Seeds 1 to 6 must give at least two different layouts.
            for (long seed = 1; seed <= 6; seed++) layouts.add(drawn(design, seed, new ArrayList<>()));
            assertTrue(design.getId() + " gives one layout for all seeds", layouts.size() > 1);
        }
    }

    @Test
    public void aspectIsRowsInsetsAndSpacingAgainstTheWidth() {
        TextDesignRenderer renderer = new TextDesignRenderer(stateHandler);
        // No layout has been created yet, so there is nothing to measure.
        assertThrows(RuntimeException.class, renderer::calculateAspect);
        // "HELLO" ink is 2500 x 900 at size 1000, so a row 1000 wide is 360 high.
        renderer.createLayout(new TextDesignEqualWidthFat(), "hello", 1);
        assertEquals(1000f / 360f, renderer.calculateAspect(), 1e-4f);
        // Insets of 0.1 leave a row 800 wide and 288 high, with 100 above and below.
        renderer.createLayout(new TextDesignEqualWidth(), "hello", 1);
        assertEquals(1000f / 488f, renderer.calculateAspect(), 1e-4f);
    }

    @Test
    public void shortLinesAreMergedAndTheScriptFontIsUsedOnce() {
        for (long seed = 1; seed <= 12; seed++) {
            List<String> lines = new ArrayList<>();
            // Words of one to four letters; every drawn line must hold at least 3 characters
            // besides spaces, so short words are merged into longer lines.
            drawn(new TextDesignEqualWidthFat(), "a bb c dd eee f gg hhhh i", seed, lines);
            for (String line : lines) assertTrue(seed + ": " + lines, line.replace(" ", "").length() >= 3);

            // The script font's rows are the lower case ones; a second such row takes another font.
            lines.clear();
            drawn(new TextDesignEqualWidth(), TEXT, seed, lines);
            int lowerCase = 0;
            // Counts rows drawn wholly in lower case, which are the script font's rows.
            for (String line : lines) if (line.equals(line.toLowerCase(Locale.ROOT))) lowerCase++;
            assertTrue(seed + ": " + lines, lowerCase <= 1);
        }
    }

    @Test
    public void aLayoutDrawnAgainTakesTheNewColorForItsForms() {
        TextDesignRenderer renderer = new TextDesignRenderer(stateHandler);
        renderer.createLayout(new TextDesignBlocksLight(), TEXT, 1);
        // The first drawing is in red; only the forms of the second, blue drawing are checked.
        renderer.drawToCanvas(new RecordingCanvas(), 500f, Color.RED, false);
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.drawToCanvas(canvas, 500f, Color.BLUE, false);
        List<RecordingCanvas.Call> forms = new ArrayList<>(canvas.calls("rect"));
        forms.addAll(canvas.calls("circle"));
        // Ensures some rects or circles were drawn, so the colour loop below checks at least one
        // form.
        assertTrue(!forms.isEmpty());
        for (RecordingCanvas.Call form : forms) assertEquals(Color.BLUE, form.paint.getColor());
    }
}
