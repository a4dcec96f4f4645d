package ly.img.android.pesdk.backend.text;

import android.icu.text.BreakIterator;

import java.util.List;

/**
 * Splits a text into user-perceived characters (grapheme clusters), so that a line is never broken
 * inside an emoji, a surrogate pair or a letter with combining marks.
 */
public class GraphemeSplitter {

    /**
     * Fills breaks with the end index of every grapheme of text, in ascending order; the last entry
     * is the text's length. An empty text gives no entry.
     */
    public static void findBreaks(String text, List<Integer> breaks) {
        breaks.clear();
        // Uses the default locale's grapheme rules.
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(text);
        // Boundary 0 is skipped, so only end indices are added.
        iterator.first();
        // next() returns DONE after the boundary at the text's length.
        for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
            breaks.add(end);
        }
    }
}
