package ly.img.android.pesdk.ui.utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    /**
     * @return the view with the id in the view's parent or a parent of it, the nearest first
     */
    @JvmStatic
    fun findViewByIdInParent(view: View, id: Int): View? {
        var parent = view.parent
        // The loop stops at the first parent that isn't a View, the root.
        while (parent is View) {
            // findViewById searches each ancestor's whole subtree, siblings included, before going
            // one level up.
            parent.findViewById<View>(id)?.let { return it }
            parent = parent.parent
        }
        return null
    }

    /** Calls the block with each child of a view group. */
    inline fun View.eachChild(block: (View) -> Unit) {
        if (this is ViewGroup) {
            for (i in 0 until childCount) block(getChildAt(i))
        }
    }
}
