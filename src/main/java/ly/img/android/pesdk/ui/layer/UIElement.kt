/*
 * Places, sizes and draws one piece of a layer's on-screen UI. A root element is mapped onto the
 * screen through worldTransformation. A group member is mapped through the chain of its parent
 * groups' local transformations, which obtainParentMatrix gathers. localTransformation is rebuilt
 * on every read from the current position, size, pivot and rotation. draw applies it to the canvas
 * before onDraw, so subclasses draw between 0,0 and worldWidth, worldHeight.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

/**
 * An element of a layer's UI, drawn on the UI canvas over the preview. A root element is placed
 * by [x], [y] and sized by [width], [height] in the space that [worldTransformation] maps onto the
 * screen; the elements of a [UIGroupElement] are placed in the group's local space, in screen
 * pixels. The element's local space runs from 0 to [worldWidth] and [worldHeight], turned by
 * [rotation] around its pivot ([relativePivot], a fraction of its size).
 */
abstract class UIElement {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /** The group the element is in, null for a root. */
    var parent: UIGroupElement? = null
        internal set

    var x = 0f
    var y = 0f
    open var width = 0f
    open var height = 0f
    open var rotation = 0f
    var visible = true

    /** The pivot of the rotation, as a fraction of the element's size. */
    val relativePivot = floatArrayOf(0f, 0f)
    val pivotPoint: FloatArray get() = relativePivot

    var minWorldWidth = 0f
    var minWorldHeight = 0f
    var minWidth: Float
        get() = minWorldWidth
        set(value) {
            minWorldWidth = value
        }
    var minHeight: Float
        get() = minWorldHeight
        set(value) {
            minWorldHeight = value
        }

    /** Maps a root element's space onto the screen. */
    var worldTransformation: Transformation = Transformation.permanent()
        set(value) {
            // A new transformation changes the size on screen, so onSize is told at once.
            field = value
            onSize(worldWidth, worldHeight)
        }

    open val mainColor: Int get() = paint.color

    /** The element's size on the screen, at least its minimum. */
    open var worldWidth: Float
        get() = worldTransformation.mapRadius(width).butMin(minWorldWidth)
        set(value) {
            // This is the inverse of the getter, where mapRadius(1f) is the length one unit maps
            // to. With a scale of 2, a worldWidth of 100 stores a width of 50; the minimum is not
            // applied on this path.
            width = value / worldTransformation.mapRadius(1f)
        }
    open var worldHeight: Float
        get() = worldTransformation.mapRadius(height).butMin(minWorldHeight)
        set(value) {
            height = value / worldTransformation.mapRadius(1f)
        }

    /** The position in the space of the element's parent, or on the screen for a root. */
    private fun placement(): FloatArray = floatArrayOf(x, y).also { if (parent == null) worldTransformation.mapPoints(it) }

    /** The element's position on the screen. */
    val worldX: Float get() = obtainParentMatrix().let { m -> placement().also { m.mapPoints(it) }[0] }
    val worldY: Float get() = obtainParentMatrix().let { m -> placement().also { m.mapPoints(it) }[1] }

    /** Maps the element's local space onto the space of its parent (the screen for a root). */
    val localTransformation: Transformation
        get() = Transformation.permanent().also {
            val position = placement()
            // Moves the pivot to the origin before rotating. With relativePivot 0.5, 0.5 and a 100
            // by 40 element, the shift is -50, -20, so the element turns around its centre and
            // that centre lands on the placement point.
            it.setTranslate(-relativePivot[0] * worldWidth, -relativePivot[1] * worldHeight)
            it.postRotate(rotation)
            it.postTranslate(position[0], position[1])
        }

    val invertedLocalTransformation: Transformation
        get() = Transformation.permanent().also { localTransformation.invert(it) }

    private fun obtainParentMatrix(): Matrix = Matrix().also { matrix ->
        var group = parent
        while (group != null) {
            // postConcat adds each group's transformation after the ones already collected,
            // walking outward. The nearest group therefore maps first and the outermost group
            // last.
            matrix.postConcat(group.localTransformation)
            group = group.parent
        }
    }

    /** @return a vector mapping the space the element is placed in onto the screen */
    fun obtainLocalToWorldTransformedVector(): TransformedVector = TransformedVector.obtain().also {
        // Transformation.obtain takes one from a pool, so it is recycled as soon as the vector has
        // been updated with it.
        val matrix = Transformation.obtain().also { t -> t.set(obtainParentMatrix()) }
        it.updateTransformation(matrix)
        matrix.recycle()
    }

    /** @return the element's bounds in the space of its parent */
    fun obtainLocalBounds(): MultiRect = MultiRect.obtain(0f, 0f, worldWidth, worldHeight).also {
        localTransformation.mapRect(it)
    }

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // onSize gets the size after worldTransformation and the minimum are applied, not the raw
        // arguments.
        onSize(worldWidth, worldHeight)
    }

    /** Called with the element's size on the screen when it changes. */
    open fun onSize(width: Float, height: Float) {}

    fun draw(canvas: Canvas) {
        if (!visible) return
        // save and restore keep this element's transformation from affecting whatever is drawn
        // after it.
        canvas.save()
        canvas.concat(localTransformation)
        onDraw(canvas)
        canvas.restore()
    }

    /** Draws the element in its local space. */
    protected abstract fun onDraw(canvas: Canvas)
}
