/*
 * Collects platform helpers used by the broadcast code. It loads the native broadcastcore library,
 * and it returns the text of a fixed set of raw resources looked up by name. It also builds an
 * HTTP client and a network link info object from a Context. Failures in loading or reading are
 * logged, not thrown: a failed library load is logged and execution continues, and a failed
 * resource read returns null.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.NetworkLinkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class Platform {
    public final static String LIBRARY_NAME = "broadcastcore";

    /**
     * An UnsatisfiedLinkError is logged and swallowed, so the caller continues and the library's
     * native methods stay unlinked.
     */
    static void loadBroadcastLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            Logging.d("Found library " + LIBRARY_NAME);
        } catch (UnsatisfiedLinkError ex) {
            Logging.e("Failed to load " + LIBRARY_NAME, ex);
        }
    }

    static String readResource(Context ctx, String name) {
        try {
            int resId;
            // Only the listed names resolve. Any other name, including a different case, logs an
            // error and returns null. A null name throws inside the switch, and that exception is
            // caught below, which also returns null.
            switch (name) {
                case "es2_base":
                    resId = R.raw.es2_base;
                    break;
                case "es2_bgra_bgra":
                    resId = R.raw.es2_bgra_bgra;
                    break;
                case "es2_bgra_nv12":
                    resId = R.raw.es2_bgra_nv12;
                    break;
                case "es2_nv12_nv12":
                    resId = R.raw.es2_nv12_nv12;
                    break;
                case "es2_nv12_bgra":
                    resId = R.raw.es2_nv12_bgra;
                    break;
                case "es2_rgba_bgra":
                    resId = R.raw.es2_rgba_bgra;
                    break;
                case "es2_y420p_bgra":
                    resId = R.raw.es2_y420p_bgra;
                    break;
                case "es2_imc4_bgra":
                    resId = R.raw.es2_imc4_bgra;
                    break;
                case "es2_y420p_nv12":
                    resId = R.raw.es2_y420p_nv12;
                    break;
                case "es3_base":
                    resId = R.raw.es3_base;
                    break;
                case "es3_bgra_bgra":
                    resId = R.raw.es3_bgra_bgra;
                    break;
                case "es3_bgra_nv12":
                    resId = R.raw.es3_bgra_nv12;
                    break;
                case "es3_nv12_nv12":
                    resId = R.raw.es3_nv12_nv12;
                    break;
                case "es3_nv12_bgra":
                    resId = R.raw.es3_nv12_bgra;
                    break;
                case "es3_rgba_bgra":
                    resId = R.raw.es3_rgba_bgra;
                    break;
                case "es3_y420p_bgra":
                    resId = R.raw.es3_y420p_bgra;
                    break;
                case "es3_imc4_bgra":
                    resId = R.raw.es3_imc4_bgra;
                    break;
                case "es3_y420p_nv12":
                    resId = R.raw.es3_y420p_nv12;
                    break;
                default:
                    Logging.e("Read resource error, no resource lookup, name=" + name);
                    return null;
            }

            // Closing the reader in the try-with-resources below also closes this stream.
            InputStream stream = ctx.getResources().openRawResource(resId);
            // available() is only an estimate. A resource that reports 0 bytes yields null rather
            // than an empty string.
            if (stream.available() <= 0) {
                return null;
            }

            StringBuilder s = new StringBuilder();
            // The platform default charset is used for decoding; on Android it is UTF-8.
            Charset charset = Charset.defaultCharset();
            try (InputStreamReader isr = new InputStreamReader(stream, charset);
                 BufferedReader br = new BufferedReader(isr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line endings and a single \n is added back to each line. As
                    // a result, CRLF input comes out with LF only, and text without a final
                    // newline gains one.
                    s.append(line).append("\n");
                }
            }
            return s.toString();
        } catch (Exception ex) {
            Logging.e("Read resource exception, name=" + name + " : " + ex);
            return null;
        }
    }

    /**
     * Thin factories that pass the context straight through to the net package types.
     */
    static HttpClient createHttpClient(Context ctx) {
        return HttpClientFactory.create(ctx);
    }

    static NetworkLinkInfo createNetworkLinkInfo(Context ctx) {
        return new NetworkLinkInfo(ctx);
    }
}
