/*
 * Receives written data as a buffer with its size, or an error.
 */
package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;

public interface WriteCallback {
	void onBuffer(ByteBuffer buffer, int size);

	void onError(Exception e);
}
