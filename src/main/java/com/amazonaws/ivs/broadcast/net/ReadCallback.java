package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

/**
 * Receives a response body buffer by buffer; the last call has endOfStream set.
 */
public interface ReadCallback {
	/**
	 * Read timeout in milliseconds.
	 */
	int getTimeout();

	boolean onBuffer(ByteBuffer buffer, int bytesRead, boolean endOfStream);

	void onError(Exception e);
}
