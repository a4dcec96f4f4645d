/*
 * Checks a License in two stages and turns the outcome into a LicenseResult instead of letting
 * exceptions escape. verify first runs the SDK-version and RSA signature check, then the platform
 * and bundle-identifier check. The first LicenseInvalidException raised supplies the result's
 * error message, while a SignatureException maps to a fixed message. For each signed license,
 * createPublicKey rebuilds the RSA public key from an embedded X.509-encoded Base64 string.
 */
package ly.img.android;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

public final class LicenseVerifier {
	private PublicKey createPublicKey() {
		try {
			byte[] decodedKey = Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApyrjkkhdA7Si3lEBqQLD\n8akWnd7jMCy7PQ5oKky4VDjHMFDR9cISLloI+X1bh/MJp71mdMWpYUfGl3A/Y3Og\n03iKJMlrtcchDaSBI7oB7Dmr9sFfRdCKL4CbVPFQuGy4qj37dpESg61TCr7Poj50\nFf7b2idrnqB6uq5K4OrPYJyxa2QgI6VmSBJmp34xOC6YvTNK4iu2OsWsMtW2GkaR\n0qD9Ge74ya4O354peaZGdaVvh01wJ7lT0eL0a6I8G5JzsfGRIZuavmzWb+fArGTW\n0rONuD8jnXRwfsgmWAKIQgQgAeiIF9Y09H/zSSf5eb/NMKctOXcQ6qTUTBqW111x\nBrhl5Ztmxs0SMNgMqxVP+9+tzsdomx4HucvF6GEwhtbmAB8hboWs/OjmmpvHnTUs\nLkMcu37eCXidh0A+zEVIotmuO/LQS2rUz/1FbvWj5BFdn2Bp2QU2gCmoV+rak/sx\nDFmc1jZTLsyD1foBAZ6uI7KIvaZ1NRx2cYYzzpUxH1fvk2bb4mnrZWcU0fALRJYP\n1OLkVMMmsb0SOkNHUkwUzWMzhGpnkX8E4qvSMnqQCuluqQ3e5+f+xp4gf58EhvV0\n2nqyQ+aSzxZsWDGlkUZG9GxRBAYPDkqQ7JGU/vWdjXu+FzsK3GbgjZTgKWSKvU3g\nOIpYWB/GJLdzcHYyuOGxGF8CAwEAAQ==", 0);

			X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedKey);
			KeyFactory factory = KeyFactory.getInstance("RSA");

			return factory.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The platform must equal "android" ignoring case, so "Android" also passes; the bundle rule
	 * itself is decided by License.matchesBundleIdentifier against the running app's identifier.
	 */
	private void verifyPlatformAndBundle(License license) throws LicenseInvalidException {
		if (!license.getPlatform().equalsIgnoreCase("android")) {
			throw new LicenseInvalidException("The license that you specified is for another platform. Please download your license for the Android platform from your customer dashboard at https://www.vendor.example/login.");
		}

		if (!license.matchesBundleIdentifier(AppInfo.getBundleIdentifier())) {
			throw new LicenseInvalidException("The bundle identifiers that you specified in your license file do not match the app's bundle identifier. Please update and redownload your license from your customer dashboard at https://www.vendor.example/login.");
		}
	}

	private void verifyLicenseSignature(License license) throws SignatureException, LicenseInvalidException {
		try {
			// Without an sdkVersion the license applies to any SDK version; otherwise both strings
			// are parsed as License.Version, and the license is rejected when the app's version
			// orders below the required one.
			if (license.sdkVersion != null) {
				if (License.Version.parse(AppInfo.getVersion()).compareTo(License.Version.parse(license.sdkVersion)) < 0) {
					throw new LicenseInvalidException("This license is designed for a newer version of the SDK");
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Unsigned licenses skip the cryptographic check and pass on to the platform and bundle
		// checks.
		if (!license.isUnsigned()) {
			PublicKey key = createPublicKey();
			byte[] sign = Base64.decode(license.getSignature(), 0);
			// The bytes verified come from the platform default charset, so they must match the
			// bytes that were originally signed.
			byte[] data = license.getSignedContent().getBytes();

			// Starting at false means a missing algorithm or an unusable key leads to the
			// invalid-signature error below.
			Boolean result = false;
			try {
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initVerify(key);
				signature.update(data);

				result = signature.verify(sign);

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			}

			if (!result) {
				throw new LicenseInvalidException("The signature of your license is not valid. Please try to redownload your license from your customer dashboard at https://www.vendor.example/login.");
			}
		}
	}

	/**
	 * Signature and version are checked before platform and bundle, so a license failing both
	 * reports the signature or version message.
	 */
	public LicenseResult verify(License license) {
		try {
			verifyLicenseSignature(license);
			verifyPlatformAndBundle(license);
			return new LicenseResult(true, null, license.getLicenseData());
		} catch (LicenseInvalidException e) {
			return new LicenseResult(false, e.getMessage(), null);
		} catch (SignatureException e) {
			return new LicenseResult(false, "Signature of given license was invalid.", null);
		}
	}

	/**
	 * On success errorMessage is null; on failure valid is false and errorMessage holds the
	 * reason.
	 */
	public class LicenseResult {
		Boolean valid;
		String errorMessage;

		LicenseResult(Boolean valid, String errorMessage, String data) {
			this.valid = valid;
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public boolean isValid() {
			return valid;
		}
	}
}
