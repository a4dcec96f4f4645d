package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.view.View

/**
 * A popup that tells of an error; a button closes it, and the listener gets true.
 */
open class ErrorPopupView(context: Context) {
    private val popup = ConfirmPopupView(context)

    fun setListener(listener: (Boolean) -> Unit): ErrorPopupView {
        // OK, cancel and back all reach the listener as true.
        popup.setListener { listener(true) }
        return this
    }

    fun show(title: String, message: String, root: View): ErrorPopupView {
        popup.show(root, title, message)
        return this
    }
}
