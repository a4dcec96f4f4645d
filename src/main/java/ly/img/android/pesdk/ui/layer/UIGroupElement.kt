package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import java.util.concurrent.atomic.AtomicInteger

/**
 * An element made of elements, placed in its local space and drawn after it.
 */
open class UIGroupElement : UIElement() {

    /** The elements of the group; adding one makes this its parent. */
    val elements: MutableList<UIElement> = object : ArrayList<UIElement>() {
        override fun add(element: UIElement): Boolean {
            // Only add and addAll set the parent. Other ways of putting an element into the list
            // leave it unchanged.
            element.parent = this@UIGroupElement
            return super.add(element)
        }

        override fun addAll(elements: Collection<UIElement>): Boolean {
            // Goes through add so that each element gets its parent. Returns true for any
            // non-empty input.
            elements.forEach { add(it) }
            return elements.isNotEmpty()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Drawn in list order, so later elements lie on top.
        elements.forEach { it.draw(canvas) }
    }

    /** @return the touchable element nearest to the screen position within the touch tolerance, or null */
    fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? = elements
        .filterIsInstance<TouchableUIElement>()
        .filter { it.visible && it.canRespondToTouchAt(screenPos) }
        .minByOrNull { it.getTouchDistanceInPixel(screenPos) }

    /** Colours the elements so that they show on the given colour. */
    fun makeContrastTo(color: Int) {
        // A colour with luminance above 0.6 gets black, so white (luminance 1) gets black and
        // black gets white.
        val contrast = if (Color.luminance(color) > 0.6f) Color.BLACK else Color.WHITE
        elements.forEach { it.paint.color = contrast }
    }

    /** Gives the elements back their own colours. */
    fun resetContrast() {
        elements.forEach { it.paint.color = it.mainColor }
    }

    companion object {
        /**
         * Shared by all groups. Ids start at 1 and are not handed out twice, even across threads.
         */
        private val ids = AtomicInteger()

        /** @return a new id for a touchable element */
        @JvmStatic
        fun generateID(): Int = ids.incrementAndGet()
    }
}

/** Adds the element to the list and returns it. */
fun <T : UIElement> T.alsoAddTo(list: MutableCollection<in T>): T = also { list.add(it) }

/** Adds the elements to the list and returns them. */
fun <T : UIElement> List<T>.alsoAddTo(list: MutableCollection<in T>): List<T> = also { list.addAll(it) }
