/*
 * Creates preview platform views for Flutter, with creation arguments decoded by the standard
 * message codec; every view it returns wraps the same LinearLayout given to the factory.
 */
package ivs.broadcast.plugin

import android.content.Context
import android.widget.LinearLayout

import io.flutter.plugin.common.StandardMessageCodec

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PreviewViewFactory(
    private val previewHolder: LinearLayout
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // A null args stays null; the map is handed to the view, which ignores it.
        val creationParams = args as Map<String?, Any?>?
        return PreviewPlatformView(previewHolder, context, viewId, creationParams)
    }
}
