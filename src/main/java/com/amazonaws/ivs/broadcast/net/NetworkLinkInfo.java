package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Network link information for the native core, read through the context it is made with.
 */
public class NetworkLinkInfo {
	private final Context context;

	public NetworkLinkInfo(Context context) {
		this.context = context;
	}
}
