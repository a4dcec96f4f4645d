package com.amazonaws.ivs.broadcast.net;

/**
 * Reads a response body into a callback.
 */
interface StreamConsumer {
	void consume(ReadCallback callback);
}
