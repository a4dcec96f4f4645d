package ly.img.android

import android.content.Context
import android.content.res.Resources
import android.util.Log

/**
 * The SDK's application context and its licence.
 */
object IMGLY {
    private var context: Context? = null

    @JvmStatic
    val appContext: Context
        get() = context ?: throw IllegalStateException("IMGLY.initSDK(context) has not been called")

    @JvmStatic
    val appResource: Resources
        get() = appContext.resources

    /**
     * Sets the application context and loads the licence: its features are granted only if
     * [LicenseVerifier] accepts it.
     *
     * @param license the licence file's text, or null for none
     * @return true if a licence was accepted
     */
    @JvmStatic
    @JvmOverloads
    fun initSDK(context: Context, license: String? = null): Boolean {
        // The application context is kept so that no activity is held past its life. The passed
        // context is used only if that is null.
        this.context = context.applicationContext ?: context
        if (license == null) return false
        val parsed = try {
            License.parse(license)
        } catch (e: LicenseInvalidException) {
            Log.e("IMGLY", e.message ?: "invalid licence")
            return false
        }
        val result = LicenseVerifier().verify(parsed)
        if (!result.isValid) {
            Log.e("IMGLY", result.errorMessage ?: "invalid licence")
            return false
        }
        // Features are only added, never removed, so a later call with another licence widens the
        // set.
        IMGLYProduct.licensedFeatures.addAll(parsed.features)
        return true
    }
}
