package com.amazonaws.ivs.broadcast.net;

/**
 * An asynchronous HTTP client that the native core sends its requests through.
 */
public interface HttpClient {
	/**
	 * Returns at once, and the outcome arrives through the callback.
	 */
	void execute(Request request, ResponseCallback callback);

	void release();
}
