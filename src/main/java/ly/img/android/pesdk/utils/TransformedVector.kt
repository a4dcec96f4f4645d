package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A position with a size and a rotation in two spaces at once: the source (for example the image's
 * pixels) and the destination (for example the screen), joined by a transformation. A value set in
 * one space is read in the other. Relative source values are fractions of the source's width and
 * height (positions) or of its shorter side (sizes).
 */
class TransformedVector : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    private val transformation = Transformation.permanent()
    private val inverted = Transformation.permanent()
    private var sourceContextWidth = 0
    private var sourceContextHeight = 0
    private val point = FloatArray(2)

    var sourcePositionX = 0f
    var sourcePositionY = 0f
    var sourceWidth = 0f
    var sourceHeight = 0f
    var sourceRotation = 0f
    var sourceRadius = 0f

    /**
     * @param transformation maps the source onto the destination; null for none
     * @param width the source's width, for the relative values
     * @param height the source's height, for the relative values
     */
    @JvmOverloads
    fun updateTransformation(transformation: Transformation?, width: Int = sourceContextWidth, height: Int = sourceContextHeight) {
        // Null means identity, so destination and source coincide.
        if (transformation == null) this.transformation.reset() else this.transformation.set(transformation)
        // Inverted once here; every destination setter maps back through it.
        this.transformation.invert(inverted)
        sourceContextWidth = width
        sourceContextHeight = height
    }

    /**
     * For example, a 4000×3000 source has a short side of 3000, so a relative size of 0.1 is 300.
     */
    private val shortSide: Float get() = min(sourceContextWidth, sourceContextHeight).toFloat()

    /** The angle the transformation turns by, in degrees. */
    private val transformationRotation: Float
        get() {
            val values = FloatArray(9).also { transformation.getValues(it) }
            // The angle of the mapped x axis: values[0] and values[3] form the matrix's first
            // column.
            return Math.toDegrees(atan2(values[3].toDouble(), values[0].toDouble())).toFloat()
        }

    fun setSource(x: Float, y: Float) {
        sourcePositionX = x
        sourcePositionY = y
    }

    @JvmOverloads
    fun setSource(x: Float, y: Float, width: Float, height: Float, rotation: Float = sourceRotation) {
        setSource(x, y)
        sourceWidth = width
        sourceHeight = height
        sourceRotation = rotation
    }

    /** Sets the source from values relative to the source's size. */
    fun setRelativeSource(x: Double, y: Double, width: Double, height: Double, rotation: Float) {
        // For example, on 1000×500, x = 0.5 gives 500 and width = 0.2 gives 100, since the short
        // side is 500.
        setSource(
            (x * sourceContextWidth).toFloat(), (y * sourceContextHeight).toFloat(),
            (width * shortSide).toFloat(), (height * shortSide).toFloat(), rotation
        )
    }

    /** Sets the source from a position relative to the source's size and a radius relative to its short side. */
    fun setRelativeSource(x: Double, y: Double, radius: Double, rotation: Float) {
        setSource((x * sourceContextWidth).toFloat(), (y * sourceContextHeight).toFloat())
        relativeSourceRadiusShortSide = radius
        sourceRotation = rotation
    }

    /**
     * The getter reads from the shared buffer at once, before any other mapping reuses it.
     */
    var destinationPositionX: Float
        get() = mapToDestination(sourcePositionX, sourcePositionY)[0]
        set(value) = setDestinationPosition(value, destinationPositionY)

    var destinationPositionY: Float
        get() = mapToDestination(sourcePositionX, sourcePositionY)[1]
        set(value) = setDestinationPosition(destinationPositionX, value)

    var destinationWidth: Float
        get() = transformation.mapRadius(sourceWidth)
        set(value) {
            // mapRadius scales by the matrix's mean scale, so width and height use the same factor
            // even under uneven scaling.
            sourceWidth = inverted.mapRadius(value)
        }

    var destinationHeight: Float
        get() = transformation.mapRadius(sourceHeight)
        set(value) {
            sourceHeight = inverted.mapRadius(value)
        }

    var destinationRadius: Float
        get() = transformation.mapRadius(sourceRadius)
        set(value) {
            sourceRadius = inverted.mapRadius(value)
        }

    var destinationRotation: Float
        get() = sourceRotation + transformationRotation
        set(value) {
            sourceRotation = value - transformationRotation
        }

    fun setDestinationPosition(x: Float, y: Float) {
        point[0] = x
        point[1] = y
        inverted.mapPoints(point)
        sourcePositionX = point[0]
        sourcePositionY = point[1]
    }

    /** Moves the destination position by the given offset. */
    fun setDestinationPositionOffset(x: Float, y: Float) {
        setDestinationPosition(destinationPositionX + x, destinationPositionY + y)
    }

    @JvmOverloads
    fun setDestination(
        x: Float,
        y: Float,
        width: Float = destinationWidth,
        height: Float = destinationHeight,
        rotation: Float = destinationRotation
    ) {
        // The defaults are taken from the current values before any is set, so omitted arguments
        // keep them.
        destinationWidth = width
        destinationHeight = height
        destinationRotation = rotation
        setDestinationPosition(x, y)
    }

    /**
     * Returns the shared buffer; callers must read it before the next mapping.
     */
    private fun mapToDestination(x: Float, y: Float): FloatArray {
        point[0] = x
        point[1] = y
        transformation.mapPoints(point)
        return point
    }

    /**
     * With no source size set (0), these are infinite or NaN rather than throwing.
     */
    val relativeSourcePositionX: Double get() = sourcePositionX.toDouble() / sourceContextWidth
    val relativeSourcePositionY: Double get() = sourcePositionY.toDouble() / sourceContextHeight
    val relativeSourceWidthShortSide: Double get() = sourceWidth.toDouble() / shortSide
    val relativeSourceHeightShortSide: Double get() = sourceHeight.toDouble() / shortSide

    var relativeSourceRadiusShortSide: Double
        get() = sourceRadius.toDouble() / shortSide
        set(value) {
            sourceRadius = (value * shortSide).toFloat()
        }

    override fun onRecycle() {
        // Back to identity and zero sizes, so a reused vector starts empty.
        transformation.reset()
        inverted.reset()
        sourceContextWidth = 0
        sourceContextHeight = 0
        setSource(0f, 0f, 0f, 0f, 0f)
        sourceRadius = 0f
    }

    override fun recycle() = Companion.recycle(this)

    companion object : Recycler<TransformedVector>(100, { TransformedVector() })
}
