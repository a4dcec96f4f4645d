/*
 * Abstract base that places the four frame sides for a given frame size. Subclasses compute each
 * side's group, and the getters cache each result. setSize must come before any getter, because it
 * stores the size and derived measures that the calculations read, and it clears the cached
 * groups.
 */
package ly.img.android.pesdk.backend.frame;

import android.graphics.Rect;
import android.graphics.RectF;

public abstract class CustomPatchLayout {
    private CustomPatchLayoutGroup bottomGroup;
    private CustomPatchLayoutGroup rightGroup;
    private CustomPatchLayoutGroup leftGroup;
    private CustomPatchLayoutGroup topGroup;
    final protected Rect size = new Rect();
    protected float shortSide;
    protected float guide;

    public CustomPatchLayout() {
    }

    /**
     * shortSide is the smaller edge and guide is shortSide times guideScale, rounded up; a
     * 1000x800 size with scale 0.05 gives 800 and 40. Nulling the groups forces recalculation
     * against the new size.
     */
    public synchronized void setSize(Rect size, float guideScale) {
        this.size.set(size);
        shortSide = Math.min(size.width(), size.height());
        guide = (float) Math.ceil(shortSide * guideScale);
        bottomGroup = rightGroup = leftGroup = topGroup = null;
    }

    /**
     * Calculates the group on first use and stores it, so later calls return the same object until
     * setSize clears it. The other three getters work the same way.
     */
    public CustomPatchLayoutGroup getBottomGroup() {
        CustomPatchLayoutGroup bottomGroup = this.bottomGroup;
        if (bottomGroup == null) {
            bottomGroup = calculateBottomGroup();
        }
        this.bottomGroup = bottomGroup;
        return bottomGroup;
    }

    public CustomPatchLayoutGroup getLeftGroup() {
        CustomPatchLayoutGroup leftGroup = this.leftGroup;
        if (leftGroup == null) {
            leftGroup = calculateLeftGroup();
        }
        this.leftGroup = leftGroup;
        return leftGroup;
    }

    public CustomPatchLayoutGroup getRightGroup() {
        CustomPatchLayoutGroup rightGroup = this.rightGroup;
        if (rightGroup == null) {
            rightGroup = calculateRightGroup();
        }
        this.rightGroup = rightGroup;
        return rightGroup;
    }

    public CustomPatchLayoutGroup getTopGroup() {
        CustomPatchLayoutGroup topGroup = this.topGroup;
        if (topGroup == null) {
            topGroup = calculateTopGroup();
        }
        this.topGroup = topGroup;
        return topGroup;
    }

    /**
     * Turns x, y, width and height into left, top, right and bottom; (10,20,30,40) gives
     * (10,20,40,60).
     */
    protected static RectF createRectFromSize(float x, float y, float width, float height) {
        return new RectF(x, y, x + width, y + height);
    }


    public abstract CustomPatchLayoutGroup calculateBottomGroup();

    public abstract CustomPatchLayoutGroup calculateLeftGroup();

    public abstract CustomPatchLayoutGroup calculateRightGroup();

    public abstract CustomPatchLayoutGroup calculateTopGroup();
}
