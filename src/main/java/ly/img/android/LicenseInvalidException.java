/*
 * Checked exception for licence text that cannot be read; its message gives the reason.
 */
package ly.img.android;

public class LicenseInvalidException extends Exception {
    public LicenseInvalidException(String message) {
        super(message);
    }
}
