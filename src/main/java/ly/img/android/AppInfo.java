package ly.img.android;

/**
 * What the licence is checked against: the app's package and the SDK version.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getBundleIdentifier() {
        // Throws IllegalStateException until IMGLY.initSDK has set the context.
        return IMGLY.getAppContext().getPackageName();
    }

    public static String getVersion() {
        return PESDKInit.VERSION_NAME;
    }
}
