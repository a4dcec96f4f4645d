package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Stand-in for the Cronet-based client. Cronet (Chromium's network stack) is native code that does not
 * run on this host, and HttpClientFactory never chooses it (CRONET_ENABLED is false); should it be asked
 * for, requests go through the HttpURLConnection client.
 */
class CronetHttpClient {
	static HttpClient getInstance(Context context) {
		return new HttpUrlConnectionClient();
	}
}
