/*
 * Callback that receives a response through onResponse, or an exception through onError.
 */
package com.amazonaws.ivs.broadcast.net;

public interface ResponseCallback {
	void onResponse(Response response);

	void onError(Exception e);
}
