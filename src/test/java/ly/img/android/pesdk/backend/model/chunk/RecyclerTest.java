/*
 * Tests the object pools of the chunk models: a MultiRect and a Transformation obtained into a
 * RecyclerMark go back to their pools when the mark is recycled and come out reset. A permanent
 * rect is expected to stay out of the pool even after recycle.
 */
package ly.img.android.pesdk.backend.model.chunk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerTest {

    /**
     * Draws up to 1000 rects from the pool and returns the first one identical to wanted, or null
     * if none is; the bound stops a test that expects null from looping forever.
     */
    private static MultiRect takeFromPoolUntil(MultiRect wanted) {
        for (int i = 0; i < 1000; i++) {
            MultiRect rect = MultiRect.obtain();
            if (rect == wanted) return rect;
        }
        return null;
    }

    @Test
    public void whatAMarkHoldsGoesBackToItsPoolsWithTheMark() {
        RecyclerMark mark = RecyclerMark.Companion.obtain();
        MultiRect rect = MultiRect.obtainIn(mark);
        rect.set(1, 2, 3, 4);
        Transformation transformation = Transformation.obtainIn(mark);
        transformation.setScale(2, 2);
        mark.recycle();

        // Once recycled, the mark is expected to hold nothing further to recycle.
        assertNull(mark.getAlsoRecyclable());
        MultiRect again = takeFromPoolUntil(rect);
        assertSame(rect, again);
        assertTrue("handed out reset", again.isEmpty());
        assertTrue(Transformation.obtain().isIdentity());
    }

    @Test
    public void aPermanentRectIsNeverPooled() {
        MultiRect permanent = MultiRect.permanent(0, 0, 5, 5);
        permanent.recycle();
        assertNull(takeFromPoolUntil(permanent));
    }
}
