package ly.img.android.pesdk.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Parcelable
import kotlin.math.ceil
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig

/** How [drawImage] places an image in a frame; both keep the image's aspect and centre it. */
enum class ImageDrawMode {
    /** Covers the frame, cut to it. */
    CENTER,
    /** Fits inside the frame. */
    FIT
}

/**
 * Draws [image], decoded at the drawn size, centred in [frame] by [mode].
 */
fun Canvas.drawImage(image: ImageSource, frame: RectF, paint: Paint, mode: ImageDrawMode) {
    val size = image.size
    val scaleX = frame.width() / size.width
    val scaleY = frame.height() / size.height
    // FIT takes the smaller scale so the whole image fits, CENTER the larger so it covers. E.g. a
    // 200x100 image in a 100x100 frame: FIT 0.5 gives 100x50, CENTER 1.0 gives 200x100, cut by the
    // clip.
    val scale = if (mode == ImageDrawMode.FIT) minOf(scaleX, scaleY) else maxOf(scaleX, scaleY)
    val width = size.width * scale
    val height = size.height * scale
    // Rounded up so the decoded bitmap is never smaller than the drawn size. A null bitmap draws
    // nothing.
    val bitmap = image.getBitmap(ceil(width).toInt(), ceil(height).toInt(), false) ?: return
    // Save and restore keep the clip from outlasting this call.
    save()
    clipRect(frame)
    drawBitmap(bitmap, null, RectF(frame.centerX() - width / 2, frame.centerY() - height / 2, frame.centerX() + width / 2, frame.centerY() + height / 2), paint)
    restore()
}

/** Makes the paint draw everything in [color], keeping the alpha of what it draws. */
fun Paint.setTintColorFilter(color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun <T : AbstractAsset> AssetConfig.requireAssetById(type: KClass<T>, id: String): T = requireAssetById(type.java, id)

/** A [Parcelable] with no special contents. */
interface KParcelable : Parcelable {
    // 0 means the contents hold no file descriptors.
    override fun describeContents() = 0
}
