/*
 * Forwards each ReadCallback call to a native method, passing the ptr handle given at
 * construction; the timeout and the buffer result come back from native code.
 */
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

class NativeReadCallback implements ReadCallback {
	private final long ptr;

	public NativeReadCallback(long ptr) {
		this.ptr = ptr;
	}

	@Override
	public int getTimeout() {
		return getTimeout(ptr);
	}

	@Override
	public boolean onBuffer(ByteBuffer buffer, int bytesRead, boolean endOfStream) {
		return onBuffer(ptr, buffer, bytesRead, endOfStream);
	}

	@Override
	public void onError(Exception e) {
		onError(ptr, e);
	}

	private native int getTimeout(long ptr);
	private native boolean onBuffer(long ptr, ByteBuffer buffer, int bytesRead, boolean endOfStream);
	private native void onError(long ptr, Exception e);
}
