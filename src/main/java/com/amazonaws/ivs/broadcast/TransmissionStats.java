/*
 * Immutable snapshot of transmission statistics: bitrates and round-trip time are kept as given,
 * while the quality and network-health scores are mapped to five-level enums at construction.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

public class TransmissionStats {

    public enum BroadcastQuality {
        NEAR_MAXIMUM,
        HIGH,
        MEDIUM,
        LOW,
        NEAR_MINIMUM;

        /**
         * Each threshold excludes its lower bound: 0.75 maps to HIGH and 0.76 to NEAR_MAXIMUM.
         * 0.0, any negative value and NaN (every comparison is false) map to NEAR_MINIMUM.
         */
        private static BroadcastQuality of(double d) {
            if (d > 0.75) {
                return NEAR_MAXIMUM;
            } else if (d > 0.5) {
                return HIGH;
            } else if (d > 0.25) {
                return MEDIUM;
            } else if (d > 0.0) {
                return LOW;
            } else {
                return NEAR_MINIMUM;
            }
        }
    }

    public enum NetworkHealth {
        EXCELLENT,
        HIGH,
        MEDIUM,
        LOW,
        BAD;

        /**
         * Uses the same thresholds as BroadcastQuality; for example, 0.3 gives MEDIUM and 0.25
         * gives LOW.
         */
        private static NetworkHealth of(double d) {
            if (d > 0.75) {
                return EXCELLENT;
            } else if (d > 0.5) {
                return HIGH;
            } else if (d > 0.25) {
                return MEDIUM;
            } else if (d > 0.0) {
                return LOW;
            } else {
                return BAD;
            }
        }
    }

    public final double measuredBitrate;
    public final double recommendedBitrate;
    public final double roundTripTime;
    public final BroadcastQuality broadcastQuality;
    public final NetworkHealth networkHealth;

    /**
     * Package-private; quality and health arrive as raw scores, and only their mapped levels are
     * stored.
     */
    TransmissionStats(final double measuredBitrate,
                      final double recommendedBitrate,
                      final double roundTripTime,
                      final double broadcastQuality,
                      final double networkHealth) {
        this.measuredBitrate = measuredBitrate;
        this.recommendedBitrate = recommendedBitrate;
        this.roundTripTime = roundTripTime;
        this.broadcastQuality = BroadcastQuality.of(broadcastQuality);
        this.networkHealth = NetworkHealth.of(networkHealth);
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString() {
        // Each %f prints six decimals in the default locale, so the separator may not be a dot,
        // e.g. measuredBitrate=1500000.000000.
        return String.format("Transmission statistics: " +
                "measuredBitrate=%f" +
                ";recommendedBitrate=%f" +
                ";roundTripTime=%f" +
                ";broadcastQuality=%s" +
                ";networkHealth=%s",
                measuredBitrate,
                recommendedBitrate,
                roundTripTime,
                broadcastQuality.toString(),
                networkHealth.toString());
    }
}
