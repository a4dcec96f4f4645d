/*
 * Reads the licence JSON once, in the constructor. Known members go into fields, and feature names
 * this SDK lacks are dropped. Every member but the signature is copied into a TreeMap and written
 * back as JSON, which is the string that getSignedContent and getLicenseData both return. Version
 * compares dotted version strings part by part.
 */
package ly.img.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A licence file: a JSON object with "platform", "bundle_identifiers", an optional
 * "sdk_version", "features" and a Base64 "signature". The signature is a SHA256withRSA
 * signature of every other member, written as JSON with sorted keys (see {@link #getSignedContent()}).
 */
public final class License {
    public final String sdkVersion;
    private final String platform;
    private final List<String> bundleIdentifiers;
    private final Set<Feature> features;
    private final String signature;
    private final String signedContent;

    private License(JSONObject json) throws JSONException {
        // A missing platform reads as the empty string.
        platform = json.optString("platform", "");
        sdkVersion = json.has("sdk_version") ? json.getString("sdk_version") : null;
        bundleIdentifiers = new ArrayList<>();
        // A missing or non-array member gives null, so the list stays empty and no bundle
        // identifier matches.
        JSONArray ids = json.optJSONArray("bundle_identifiers");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            bundleIdentifiers.add(ids.getString(i));
        }
        // EnumSet keeps each feature once, so repeated names count only once.
        features = EnumSet.noneOf(Feature.class);
        JSONArray names = json.optJSONArray("features");
        for (int i = 0; names != null && i < names.length(); i++) {
            try {
                // valueOf needs the exact constant name: "TEXT" is kept, "text" is skipped.
                features.add(Feature.valueOf(names.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // a feature this SDK does not know
            }
        }
        signature = json.optString("signature", "");

        Map<String, Object> content = new TreeMap<>();
        // Unknown members are copied too, so everything except the signature ends up in the signed
        // content.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("signature")) {
                content.put(key, json.get(key));
            }
        }
        signedContent = new JSONObject(content).toString();
    }

    public static License parse(String text) throws LicenseInvalidException {
        try {
            // Text that is not a JSON object, or any other JSONException in the constructor,
            // surfaces as LicenseInvalidException.
            return new License(new JSONObject(text));
        } catch (JSONException e) {
            throw new LicenseInvalidException("The license could not be read: " + e.getMessage());
        }
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Exact, case-sensitive match against the listed identifiers.
     */
    public boolean matchesBundleIdentifier(String bundleIdentifier) {
        return bundleIdentifiers.contains(bundleIdentifier);
    }

    /**
     * This licence format has no unsigned form.
     */
    public boolean isUnsigned() {
        return false;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignedContent() {
        return signedContent;
    }

    public String getLicenseData() {
        return signedContent;
    }

    public Set<Feature> getFeatures() {
        return Collections.unmodifiableSet(features);
    }

    /**
     * A dotted version number such as "1.2.3"; missing parts count as 0.
     */
    public static final class Version implements Comparable<Version> {
        private final int[] parts;

        private Version(int[] parts) {
            this.parts = parts;
        }

        public static Version parse(String text) throws ParseException {
            // String.split drops trailing empty parts, so "1.2." reads as 1.2, while "" or ".1"
            // fails on an empty part.
            String[] split = text.trim().split("\\.");
            int[] parts = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                try {
                    parts[i] = Integer.parseInt(split[i]);
                } catch (NumberFormatException e) {
                    // The error offset is the index of the bad part, not a character position.
                    throw new ParseException("Not a version: " + text, i);
                }
            }
            return new Version(parts);
        }

        @Override
        public int compareTo(Version other) {
            // Compares numerically up to the longer length, padding with 0: "1.2" equals "1.2.0",
            // and "1.10" comes after "1.9" since 10 > 9.
            for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
                int a = i < parts.length ? parts[i] : 0;
                int b = i < other.parts.length ? other.parts[i] : 0;
                if (a != b) {
                    // Returns -1 or 1 rather than a - b, which could overflow for large parts.
                    return a < b ? -1 : 1;
                }
            }
            return 0;
        }
    }
}
