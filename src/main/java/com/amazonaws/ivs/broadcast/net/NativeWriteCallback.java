/*
 * Passes written buffers to native code along with the stored ptr handle; errors are only printed,
 * not forwarded.
 */
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

class NativeWriteCallback implements WriteCallback {
	private final long ptr;

	public NativeWriteCallback(long ptr) {
		this.ptr = ptr;
	}

	@Override
	public void onBuffer(ByteBuffer buffer, int size) {
		onBuffer(ptr, buffer, size);
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}

	private native void onBuffer(long ptr, ByteBuffer buffer, int size);
}
