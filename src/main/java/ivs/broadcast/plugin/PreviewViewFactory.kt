package ivs.broadcast.plugin

import android.content.Context
import android.widget.LinearLayout

import h6.r_2

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PreviewViewFactory(
    private val previewHolder: LinearLayout
) : PlatformViewFactory(r_2.a) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // An unchecked cast: a non-map argument throws ClassCastException, while null passes
        // through.
        val creationParams = args as Map<String?, Any?>?
        return PreviewPlatformView(previewHolder, context, viewId, creationParams)
    }
}
