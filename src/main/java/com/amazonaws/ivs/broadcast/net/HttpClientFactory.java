/*
 * Chooses and builds the HTTP client for network requests: create takes the first implementation,
 * in enum order, that getHttpImplementation finds supported, then returns a shared Cronet instance
 * or a new OkHttp or HttpURLConnection client.
 */
package com.amazonaws.ivs.broadcast.net;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class HttpClientFactory {
	private static final boolean CRONET_ENABLED = false;
	private static final String TAG = "AmazonIVSNet";

	public enum Implementation {
		CRONET,
		OKHTTP,
		HTTP_URL_CONNECTION,
	}

	/**
	 * Filled on the first lookup only; just OKHTTP and HTTP_URL_CONNECTION are ever marked true,
	 * so OkHttp wins whenever its class is present.
	 */
	private static final Map<Implementation, Boolean> supported =
			Collections.synchronizedMap(new EnumMap<Implementation, Boolean>(Implementation.class));

	public static HttpClient create(Context context) {
		Implementation impl = getHttpImplementation(context);
		Log.i(TAG, "create http client " + impl.toString().toLowerCase());
		switch (impl) {
			case CRONET: {
				return CronetHttpClient.getInstance(context);
			}
			case OKHTTP: {
				return new OkHttpClient();
			}
			default: {
				return new HttpUrlConnectionClient();
			}
		}
	}

	private static Implementation getHttpImplementation(Context context) {
		if (supported.isEmpty()) {
			// HttpURLConnection is always supported
			supported.put(Implementation.HTTP_URL_CONNECTION, true);

			// check okhttp support by class presence
			try {
				// Passing false loads the class without running its static initializers, so only
				// its presence is tested.
				Class.forName("okhttp3.OkHttpClient", false, HttpClientFactory.class.getClassLoader());
				supported.put(Implementation.OKHTTP, true);
			} catch (ClassNotFoundException ignored) {}
		}

		for (Implementation i : Implementation.values()) {
			// The containsKey check keeps Boolean unboxing from failing on absent entries.
			if (supported.containsKey(i) && supported.get(i)) {
				return i;
			}
		}

		return Implementation.HTTP_URL_CONNECTION;
	}

	private HttpClientFactory() {}
}
