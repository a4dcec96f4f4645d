/*
 * Exercises TextInBoundsDrawer under FixedMetricsPaint, so every width and height asserted follows
 * from character count times 500 and line count times 1150. Each test builds its own drawer, sets
 * text and reads the result back, either through getters or by recording the text calls a draw
 * makes. The last test checks that the worker returned by getWorkerSafe().update() after
 * pushStateToWorker keeps drawing the pushed state while the drawer itself is changed afterwards.
 */
package ly.img.android.pesdk.backend.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.draw.RecordingCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Text in bounds: wrapping at a width, fitting to the text and to an aspect, on fixed metrics (each
 * character 500 wide at the drawer's size of 1000, lines 1150 high).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedMetricsPaint.class)
public class TextInBoundsTest {

    /**
     * Draws onto a RecordingCanvas and keeps only the text calls, in order, so each entry is one
     * laid-out line as drawn.
     */
    private static List<String> drawnLines(TextInBoundsDrawer drawer) {
        RecordingCanvas canvas = new RecordingCanvas();
        drawer.draw(canvas);
        List<String> lines = new ArrayList<>();
        for (RecordingCanvas.Call call : canvas.calls("text")) lines.add(call.text);
        return lines;
    }

    @Test
    public void wrapsAtWordsAndFitsItsBounds() {
        TextInBoundsDrawer drawer = new TextInBoundsDrawer();
        drawer.setText("one two three\nfour", true);
        // Fitted to the longest line, 13 characters, plus the spare pixel.
        assertEquals(6501, drawer.getWidth());
        assertEquals(List.of("one two three", "four"), drawnLines(drawer));

        // At 4000 only 8 characters of 500 fit, so the 13-character first line breaks into "one
        // two" (7) and "three", giving three lines and a height of 3 × 1150 = 3450.
        drawer.setWidth(4000);
        assertEquals(List.of("one two", "three", "four"), drawnLines(drawer));
        assertEquals(3 * 1150f, drawer.getHeight(), 0.01f);

        assertEquals(3000, drawer.resetBoundsToFitSize(3000));

        // The aspect 2 needs two lines about 2300 wide; the search ends on the width that gives it.
        drawer.setText("aaaa bbbb cccc", true);
        // The search changes the drawer's width itself; the result is checked only through the
        // lines drawn and the width-to-height ratio.
        drawer.searchAndSetAspectFit(2f);
        assertEquals(List.of("aaaa", "bbbb cccc"), drawnLines(drawer));
        assertEquals(2f, drawer.getWidth() / drawer.getHeight(), 0.01f);
    }

    @Test
    public void neverBreaksInsideAGraphemeAndKeepsWordsWhole() {
        TextInBoundsDrawer drawer = new TextInBoundsDrawer();
        // Three characters fit, but each emoji is two.
        drawer.setText("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", false);
        // 1600 holds three characters (1500), but the emoji is a surrogate pair of two chars, so a
        // line takes one pair; a cut after three chars would split the second pair.
        drawer.setWidth(1600);
        assertEquals(List.of("\uD83D\uDE00", "\uD83D\uDE00", "\uD83D\uDE00"), drawnLines(drawer));

        drawer.setText("abcdefgh ij", false);
        // With in-word breaks allowed, 2000 fits four characters, so "abcdefgh" is cut into fours
        // and the space starts the last line.
        drawer.setWidth(2000);
        assertEquals(List.of("abcd", "efgh", " ij"), drawnLines(drawer));
        // With in-word breaks off, "abcdefgh" stays whole even though its 4000 exceeds the width;
        // the width is set again after the flag changes, before the lines are read.
        drawer.setInWordBreakAllowed(false);
        drawer.setWidth(2000);
        assertEquals(List.of("abcdefgh", "ij"), drawnLines(drawer));
    }

    @Test
    public void emojiAreFoundAndFilteredFromTyping() {
        assertTrue(TextInBoundsDrawer.textContainsEmoji("hi \uD83D\uDE00"));
        assertTrue(TextInBoundsDrawer.textContainsEmoji("\u2764"));
        assertFalse(TextInBoundsDrawer.textContainsEmoji("h\u00E9llo w\u00F6rld"));
        InputFilter filter = TextInBoundsDrawer.getEditTextFilterEmoji();
        // The arguments follow InputFilter: source, start 0, end 3 (the letter plus the pair's two
        // chars), an empty destination; an empty string drops the typed text, while null, as for
        // plain letters, accepts it unchanged.
        assertEquals("", filter.filter("a\uD83D\uDE00", 0, 3, new SpannableString(""), 0, 0));
        assertNull(filter.filter("abc", 0, 3, new SpannableString(""), 0, 0));
    }

    @Test
    public void theWorkerDrawsTheStateLastPushed() {
        TextInBoundsDrawer drawer = new TextInBoundsDrawer();
        drawer.setText("one two three", false);
        drawer.setWidth(4000);
        // Only the state pushed before update() reaches the worker; the later setText and setWidth
        // are never pushed, so the worker still lays out "one two three" at 4000.
        drawer.pushStateToWorker();
        TextInBoundsDrawer.WorkerSafe worker = drawer.getWorkerSafe().update();

        drawer.setText("four five", false);
        drawer.setWidth(2000);
        RecordingCanvas canvas = new RecordingCanvas();
        worker.draw(canvas);
        List<String> lines = new ArrayList<>();
        for (RecordingCanvas.Call call : canvas.calls("text")) lines.add(call.text);
        assertEquals(List.of("one two", "three"), lines);
    }
}
