/*
 * Wraps one image origin (a Uri, a drawable resource id, an audio source's embedded cover or a
 * video's first frame) and decodes it on demand. Format, size and EXIF rotation come from info(),
 * which runs readInfo() once and caches the result until invalidate() or fixExifRotation() clears
 * it. All file access goes through openStream(), which opens a new stream on every call, so
 * readInfo() may open the file up to three times. The sized bitmap getters decode through
 * getBitmap(sample), which applies the cached rotation. Drawable resources are loaded with a
 * themed context, held weakly per instance or set for all instances in the companion.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.utils.UriHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * An image read from a Uri (a file, content or resource Uri), from a drawable resource, or the
 * cover embedded in an audio source, or the first frame of a video source. Its format, size and
 * EXIF rotation are read once, on first use.
 */
open class ImageSource private constructor(
    private val uri: Uri?,
    @DrawableRes val resourceId: Int,
    private val audioSource: AudioSource?,
    private val videoSource: VideoSource? = null
) : Parcelable {

    /**
     * Cached result of readInfo(); null means not read yet, so the next info() call reads the
     * source again.
     */
    private var info: Pair<ImageFileFormat, ImageSize>? = null

    private fun info(): Pair<ImageFileFormat, ImageSize> = info ?: readInfo().also { info = it }

    /** The audio source's cover or the video source's first frame, every sample-th pixel. */
    private fun cover(sample: Int): Bitmap? =
        audioSource?.fetchMetadata()?.cover ?: videoSource?.let { VideoThumbnailDecoder(IMGLY.appContext, it, 0).decodeAsBitmap(null, sample) }

    private fun readInfo(): Pair<ImageFileFormat, ImageSize> {
        // For audio and video sources, the cover or frame is decoded at full size just to learn
        // its dimensions; for Uri and resource sources, cover() returns null here.
        val cover = cover(1)
        if (audioSource != null || videoSource != null) {
            // An audio or video source counts as PNG when a bitmap came back, otherwise as
            // UNSUPPORTED with zero size, and it is given no EXIF rotation.
            return Pair(if (cover != null) ImageFileFormat.PNG else ImageFileFormat.UNSUPPORTED, cover?.let { ImageSize(it.width, it.height) } ?: ImageSize.ZERO)
        }
        // Only the first 12 bytes are read and handed to fromHeader, trimmed to the count that
        // read returned; a 5-byte file yields a 5-byte array.
        val header = ByteArray(12)
        val read = try {
            // A missing stream, an empty file (read returns -1) and a read error all end as -1,
            // which marks the source UNSUPPORTED.
            openStream()?.use { it.read(header) } ?: -1
        } catch (e: IOException) {
            -1
        }
        val format = if (read > 0) ImageFileFormat.fromHeader(header.copyOf(read)) else ImageFileFormat.UNSUPPORTED
        if (format == ImageFileFormat.UNSUPPORTED) return Pair(format, ImageSize.ZERO)
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; a fresh
        // stream is opened because the header read consumed the first one.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream()?.use { BitmapFactory.decodeStream(it, null, options) }
        // Only JPEG is checked for EXIF orientation. Transpose and transverse map to 90 and 270
        // and the vertical flip to 180, so only the turn is kept and the mirroring is dropped.
        val rotation = if (format == ImageFileFormat.JPEG) {
            try {
                when (openStream()?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }) {
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
                    ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
                    ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
                    else -> 0
                }
            } catch (e: IOException) {
                // An unreadable EXIF block counts as no rotation, so the rest of the info is still
                // returned.
                0
            }
        } else 0
        // BitmapFactory leaves the dimensions non-positive when the header matched but the body
        // can't be decoded, so such a file is reported UNSUPPORTED with zero size.
        return if (options.outWidth > 0 && options.outHeight > 0) {
            Pair(format, ImageSize(options.outWidth, options.outHeight, rotation))
        } else {
            Pair(ImageFileFormat.UNSUPPORTED, ImageSize.ZERO)
        }
    }

    /**
     * @return a new stream of the image file, or null if there is none
     */
    @Throws(IOException::class)
    fun openStream(): InputStream? = when {
        // A resource id is used only when there is no Uri; audio and video sources have neither,
        // so they get null here.
        uri == null && resourceId != 0 -> IMGLY.appResource.openRawResource(resourceId)
        uri == null -> null
        uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE -> FileInputStream(File(uri.path!!))
        else -> IMGLY.appContext.contentResolver.openInputStream(uri)
    }

    /** The stream of the image file; throws if there is none. */
    val rawStream: InputStream get() = openStream() ?: throw IOException("$this has no file")

    /** Data kept with the image, such as the search terms of a sticker. */
    var metadata: Map<String, String>? = null
        /**
         * Set only through create(source, metadata), which copies the origin into a new instance.
         */
        private set

    /** The number of variants of the image: a plain image is its only variant. */
    val variantCount: Int get() = 1

    /** @return the variant of the image with the index */
    fun getVariant(@Suppress("UNUSED_PARAMETER") index: Int): ImageSource = this

    /**
     * Turns the pixels of a JPEG file as its EXIF rotation says and writes them back into the
     * file without a rotation, so that the image reads upright everywhere.
     */
    fun fixExifRotation() {
        // Only plain file paths can be rewritten; content Uris, resources, audio and video return
        // without change.
        val path = uri?.takeIf { it.scheme == null || it.scheme == ContentResolver.SCHEME_FILE }?.path ?: return
        // size comes from info(), so a non-JPEG or an already upright JPEG returns here without
        // decoding.
        if (size.rotation == 0) return
        // getBitmap(1) decodes at full resolution and already applies the rotation, so the pixels
        // written are upright.
        val upright = getBitmap(1) ?: return
        // Bitmap.compress writes no EXIF orientation, so the rewritten file reads with rotation 0
        // afterwards.
        FileOutputStream(path).use { upright.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Clears the cache so the next size read sees the new dimensions and rotation 0.
        info = null
    }

    /** @return the part [part] of the image scaled onto [frame], see the Rect form */
    fun getBitmap(frame: RectF, part: RectF): Bitmap? = getBitmap(Rect().also { frame.roundOut(it) }, part)

    val imageFormat: ImageFileFormat get() = info().first

    /** The image file's bytes in Base64. */
    val asBase64: String get() = Base64.encodeToString(rawStream.use { it.readBytes() }, Base64.NO_WRAP)

    /** The size as shown, turned by the EXIF rotation; zero if the image can't be read. */
    val size: ImageSize get() = info().second

    /** True if the source is an image that can be decoded. */
    val isSupportedImage: Boolean get() = imageFormat != ImageFileFormat.UNSUPPORTED

    /**
     * The whole image as stored, not turned, or null if it can't be decoded.
     */
    val bitmap: Bitmap?
        get() = cover(1) ?: try {
            // Unlike getBitmap(sample), no EXIF rotation is applied here; an IOException from
            // opening becomes null.
            openStream()?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }

    /**
     * Decodes the image turned by its EXIF rotation, scaled to the given size; with fitInside the
     * aspect is kept and the bitmap fits inside the size.
     *
     * @return the bitmap, or null if the image can't be decoded
     */
    fun getBitmap(width: Int, height: Int, fitInside: Boolean): Bitmap? {
        val size = size
        // A zero size (an unreadable image) and non-positive targets return null before anything
        // is decoded.
        if (size.isZero || width <= 0 || height <= 0) return null
        var sample = 1
        // Doubles the sample only while halving again still covers the target in both directions;
        // 4000x3000 asked for 1000x1000 stops at 2, because 3000/4 = 750 is below 1000, and
        // decodes to 2000x1500.
        while (size.width / (sample * 2) >= width && size.height / (sample * 2) >= height) sample *= 2
        val decoded = getBitmap(sample) ?: return null
        var targetWidth = width
        var targetHeight = height
        if (fitInside) {
            // With fitInside, the smaller scale keeps the aspect: 2000x1500 into 1000x1000 uses
            // 0.5 and gives 1000x750. Without it, the bitmap is stretched to exactly width x
            // height.
            val scale = minOf(width.toDouble() / decoded.width, height.toDouble() / decoded.height)
            // At least 1 pixel per side, so a very thin image never asks for a zero-sized bitmap.
            targetWidth = maxOf(1, Math.round(decoded.width * scale).toInt())
            targetHeight = maxOf(1, Math.round(decoded.height * scale).toInt())
        }
        // When the size already matches, the decoded bitmap is returned as is. Otherwise the
        // scaled copy replaces it, and the decoded one is recycled unless the source is audio.
        return if (decoded.width == targetWidth && decoded.height == targetHeight) decoded
        else Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true).also { if (it !== decoded && audioSource == null) decoded.recycle() }
    }

    /**
     * Decodes every sample-th pixel of the image, turned by its EXIF rotation.
     *
     * @return the bitmap, or null if the image can't be decoded
     */
    fun getBitmap(sample: Int): Bitmap? {
        // For a video, the sample goes to the thumbnail decoder; an audio cover comes back at full
        // size whatever the sample.
        val decoded = cover(sample) ?: try {
            openStream()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        } catch (e: IOException) {
            null
        } ?: return null
        val rotation = size.rotation
        if (rotation == 0) return decoded
        val matrix = android.graphics.Matrix().apply { postRotate(rotation.toFloat()) }
        // The matrix rotation yields a new bitmap whose width and height are swapped for 90 and
        // 270 degrees.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }

    /**
     * The part [part] of the image stretched over [frame], at the size of [part]; null if it can't be
     * decoded or the part misses the image.
     */
    fun getBitmap(frame: Rect, part: RectF): Bitmap? {
        // frame is where the whole image lies and part is a region in the same coordinates; both
        // are mapped onto the full-resolution, rotated bitmap.
        val source = getBitmap(1) ?: return null
        // Example: a 2000-pixel-wide bitmap on a frame 500 wide starting at 0 gives scaleX 4, so a
        // part from x 100 to 200 cuts pixels 400 to 800.
        val scaleX = source.width / frame.width().toFloat()
        val scaleY = source.height / frame.height().toFloat()
        val cut = Rect(
            ((part.left - frame.left) * scaleX).roundToInt(), ((part.top - frame.top) * scaleY).roundToInt(),
            ((part.right - frame.left) * scaleX).roundToInt(), ((part.bottom - frame.top) * scaleY).roundToInt()
        )
        // intersect clips the cut to the bitmap and returns false when they don't overlap at all,
        // such as a part wholly left of the frame.
        if (!cut.intersect(0, 0, source.width, source.height)) return null
        // The cut is scaled to the part's own size, at least 1x1, so the result is measured in
        // frame units, not image pixels.
        return Bitmap.createScaledBitmap(
            Bitmap.createBitmap(source, cut.left, cut.top, cut.width(), cut.height()),
            part.width().roundToInt().coerceAtLeast(1), part.height().roundToInt().coerceAtLeast(1), true
        )
    }

    /**
     * Logs an error if the image is a drawable resource that Android scales to the screen density;
     * such images (frames) belong in drawable-nodpi to keep their full size.
     */
    fun logErrorIfScaledResource() {
        // Only resource images can be scaled by density; Uri, audio and video sources return at
        // once.
        if (resourceId == 0) return
        val value = TypedValue()
        // resolveRefs true follows references to the final value, whose density is DENSITY_NONE
        // only for resources that Android does not scale.
        IMGLY.appResource.getValue(resourceId, value, true)
        if (value.density != TypedValue.DENSITY_NONE) {
            Log.e("ImageSource", "Resource ${IMGLY.appResource.getResourceEntryName(resourceId)} is scaled to the screen density, place it in drawable-nodpi")
        }
    }

    /**
     * Weak, so a context set here, such as an Activity, can still be collected; once it is gone,
     * themedContext falls back.
     */
    private var contextReference: WeakReference<Context>? = null

    /** Sets the context whose theme styles the drawable resource. */
    fun setContext(context: Context?) {
        contextReference = context?.let { WeakReference(it) }
    }

    /**
     * Order of preference: the context set on this instance, then the wrapper shared by all
     * instances, then the application context.
     */
    private val themedContext: Context
        get() = contextReference?.get() ?: contextThemeWrapper ?: IMGLY.appContext

    fun hasResourceId() = resourceId != 0

    /** True unless the image is animated. */
    val isStaticImage: Boolean get() = hasResourceId() || imageFormat != ImageFileFormat.GIF

    /** The drawable resource, or the image as a drawable. */
    val drawable: Drawable?
        get() = if (hasResourceId()) {
            // Loaded with the theme so that theme attributes inside the drawable resolve.
            ResourcesCompat.getDrawable(themedContext.resources, resourceId, themedContext.theme)
        } else {
            // Non-resource images are wrapped with the app's resources; this decodes the whole
            // image, unrotated, through bitmap.
            bitmap?.let { BitmapDrawable(IMGLY.appResource, it) }
        }

    /** True for a drawable resource that looks different by its view's state. */
    val isStateful: Boolean get() = hasResourceId() && drawable?.isStateful == true

    @Suppress("UNUSED_PARAMETER")
    fun createStateListDrawable(size: ImageSize): Drawable? = drawable

    /**
     * Like [getBitmap]; a drawable resource that is not a plain bitmap (a shape, a vector, a state
     * list) is drawn at the size, in the given view state.
     */
    fun getBitmap(width: Int, height: Int, fitInside: Boolean, drawableState: IntArray?): Bitmap? {
        // Any non-resource source, and a resource that loads as a BitmapDrawable, goes through the
        // normal decode with sampling and EXIF rotation.
        val drawable = if (hasResourceId()) drawable else null
        if (drawable == null || drawable is BitmapDrawable) return getBitmap(width, height, fitInside)
        // The state selects the matching item of a state list; a null state leaves the drawable's
        // current state.
        if (drawableState != null) drawable.state = drawableState
        // Here fitInside is ignored: the drawable is stretched over exactly width x height, at
        // least 1x1.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /** True if the image comes from the content provider of that authority. */
    fun hasProvider(providerName: String) = uri?.authority == providerName

    /** The image's content changed: its format and size are read again. */
    fun invalidate() {
        info = null
    }

    /**
     * Equal when the origin matches; metadata and cached info are not compared, so a copy made by
     * create(source, metadata) equals its original.
     */
    override fun equals(other: Any?) = this === other ||
        (other is ImageSource && other.uri == uri && other.resourceId == resourceId && other.audioSource == audioSource && other.videoSource == videoSource)

    /**
     * Built from the same four fields that equals compares, so equal sources hash alike.
     */
    override fun hashCode() = ((uri?.hashCode() ?: 0) * 31 + resourceId) * 31 + (audioSource?.hashCode() ?: 0) + (videoSource?.hashCode() ?: 0)

    /**
     * Shows the first origin that is set, falling back to the resource id, which is 0 when nothing
     * is set.
     */
    override fun toString() = "ImageSource(${uri ?: audioSource ?: videoSource ?: resourceId})"

    override fun describeContents() = 0

    /**
     * Writes the four origin fields in the order CREATOR reads them. Metadata, the cached info and
     * the context are not written, so a restored source reads its file again.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeInt(resourceId)
        dest.writeParcelable(audioSource, flags)
        dest.writeParcelable(videoSource, flags)
    }

    companion object {
        @JvmStatic
        fun create(uri: Uri?): ImageSource = ImageSource(uri, 0, null)

        /** @return the same image with the metadata */
        @JvmStatic
        fun create(source: ImageSource, metadata: Map<String, String>): ImageSource =
            ImageSource(source.uri, source.resourceId, source.audioSource, source.videoSource).also { it.metadata = metadata }

        /**
         * @return the image of Base64 data, kept in a file of the app's cache
         */
        @JvmStatic
        fun createFromBase64String(base64: String?): ImageSource = create(UriHelper.createFromBase64String(base64 ?: ""))

        @JvmStatic
        fun create(@DrawableRes resourceId: Int): ImageSource = ImageSource(null, resourceId, null)

        /**
         * @return the cover image embedded in the audio source
         */
        @JvmStatic
        fun create(audioSource: AudioSource): ImageSource = ImageSource(null, 0, audioSource)

        /**
         * @return the first frame of the video
         */
        @JvmStatic
        fun create(videoSource: VideoSource): ImageSource = ImageSource(null, 0, null, videoSource)

        /**
         * Shared by all instances: themedContext uses it when no instance context is set, and
         * getResources reads resources from it.
         */
        private var contextThemeWrapper: ContextThemeWrapper? = null

        /** The resources that drawable resources are loaded from. */
        @JvmStatic
        fun getResources(): Resources = contextThemeWrapper?.resources ?: IMGLY.appResource

        /** Sets the themed context that drawable resources are loaded with. */
        @JvmStatic
        fun setContextThemeWrapper(wrapper: ContextThemeWrapper?) {
            contextThemeWrapper = wrapper
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSource> {
            // Reads the fields in writeToParcel's order through the private constructor, so
            // metadata starts as null.
            override fun createFromParcel(source: Parcel) = ImageSource(
                source.readParcelable(Uri::class.java.classLoader),
                source.readInt(),
                source.readParcelable(AudioSource::class.java.classLoader),
                source.readParcelable(VideoSource::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<ImageSource>(size)
        }
    }
}
