/*
 * Exposes an externally supplied LinearLayout as a Flutter platform view; the context, id and
 * creation parameters are accepted but neither stored nor used.
 */
package ivs.broadcast.plugin

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import io.flutter.plugin.platform.PlatformView

class PreviewPlatformView (
    private val previewHolder: LinearLayout,
    context: Context?,
    id: Int,
    creationParams: Map<String?, Any?>?
) : PlatformView {
    override fun getView(): View {
        return previewHolder
    }

    /**
     * The holder comes from outside this view, so dispose leaves it untouched.
     */
    override fun dispose() {
        // Nothing to release.
    }
}
