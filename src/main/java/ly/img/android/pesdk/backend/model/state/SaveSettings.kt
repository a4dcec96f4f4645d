package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Environment
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class SaveSettings(parcel: Parcel? = null) : ImglySettings(parcel) {


    var outputFolder by ValueImp<String?>(null, String::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)

    /**
     * outputName pattern is based on https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html
     *
     * The [SaveSettings.convertFileName] function will be used to replace date with form <yyyy-MM-dd HH:mm:ss>.
     *
     * Example:
     *
     * `
     * saveSettings.setOutputToGallery("My Pictures Folder" ,"sample <yyyy-MM-dd HH_mm_ss>")
     * → this will lead to a filename e.g. sample 2017-10-12 10_21_46.jpeg`
     */
    var outputName by ValueImp<String?>(null, String::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)

    /**
     * Only the setOutputTo* methods may change this, which keeps it in step with outputTypeValue;
     * assigning it raises Event.OUTPUT_URI.
     */
    var outputUri by ValueImp<Uri?>(null, Uri::class.java, RevertStrategy.NONE, true, arrayOf(Event.OUTPUT_URI), null, null, null, null, null)
        private set

    var outputMode by ValueImp<OutputMode>(OutputMode.EXPORT_ALWAYS, OutputMode::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)

    var exportFormat by ValueImp<ExportFormat>(ExportFormat.AUTO, ExportFormat::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)
        protected set

    private var outputTypeValue by ValueImp<OutputType>(OutputType.TEMP, OutputType::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)


    /**
     * The SaveSettings to gallery
     *
     * @param folder The folder in the DCIM directory.
     * @param name The filename without format extension
     */
    @JvmOverloads
    fun setOutputToGallery(folder: String = Environment.DIRECTORY_DCIM, name: String? = null) {

        // An explicit name always wins; otherwise the default prefix depends on whether the
        // product is VESDK.
        val fileName: String = name ?: if (product == IMGLYProduct.VESDK) {
            "vid_<yyyy_MM_dd_HH_mm_ss>"
        } else {
            "img_<yyyy_MM_dd_HH_mm_ss>"
        }

        this.outputFolder = folder
        this.outputName = fileName
        this.outputTypeValue = OutputType.GALLERY_URI
        // Clearing the uri keeps a previously set user uri from lingering once output goes to the
        // gallery.
        this.outputUri = null
    }

    /**
     * The SaveSettings to a temp directory
     */
    fun setOutputToTemp() {
        this.outputTypeValue = OutputType.TEMP
        // Switching to temp output also drops any user uri so outputType and outputUri stay
        // consistent.
        this.outputUri = null
    }

    /**
     * The SaveSettings to the Uri
     *
     * @param outputUri uri to write the result to
     */
    fun setOutputToUri(outputUri: Uri) {
        this.outputTypeValue = OutputType.USER_URI
        this.outputUri = outputUri
    }

    @ImglyEvents
    object Event {
        /**
         * Event names are prefixed with this constant, giving values such as
         * "AbstractSaveSettings.OUTPUT_URI".
         */
        private const val CLASS = "AbstractSaveSettings"

        const val JPEG_QUALITY = CLASS + ".JPEG_QUALITY"

        /**
         * value is from type [android.net.Uri] or `null`
         */
        const val OUTPUT_URI = CLASS + ".OUTPUT_URI"
    }

    /**
     * Both members are static and mutable, so replacing either affects every instance.
     */
    companion object {
        /**
         * outputName pattern is based on https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html
         *
         * Example: `<yyyy-MM-dd HH:mm:ss>`
         *
         */
        @JvmStatic
        var convertFileName: (String) -> String = { inputString: String ->
            "[<]([^<]*)[>]".toRegex().replace(inputString) { matchResult ->
                if (matchResult.groupValues.size > 1) {
                    // Each <...> group is replaced by the current time formatted with its inner
                    // text as a SimpleDateFormat pattern, e.g. "img_<yyyy_MM_dd>" becomes
                    // "img_2017_10_12"; text outside brackets is kept as is.
                    SimpleDateFormat(matchResult.groupValues[1], locale)
                            .format(Date())
                } else
                    ""
            }
        }

        /**
         * The locale used by [SimpleDateFormat] by the default [convertFileName]
         */
        @JvmStatic
        var locale: Locale = Locale.US
    }

    /**
     * Read-only view of the output type; it changes only through the setOutputTo* methods.
     */
    val outputType: OutputType
        get() = outputTypeValue


    /**
     * Always reports false, so these settings never count as changed from their defaults.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
