/*
 * Checks licence verification and feature gating under Robolectric. Test licence texts are built
 * as JSON and run either through LicenseVerifier's full verify (refusal) or through only its
 * private platform and bundle check via reflection, and the refusal messages are matched by
 * substring. Other tests check that a refused licence grants no feature, and that a settings reset
 * depends on IMGLYProduct.licensedFeatures. That static set is shared by all tests, so tearDown
 * empties it to keep one test's grant from reaching the next.
 */
package ly.img.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** A licence-shaped text whose signature is no signature of its content. */
    private static String unsignedText(String platform, String bundleId, String sdkVersion) throws Exception {
        // The text lists one bundle identifier and one feature. sdk_version is written only when a
        // value is given, so null leaves the field out entirely.
        JSONObject json = new JSONObject()
                .put("platform", platform)
                .put("bundle_identifiers", new JSONArray().put(bundleId))
                .put("features", new JSONArray().put("ADJUSTMENTS"))
                .put("signature", Base64.encodeToString(new byte[512], Base64.NO_WRAP));
        if (sdkVersion != null) json.put("sdk_version", sdkVersion);
        return json.toString();
    }

    private static String refusal(String text) throws Exception {
        // Fails the test unless the result is invalid, then hands back its error message for the
        // caller's substring check.
        LicenseVerifier.LicenseResult result = new LicenseVerifier().verify(License.parse(text));
        assertFalse(result.isValid());
        return result.getErrorMessage();
    }

    private static String platformAndBundleRefusal(String text) throws Exception {
        // verifyPlatformAndBundle is private, so it is reached by reflection. Because
        // Method.invoke wraps whatever the method throws in InvocationTargetException, the
        // LicenseInvalidException is unwrapped from the cause. This lets the test see the message
        // of this one check alone.
        Method check = LicenseVerifier.class.getDeclaredMethod("verifyPlatformAndBundle", License.class);
        check.setAccessible(true);
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> check.invoke(new LicenseVerifier(), License.parse(text)));
        assertTrue(e.getCause() instanceof LicenseInvalidException);
        return e.getCause().getMessage();
    }

    private String packageName;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // The application's package name serves as the bundle identifier that a matching licence
        // must list.
        packageName = RuntimeEnvironment.getApplication().getPackageName();
    }

    @After
    public void tearDown() {
        IMGLYProduct.licensedFeatures.clear();
    }

    @Test
    public void theVerifierRefusesABadSignatureAndTheLoaderGrantsNothing() throws Exception {
        String text = unsignedText("android", packageName, null);
        assertTrue(refusal(text).contains("signature of your license is not valid"));
        // Loading the refused text through initSDK reports false.
        assertFalse(IMGLY.initSDK(RuntimeEnvironment.getApplication(), text));
        // No feature of the Feature enum may be granted to either PESDK or VESDK after the
        // refusal.
        for (Feature feature : Feature.values()) {
            assertFalse(PESDK.hasFeature(feature));
            assertFalse(IMGLYProduct.VESDK.hasFeature(feature));
        }
    }

    @Test
    public void theVerifierRefusesALicenceForANewerVersion() throws Exception {
        // Version "1.0.1" is refused as a newer version. The same text with "1.0" gets past that
        // check and is refused only for its signature, so the version test runs before the
        // signature check for these texts.
        assertTrue(refusal(unsignedText("android", packageName, "1.0.1")).contains("newer version"));
        assertTrue(refusal(unsignedText("android", packageName, "1.0")).contains("signature"));
    }

    @Test
    public void theVerifierRefusesAnotherPlatformAndAnotherBundleId() throws Exception {
        assertTrue(platformAndBundleRefusal(unsignedText("ios", packageName, null)).contains("another platform"));
        // A bundle id other than the application's package name is refused even though the
        // platform matches.
        assertTrue(platformAndBundleRefusal(unsignedText("android", "com.example.other", null)).contains("bundle identifiers"));
    }

    @Test
    public void aGatedResetKeepsTheValuesWithoutTheFeature() {
        StateHandler handler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList(false));
        // licensedFeatures is empty at this point, so the handler lacks ADJUSTMENTS.
        assertFalse(handler.hasFeature(Feature.ADJUSTMENTS));
        ColorAdjustmentSettings adjustments = handler.getSettingsModel(ColorAdjustmentSettings.class);
        adjustments.setContrast(0.4f);
        // Without the ADJUSTMENTS feature the reset does nothing, so the contrast set just before
        // survives as 0.4.
        adjustments.reset();
        assertEquals(0.4f, adjustments.getContrast(), 0f);

        // Once the feature is granted, the same reset restores the contrast to 0.
        IMGLYProduct.licensedFeatures.add(Feature.ADJUSTMENTS);
        adjustments.reset();
        assertEquals(0f, adjustments.getContrast(), 0f);
        // Being in licensedFeatures is not enough for the UNKNOWN product, which still reports no
        // ADJUSTMENTS.
        assertFalse(IMGLYProduct.UNKNOWN.hasFeature(Feature.ADJUSTMENTS));
    }
}
