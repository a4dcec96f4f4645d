/*
 * Filters log output under the single tag AmazonIVS. Each method writes only when the tag was
 * loggable at VERBOSE when the class loaded, or when the configured level is at or below the
 * message's priority. The numbers compared are the android.util.Log priorities, from 2 for verbose
 * to 6 for error, so the default of 6 lets only errors through until setLogLevel lowers it.
 */
package com.amazonaws.ivs.broadcast;

class Logging {
    static final String TAG = "AmazonIVS";

    /**
     * Read once at class load, so later changes to the tag's log property are not seen by this
     * field.
     */
    private static final boolean VERBOSE = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
    /**
     * Minimum priority that gets written; for example, setLogLevel(4) lets i, w and e through but
     * drops d and v.
     */
    private static int logLevel = 6;

    static void d(String msg) {
        if (VERBOSE || logLevel <= 3)
            android.util.Log.d(TAG, msg);
    }

    static void e(String msg) {
        if (VERBOSE || logLevel <= 6)
            android.util.Log.e(TAG, msg);
    }

    static void i(String msg) {
        if (VERBOSE || logLevel <= 4)
            android.util.Log.i(TAG, msg);
    }

    static void v(String msg) {
        if (VERBOSE || logLevel <= 2)
            android.util.Log.v(TAG, msg);
    }

    static void w(String msg) {
        if (VERBOSE || logLevel <= 5)
            android.util.Log.w(TAG, msg);
    }

    static void d(String msg, Throwable tr) {
        if (VERBOSE || logLevel <= 3)
            android.util.Log.d(TAG, msg, tr);
    }

    static void e(String msg, Throwable tr) {
        if (VERBOSE || logLevel <= 6)
            android.util.Log.e(TAG, msg, tr);
    }

    static void i(String msg, Throwable tr) {
        if (VERBOSE || logLevel <= 4)
            android.util.Log.i(TAG, msg, tr);
    }

    static void v(String msg, Throwable tr) {
        if (VERBOSE || logLevel <= 2)
            android.util.Log.v(TAG, msg, tr);
    }

    static void w(Throwable tr) {
        if (VERBOSE || logLevel <= 5)
            android.util.Log.w(TAG, tr);
    }

    static void w(String msg, Throwable tr) {
        if (VERBOSE || logLevel <= 5)
            android.util.Log.w(TAG, msg, tr);
    }

    private Logging() {
        // This class should not be instantiated
    }

    static boolean isVerbose() {
        return VERBOSE;
    }

    /**
     * Any int is stored without a range check: above 6 silences every call unless VERBOSE is set,
     * and 2 or lower lets every call through.
     */
    static void setLogLevel(int level) {
        logLevel = level;
    }
}
