package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A popup over the editor that asks the user to confirm: the listener gets true for OK and false
 * for cancel (also for back).
 */
open class ConfirmPopupView(context: Context) : FrameLayout(context) {
    private var listener: ((Boolean) -> Unit)? = null

    private val titleView = TextView(context).apply { textSize = 18f; setTextColor(Color.WHITE) }
    private val messageView = TextView(context).apply { setTextColor(Color.WHITE) }
    private val buttonBar = LinearLayout(context).apply { gravity = Gravity.END }

    val title: CharSequence? get() = titleView.text.takeIf { titleView.visibility == VISIBLE }
    val message: CharSequence get() = messageView.text

    init {
        setBackgroundColor(0x99000000.toInt())
        // Being clickable keeps touches on the dimmed backdrop from reaching the views below.
        isClickable = true
        val padding = (16 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF303030.toInt())
            setPadding(padding, padding, padding, padding)
            addView(titleView)
            addView(messageView)
            addView(buttonBar)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            setMargins(padding, 0, padding, 0)
        })
    }

    fun setListener(listener: (Boolean) -> Unit): ConfirmPopupView {
        this.listener = listener
        return this
    }

    /**
     * Shows the popup over the root view.
     *
     * @param ok the text of the OK button, the platform's "OK" if null
     * @param cancel the text of the cancel button, the platform's "Cancel" if null
     */
    @JvmOverloads
    fun show(root: View, title: String? = null, message: String, ok: String? = null, cancel: String? = null): ConfirmPopupView {
        titleView.text = title
        titleView.visibility = if (title == null) GONE else VISIBLE
        messageView.text = message
        // Cancel is added first, so OK sits at the end of the bar, which is aligned to the end.
        buttonBar.addView(button(cancel ?: context.getString(android.R.string.cancel), false))
        buttonBar.addView(button(ok ?: context.getString(android.R.string.ok), true))
        hostOf(root).addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return this
    }

    private fun button(text: String, confirm: Boolean) = Button(context).apply {
        this.text = text
        setOnClickListener { close(confirm) }
    }

    /** Closes the popup and tells the listener. */
    fun close(confirm: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
        // The listener runs after the removal, so it may show another popup, and onBackPressed no
        // longer finds this one.
        listener?.invoke(confirm)
    }

    companion object {
        /**
         * A ViewGroup root hosts the popup itself. Any other view uses its window's root view, and
         * the cast throws if that is not a ViewGroup.
         */
        internal fun hostOf(root: View): ViewGroup = root as? ViewGroup ?: root.rootView as ViewGroup

        /**
         * Closes the topmost popup over the root view as cancelled.
         *
         * @return true if there was one
         */
        @JvmStatic
        fun onBackPressed(root: View): Boolean {
            val host = hostOf(root)
            // The walk starts at the last child, the one drawn on top, so the newest popup closes
            // first.
            for (i in host.childCount - 1 downTo 0) {
                val child = host.getChildAt(i)
                if (child is ConfirmPopupView) {
                    child.close(false)
                    return true
                }
            }
            return false
        }
    }
}
