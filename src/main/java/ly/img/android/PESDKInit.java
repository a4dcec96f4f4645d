package ly.img.android;

public final class PESDKInit {
    /**
     * The SDK version, written into settings files and checked against a licence's version.
     */
    public static final String VERSION_NAME = "1.0.0";

    private PESDKInit() {
    }
}
