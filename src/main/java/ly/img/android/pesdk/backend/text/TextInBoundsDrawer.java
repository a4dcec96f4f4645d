package ly.img.android.pesdk.backend.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;

public class TextInBoundsDrawer {

    /**
     * Sizing that default is used internal.
     * We using one fix value to set the default size
     * of all drawer independent of your default text size
     */
    public static final float DEFAULT_RENDER_FONT_SIZE = 1000f;

    /**
     * Amount of lines that get resize in one step
     */
    private static final int DEFAULT_MARKER_BUFFER = 100;

    /**
     * Helper to declare {@link #fixedBreaksMarker} and {@link #dynamicBreaksMarker}
     */
    private static final int FROM_MARKER = 0;
    private static final int TO_MARKER = 1;

    /**
     * If this value is in the marker array then we reached the end of valid makers
     */
    private static final int END_MARKER = -1;

    /**
     * The paint for drawing a {@link TextInBoundsDrawer}
     */
    private TextPaint paint;

    /**
     * The text to draw
     */
    private String text = "";

    /**
     * The wrapping width that this text block fit into.
     */
    private int width = 0;


    /**
     * The number of wrapped lines to draw.
     */
    private int dynamicLineCount = 0;

    private Paint.FontMetrics fontMetrics;

    /**
     * Buffer of [from, to] index pairs of the lines split at '\n' in {@link #text},
     * terminated by {@link #END_MARKER}. The buffer grows when more lines are needed.
     */
    private int[][] fixedBreaksMarker = new int[DEFAULT_MARKER_BUFFER][2];

    /**
     * Buffer of [from, to] index pairs of the wrapped lines in {@link #text},
     * terminated by {@link #END_MARKER}. The buffer grows when more lines are needed.
     * The to index may point past the real text length.
     */
    private int[][] dynamicBreaksMarker = new int[DEFAULT_MARKER_BUFFER][2];

    /**
     * Empty space left of the origin, taken from the measured text bounds.
     */
    private int minimalHorizontalPadding = 0;
    /**
     * That is the worker safe that can be used to draw it self.
     */
    private WorkerSafe workerSafe = new WorkerSafe();
    /**
     * This could be changed to restrict word breaks during word wrapping
     */
    private boolean allowInWordBreak = true;

    /**
     * If true, the width is taken from the measured text bounds instead of the set width.
     */
    private boolean useRealWidth = false;


    public TextInBoundsDrawer() {
        this(null);
    }

    public TextInBoundsDrawer(TextPaint paint) {
        if (paint == null) {
            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(DEFAULT_RENDER_FONT_SIZE);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setHinting(Paint.HINTING_OFF);
        }

        this.paint = paint;
        this.width = 0;
    }

    /**
     * An InputFilter for {@link android.widget.EditText} Views that avoids the user to type Emoji into the text.
     * Please remind that this filter should only be used for EditTextView or similar and not for the internal
     * text that come form customs sources.
     *
     * @return An Filter that prevent EditText from typing Emoji
     */
    //CHECKSTYLE:OFF
    public static InputFilter getEditTextFilterEmoji() {
        return (source, start, end, dest, destStart, destEnd) -> {
            for (; start < end; start++) {
                int type = Character.getType(source.charAt(start));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        };
    }
    //CHECKSTYLE:ON

    /**
     * Test if a given text contains some Emojis.
     *
     * @param string the String to test
     * @return True if the string contains something that looks like an Emoji
     */
    public static boolean textContainsEmoji(String string) {
        for (int i = 0, len = string.length(); i < len; i++) {
            int type = Character.getType(string.charAt(i));
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                return true;
            }
        }

        return false;
    }


    /**
     * Check if a String contains '\n' symbols and creates the {@link #fixedBreaksMarker} marker array.
     */
    private int[][] calculateSplitMarker() {
        int index = 0;
        int from = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (index >= fixedBreaksMarker.length) {
                    fixedBreaksMarker = updateSplitArraySize(fixedBreaksMarker);
                }

                fixedBreaksMarker[index][FROM_MARKER] = from;
                fixedBreaksMarker[index][TO_MARKER] = i;
                from = i + 1; // if '\n' than skip it

                index++;

            }
        }
        if (from < text.length()) {
            if (index >= fixedBreaksMarker.length) {
                fixedBreaksMarker = updateSplitArraySize(fixedBreaksMarker);
            }
            fixedBreaksMarker[index][FROM_MARKER] = from;
            fixedBreaksMarker[index][TO_MARKER] = text.length();
            index++;
        }

        // One extra slot is always kept for END_MARKER, so readers can stop on it without checking
        // the array length.
        if (index >= fixedBreaksMarker.length) {
            fixedBreaksMarker = updateSplitArraySize(fixedBreaksMarker);
        }
        fixedBreaksMarker[index][FROM_MARKER] = END_MARKER;
        return fixedBreaksMarker;
    }

    /**
     * Refresh all need height and width callouts that are needed to draw the
     *
     * @param useTextLength Set if the width is updated to the maximal text size or keep the inner value
     */
    public void invalidate(boolean useTextLength) {
        invalidateSize(useTextLength);
    }

    private void invalidateSize(boolean useTextLength) {
        // The split markers must be rebuilt first, because both calculateFitSize and
        // calculateStops read them.
        calculateSplitMarker();

        if (useTextLength) {
            width = calculateFitSize();
        }

        calculateStops();
    }

    /**
     * Grows by DEFAULT_MARKER_BUFFER rows; the old row arrays are shared, not copied, so existing
     * markers stay valid.
     */
    protected static int[][] updateSplitArraySize(int[][] orig) {
        int[][] ret = new int[orig.length + DEFAULT_MARKER_BUFFER][2];
        System.arraycopy(orig, 0, ret, 0, orig.length);
        return ret;
    }

    /**
     * Use this to split a string where the bounds must fit.
     * Thi return the <b>first index that is NOT include</b>
     * <p>
     * This method use binary search and so it is quite fast.
     *
     * @param shorten the text to shorten
     * @param start   the from index, where to start the shorting
     * @param end     the max index to where the shorting must stop, this is include to the finding
     * @return int the found index that is not includes. This can be included by {@link String#substring(int, int)} method.
     */
    protected synchronized int binarySearchSplit(@NonNull String shorten, int start, int end) {

        // The grapheme breaks are computed once per distinct text and reused across the many calls
        // made while wrapping the same string.
        if (!shorten.equals(cachedText)) {
            GraphemeSplitter.findBreaks(shorten, cachedBreaks);
            cachedText = shorten;
        }

        // The range starts just past the break found at start; this assumes start is itself an
        // entry in cachedBreaks, otherwise binarySearch returns a negative insertion point.
        int lowest = start == 0 ? 0 : Collections.binarySearch(cachedBreaks, start) + 1;
        int split = Collections.binarySearch(cachedBreaks, end);
        // The upper bound is chosen so that the first probed break is the one at the end index
        int high = split - lowest + split;
        int low = lowest;

        while (low <= high) {

            int mid = ((high - low) / 2) + low;
            int checkWidth = measureTextWidth(shorten, start, cachedBreaks.get(mid));

            // The text is too wide up to this break, so only earlier breaks remain candidates;
            // split follows high so it ends on the last break not known to overflow.
            if (width < checkWidth) {
                high = mid - 1;
                split = high;
            } else if (width > checkWidth) {
                low = mid + 1;
                // Past the end index every break fits, so the whole range [start, end) goes on one
                // line.
                if (cachedBreaks.get(mid) >= end) {
                    return end;
                }
            } else {
                split = mid;
                break;
            }
        }

        // Not even the first grapheme after start fits the width; one grapheme is still returned
        // so the caller's loop always advances.
        if (split < lowest) {
            return cachedBreaks.get(lowest);
        } else if (cachedBreaks.get(split) > shorten.length()) {
            return shorten.length();

            // Go the hard way
            // Plus 1 because the space belongs to the ongoing
        } else {
            // Walks back from the fitting break to the last whitespace so the line ends after it
            // and whole words stay together; the search stops above start + 1, so a leading space
            // never yields an empty line.
            for (int i = cachedBreaks.get(split) - 1; i > start + 1; i--) {
                String trim = shorten.charAt(i) + "";
                if (trim.trim().isEmpty()) {
                    return i + 1;
                }
            }
            // maybe we split the word without a break
            if (!allowInWordBreak) {
                // Without in-word breaks the line is extended forward to the next space, so it may
                // end up wider than width.
                for (int i = cachedBreaks.get(split); i < end; i++) {
                    if (shorten.charAt(i) == ' ') {
                        return i + 1;
                    }
                }
            } else {
                return cachedBreaks.get(split);
            }

        }
        // Well we have no Break. Take it as it is.
        return end;
    }

    protected int measureTextWidth(String shorten, int start, int end) {
        Rect bounds = RectRecycler.obtain();
        paint.getTextBounds(shorten, start, end, bounds);
        // Only bounds.right is used, so the width is measured from the origin and ignores a
        // negative left bearing.
        int width = bounds.right;
        RectRecycler.recycle(bounds);
        return width;
    }


    /**
     * cache the values temporary for {@link #binarySearchSplit(String, int, int)}
     */
    private ArrayList<Integer> cachedBreaks = new ArrayList<>();
    private String cachedText = null;

    /**
     * Calculates the smallest width for the {@link TextInBoundsDrawer} to fit into.
     */
    protected int calculateFitSize() {
        int width = 0;

        int linesCount = fixedBreaksMarker.length;
        for (int y = 0; y < linesCount; y++) {
            // Found last
            if (fixedBreaksMarker[y][FROM_MARKER] == END_MARKER) {
                break;
            }
            width = Math.max(width, measureTextWidth(text, fixedBreaksMarker[y][FROM_MARKER], fixedBreaksMarker[y][TO_MARKER]));
        }

        // So the last pixel will be needed for drawing in weird fonts
        return width + 1;
    }

    /**
     * Because we have some words that are greater then the width,
     * we split those words and split passe a width line to multiple lines.
     * That could be caused by long URLs or long words in an Language that has no word Break.
     */
    protected void calculateStops() {
        dynamicLineCount = 0;
        int index = 0;
        int linesCount = fixedBreaksMarker.length;
        for (int y = 0; y < linesCount; y++) {

            // Found last
            if (fixedBreaksMarker[y][FROM_MARKER] == END_MARKER) {
                break;
            }

            int to = fixedBreaksMarker[y][TO_MARKER];
            int from = fixedBreaksMarker[y][FROM_MARKER];

            // Make a marker for line without height like “\n”
            if (from == to) {
                if (index >= dynamicBreaksMarker.length) {
                    dynamicBreaksMarker = updateSplitArraySize(dynamicBreaksMarker);
                }
                dynamicBreaksMarker[index][FROM_MARKER] = from;
                dynamicBreaksMarker[index][TO_MARKER] = to;
                index++;
            } else {
                // binarySearchSplit always returns a value above from, so this loop ends once the
                // line is consumed.
                while (from < to) {
                    int lastTo = binarySearchSplit(text, from, to);

                    if (index >= dynamicBreaksMarker.length) {
                        dynamicBreaksMarker = updateSplitArraySize(dynamicBreaksMarker);
                    }
                    dynamicBreaksMarker[index][FROM_MARKER] = from;
                    dynamicBreaksMarker[index][TO_MARKER] = lastTo;
                    index++;

                    from = lastTo;
                }
            }
        }

        dynamicLineCount = index;

        if (index >= dynamicBreaksMarker.length) {
            dynamicBreaksMarker = updateSplitArraySize(dynamicBreaksMarker);
        }
        // Mark the end
        dynamicBreaksMarker[index][FROM_MARKER] = END_MARKER;

        int boundsRight = 0;
        int boundsLeft = 0;
        int length = dynamicBreaksMarker.length;
        Rect bounds = RectRecycler.obtain();
        // A second pass over the wrapped lines finds the widest right edge and the largest
        // overhang left of the origin.
        for (int y = 0; y < length; y++) {
            if (dynamicBreaksMarker[y][0] == END_MARKER) {
                break;
            }
            paint.getTextBounds(text, dynamicBreaksMarker[y][FROM_MARKER], dynamicBreaksMarker[y][TO_MARKER], bounds);
            boundsRight = Math.max(boundsRight, bounds.right);
            boundsLeft = Math.max(boundsLeft, -bounds.left);
        }
        // With in-word breaks every line fits the set width, so it is kept; without them a single
        // word can be wider, so the larger value wins.
        if (!useRealWidth) {
            if (!allowInWordBreak) {
                boundsRight = Math.max(boundsRight, width);
            } else {
                boundsRight = width;
            }
        }
        width = boundsRight;

        RectRecycler.recycle(bounds);
        minimalHorizontalPadding = Math.max(0, boundsLeft);
    }

    /**
     * Draw this to the given Canvas.
     *
     * @param canvas to draw into
     */
    public void draw(Canvas canvas) {
        int length = dynamicBreaksMarker.length;

        float x;
        float y;

        switch (paint.getTextAlign()) {
            case LEFT:
                x = 0f;
                break;
            case CENTER:
                x = getWidth() / 2;
                break;
            case RIGHT:
                x = getWidth();
                break;
            default:
                throw new RuntimeException("Paint has not Align align");
        }

        // The ascender is the height above the baseline.
        // The descender is the depth below the baseline.
        y = 0f;
        float lineHeight = getLineHeight();

        // Rows are drawn until END_MARKER; rows past it in the buffer may hold stale data from
        // earlier longer texts.
        for (int i = 0; i < length; i++) {
            if (dynamicBreaksMarker[i][FROM_MARKER] == END_MARKER) {
                break;
            }
            int startPos = dynamicBreaksMarker[i][FROM_MARKER];
            // TO_MARKER can point past the text, so it is clamped before indexing.
            int endPos = Math.min(dynamicBreaksMarker[i][TO_MARKER], text.length());

            // Trim End space when draw
            if (endPos > 1 && text.charAt(endPos - 1) <= ' ') {
                endPos -= 1;
            }

            if (i == 0) {
                // The first baseline is moved down by -top so the tallest glyphs start at y = 0.
                y -= getFontMetrics().top;
            }

            boolean drawText = endPos > startPos;
            if (drawText) {
                canvas.drawText(text, startPos, endPos, x, y, paint);
            }

            y += lineHeight;
        }
    }

    /**
     * The text to draw.
     */
    public String getText() {
        return text;
    }

    /**
     * The {@link TextPaint} that draw the text.
     * WARNING: Do not Change!
     */
    public TextPaint getPaint() {
        return paint;
    }


    /**
     * The needed width for the {@link TextInBoundsDrawer}.
     * This Value depending to lineHeight, {@link #isInWordBreakAllowed()}, {@link #setWidth(int)} {@link #allowInWordBreak} and the Text itself.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The needed height for the {@link TextInBoundsDrawer}.
     * This Value depending to lineHeight, {@link #isInWordBreakAllowed()}, {@link #setWidth(int)} {@link #allowInWordBreak} and the Text itself.
     */
    public float getHeight() {
        // Height is a line count times a fixed line height; empty text gives zero.
        return dynamicLineCount * getLineHeight();
    }

    /**
     * The calculated real padding and margin around the inner Draw area.
     */
    public float getTextPadding() {
        // Example: a line height of 1200 gives a padding of 240 on every side.
        return getLineHeight() / 5f;
    }

    /**
     * The height of one line. this is the same in the hole {@link #text}
     */
    public float getLineHeight() {
        Paint.FontMetrics metrics = getFontMetrics();
        return metrics.bottom - metrics.top;
    }

    /**
     * The same as {@link #getLineHeight()} but measured from the ascent instead of the top.
     */
    public float getUnsafeLineHeight() {
        Paint.FontMetrics metrics = getFontMetrics();
        return metrics.bottom - metrics.ascent;
    }

    public Paint.FontMetrics getFontMetrics() {
        // Font metrics are cached; every path that swaps the paint resets the cache to null.
        Paint.FontMetrics tmp = fontMetrics;
        if (tmp == null) {
            tmp = paint.getFontMetrics();
            fontMetrics = tmp;
        }
        return tmp;
    }

    /**
     * If this is true, words may be broken into half to avoid writing into the next line.
     */
    public boolean isInWordBreakAllowed() {
        return allowInWordBreak;
    }


    /**
     * Set if it is allowed to break words into half to avoid writing into the next line.
     */
    public void setInWordBreakAllowed(boolean allowInWordBreak) {
        this.allowInWordBreak = allowInWordBreak;
    }

    /**
     * If this is true then the native Calculation for the Bounds are used.
     */
    public boolean isUseRealWidth() {
        return useRealWidth;
    }

    /**
     * If this is true then the native Calculation for the Bounds are used.
     */
    public void setUseRealWidth(boolean useRealWidth) {
        this.useRealWidth = useRealWidth;
    }


    /**
     * Switch the size to Fit the given {@link #text}. The with is set to the max text width in the {@link #text}
     */
    public int resetBoundsToFitSize() {
        return resetBoundsToFitSize(Integer.MAX_VALUE);
    }

    /**
     * Resizes this Text to the smallest Frame to fit everything in. The width is capped by maxWidth.
     */
    public int resetBoundsToFitSize(int maxWidth) {
        return width = Math.min(calculateFitSize(), maxWidth);
    }

    /**
     * This method search the aspect fit of the text and sets the drawers aspect fit.
     * This method could call {@link #resetBoundsToFitSize()} or {@link #resetBoundsToFitSize(int)} if no split point (space) is found.
     *
     * @param ratio the ratio that this text must match
     */
    public void searchAndSetAspectFit(float ratio) {
        String textToFit = text;
        // With no space and no in-word break the text cannot be wrapped, so the width just fits
        // the full text.
        if (!allowInWordBreak && !textToFit.trim().contains(" ")) {
            resetBoundsToFitSize();
        } else {
            int lo = 0;
            int fullWidth = measureTextWidth(textToFit, 0, textToFit.length());
            int result = fullWidth - 1;
            // The upper bound is chosen so that the first probed width is the full text width
            int hi = result << 1;
            int fitWidth;
            while (true) {
                if (lo > hi) {
                    fitWidth = result;
                    break;
                }
                int mid = ((hi - lo) >> 1) + lo;
                // Each probe re-wraps the text at that width, so getHeight reflects the probed
                // width.
                setWidth(mid);
                float thisMid = mid / getHeight();
                if (ratio < thisMid) {
                    hi = mid - 1;
                    result = hi;
                } else if (ratio > thisMid) {
                    // Once the width would reach the full text width, wider probes cannot add
                    // lines, so the full width is used.
                    lo = mid + 1;
                    if (lo >= fullWidth) {
                        fitWidth = fullWidth;
                        break;
                    }
                } else {
                    fitWidth = mid - 1;
                    break;
                }
            }

            // One is added back to the found width, matching the extra pixel of calculateFitSize.
            setWidth(fitWidth + 1);
        }
    }

    /**
     * Set the new wrapping width for this {@link TextInBoundsDrawer}
     */
    public void setWidth(int width) {
        this.width = width;

        // Only the wrapping is rebuilt here; the '\n' split markers stay as they are, since the
        // text did not change.
        calculateStops();
    }

    /**
     * Replace the old {@link #paint} value and change the Bounds of this {@link TextInBoundsDrawer}.
     */
    public void setPaint(TextPaint paint) {
        this.fontMetrics = null;
        this.paint = paint;

        invalidateSize(false);
    }

    /**
     * Replace the old {@link #text} value and change the Bounds of this {@link TextInBoundsDrawer}.
     *
     * @param newText         the new Text
     * @param useTextMeasures if the width is set to the maximal text width
     */
    public void setText(String newText, boolean useTextMeasures) {
        setText(newText, useTextMeasures, null);
    }

    /**
     * Replace the old {@link #text} value and change the Bounds of this {@link TextInBoundsDrawer}.
     *
     * @param newText         the new Text
     * @param useTextMeasures if the width is set to the maximal text width
     * @param paint           the new paint, or null to keep the current one
     */
    public void setText(String newText, boolean useTextMeasures, TextPaint paint) {
        this.text = newText;
        if (paint != null) {
            fontMetrics = null;
            this.paint = paint;
        }

        invalidateSize(useTextMeasures);
    }

    public WorkerSafe getWorkerSafe() {
        return workerSafe;
    }

    public MultiRect obtainRealRectWithBounds() {
        MultiRect result = MultiRect.obtain();
        getRealBounds(result);
        result.addMargin(getTextPadding());
        return result;
    }

    /**
     * The real Bound Size, with offset to the zero point.
     * That Is to get difference between Width/Height and the real offset the draw size need to
     * fit into the rect.
     * The Size can be negative
     */
    @NonNull
    public synchronized MultiRect getRealBounds(MultiRect rect) {
        // The left edge is negative by the glyph overhang so the rectangle covers ink drawn left
        // of the origin.
        rect.set(-minimalHorizontalPadding, 0f, width, getHeight());
        return rect;
    }

    public void pushStateToWorker() {
        MultiRect bounds = MultiRect.obtain();
        getRealBounds(bounds);
        // setReadyData copies the rows of the breaks array, so this drawer may change it again.
        workerSafe.setReadyData(bounds, dynamicBreaksMarker, paint, text, getWidth());
        bounds.recycle();
    }

    /**
     * Double buffer for drawing on another thread: setReadyData writes the next fields under the
     * lock, and copyToSafeData moves them into the safe fields read by draw.
     */
    public static class WorkerSafe {

        private int[][] safeDynamicBreaksMarker = new int[DEFAULT_MARKER_BUFFER][2];
        private int[][] nextDynamicBreaksMarker = new int[DEFAULT_MARKER_BUFFER][2];

        private final Lock lock = new ReentrantLock(true);

        private final MultiRect nextBounds = MultiRect.permanent();
        private final MultiRect safeBounds = MultiRect.permanent();
        private TextPaint safePaint = new TextPaint();

        private TextPaint nextPaint = new TextPaint();

        private String safeText = null;
        private String nextText = null;
        private int safeWidth = 0;
        private int nextWidth = 0;
        private Path path = new Path();

        private volatile boolean hasNewData = false;

        protected void copyToSafeData() {
            // The volatile flag lets the draw thread skip the lock when nothing new has been
            // pushed.
            if (hasNewData) {
                lock.lock();

                safeText = nextText;
                safeWidth = nextWidth;
                safePaint.set(nextPaint);
                safeBounds.set(nextBounds);
                // A plain arraycopy only works when the lengths match; otherwise a new outer array
                // is made.
                if (nextDynamicBreaksMarker.length != safeDynamicBreaksMarker.length) {
                    safeDynamicBreaksMarker = Arrays.copyOf(nextDynamicBreaksMarker, nextDynamicBreaksMarker.length);
                } else {
                    // The outer arraycopy copies row references, so the safe and next buffers then
                    // share row arrays.
                    System.arraycopy(nextDynamicBreaksMarker, 0, safeDynamicBreaksMarker, 0, nextDynamicBreaksMarker.length);
                }
                hasNewData = false;

                lock.unlock();
            }
        }

        public WorkerSafe update() {
            copyToSafeData();
            return this;
        }

        public void draw(Canvas canvas) {
            draw(canvas, true);
        }

        public void draw(Canvas canvas, boolean exact) {
            // Before the first copyToSafeData the text is null, and draw then only sees the
            // initial buffer.
            String text = safeText == null ? "" : safeText;

            int length = safeDynamicBreaksMarker.length;

            float x;
            float y;

            switch (safePaint.getTextAlign()) {
                case LEFT:
                    x = 0f;
                    break;
                case CENTER:
                    x = safeWidth / 2;
                    break;
                case RIGHT:
                    x = safeWidth;
                    break;
                default:
                    throw new RuntimeException("Paint has not Align align");
            }

            // The ascender is the height above the baseline.
            // The descender is the depth below the baseline.
            y = 0f;
            float lineHeight = getLineHeight();

            for (int i = 0; i < length; i++) {
                if (safeDynamicBreaksMarker[i][FROM_MARKER] == END_MARKER) {
                    break;
                }
                // Negative starts are clamped to zero before drawing.
                int startPos = Math.max(safeDynamicBreaksMarker[i][FROM_MARKER], 0);
                int endPos = Math.min(safeDynamicBreaksMarker[i][TO_MARKER], text.length());

                // Trim End space when draw
                if (endPos > 1 && text.charAt(endPos - 1) <= ' ') {
                    endPos -= 1;
                }

                if (i == 0) {
                    y -= getFontMetrics().top;
                }

                boolean drawText = endPos > startPos;
                if (drawText) {
                    if (exact) {
                        canvas.drawText(text, startPos, endPos, x, y, safePaint);
                    } else {
                        // The inexact mode draws the glyph outlines as a path instead of text.
                        safePaint.getTextPath(text, startPos, endPos, x, y, path);
                        canvas.drawPath(path, safePaint);
                    }
                }

                y += lineHeight;
            }
        }

        protected void setReadyData(MultiRect nextRealRect, int[][] nextDynamicBreaksMarker, TextPaint paint, String text, int safeWidth) {
            lock.lock();
            this.nextText = text;
            this.nextWidth = safeWidth;
            this.nextPaint.set(paint);
            this.nextBounds.set(nextRealRect);
            // The rows are copied into new arrays, as the drawer rewrites its rows in place and the
            // safe buffer may still share the rows of the previous push.
            this.nextDynamicBreaksMarker = new int[nextDynamicBreaksMarker.length][];
            for (int i = 0; i < nextDynamicBreaksMarker.length; i++) {
                this.nextDynamicBreaksMarker[i] = nextDynamicBreaksMarker[i].clone();
            }
            hasNewData = true;
            lock.unlock();
        }

        /**
         * The real Bound Size, with offset to the zero point.
         * That Is to get difference between Width/Height and the real offset the draw size need to
         * fit into the rect.
         * The Size can be negative
         */
        @NonNull
        public MultiRect getRealBounds(MultiRect rect) {
            rect.set(safeBounds);
            return rect;
        }

        public float getLineHeight() {
            Paint.FontMetrics metrics = getFontMetrics();
            return metrics.bottom - metrics.top;
        }

        @NonNull
        public MultiRect obtainRealRectWithBounds() {
            MultiRect result = MultiRect.obtain();
            getRealBounds(result);
            result.addMargin(getTextPadding());
            return result;
        }

        public float getTextPadding() {
            return getLineHeight() / 5f;
        }

        public Paint.FontMetrics getFontMetrics() {
            // The metrics are read from the paint on each call, with no caching, so they always
            // match the latest safe paint.
            return safePaint.getFontMetrics();
        }

        public TextPaint getPaint() {
            return safePaint;
        }
    }

}
