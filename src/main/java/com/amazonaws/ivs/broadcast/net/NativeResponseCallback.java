/*
 * Relays a request's response or error to native code, tagging each call with the ptr handle
 * supplied at construction.
 */
package com.amazonaws.ivs.broadcast.net;

class NativeResponseCallback implements ResponseCallback {
	private final long ptr;

	public NativeResponseCallback(long ptr) {
		this.ptr = ptr;
	}

	@Override
	public void onError(Exception e) {
		onError(ptr, e);
	}

	@Override
	public void onResponse(Response response) {
		onResponse(ptr, response);
	}

	private native void onError(long ptr, Exception e);
	private native void onResponse(long ptr, Response response);
}
