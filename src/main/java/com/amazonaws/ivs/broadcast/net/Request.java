package com.amazonaws.ivs.broadcast.net;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * One HTTP request from the native core. Cancelling is done under lock(), which the clients also hold
 * while they hand results on, so no callback runs once a cancel has been seen.
 */
public class Request {
	interface Cancellable {
		void cancel();
	}

	/**
	 * Shared with the clients, which hold it while they deliver results, so cancel() and a
	 * callback never overlap.
	 */
	private final Object lock = new Object();
	private final String url;
	private final Method method;
	private final Map<String, String> headers;
	private final ByteBuffer content;
	private Cancellable cancellable;
	private boolean cancelled;

	/**
	 * content may be null for a request without a body.
	 */
	public Request(String url, Method method, Map<String, String> headers, ByteBuffer content) {
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.content = content;
	}

	/**
	 * Stops the request: the call in flight is cancelled and no callback follows.
	 */
	public void cancel() {
		synchronized (lock) {
			cancelled = true;
			// Null until a client has opened its connection. A cancel before that only sets the
			// flag, which the client checks after registering.
			if (cancellable != null) {
				cancellable.cancel();
			}
		}
	}

	Object lock() {
		return lock;
	}

	boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	void setCancellable(Cancellable cancellable) {
		synchronized (lock) {
			this.cancellable = cancellable;
		}
	}

	ByteBuffer getContent() {
		return content;
	}

	Method getMethod() {
		return method;
	}

	String getUrl() {
		return url;
	}

	Map<String, String> getHeaders() {
		return headers;
	}
}
