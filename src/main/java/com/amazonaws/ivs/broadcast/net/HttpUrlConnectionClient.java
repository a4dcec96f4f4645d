/*
 * Runs each Request on a cached thread pool. execute copies the body on the caller's thread; a
 * pool thread then connects, writes the body, follows redirects by recursing with the new URL, and
 * passes a Response or error to the callback under the request's lock. The body is read later
 * through an InputStreamConsumer on the same pool.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client based on HttpURLConnection. Requests run on the client's own threads, and redirects are
 * followed here the same way as in the OkHttp client.
 */
class HttpUrlConnectionClient implements HttpClient {
	private static final int TIMEOUT_MS = 10000;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public void execute(Request request, ResponseCallback callback) {
		byte[] body = null;
		if (request.getContent() != null) {
			ByteBuffer byteBuffer = request.getContent();
			// Reading advances the ByteBuffer's position, so the content is consumed here: a
			// 10-byte buffer gives a 10-byte array and leaves 0 remaining.
			body = new byte[byteBuffer.remaining()];
			byteBuffer.get(body);
		} else if (request.getMethod() == Method.POST) {
			// A POST without content still sends an empty body with a fixed length of 0. Other
			// methods without content send no body.
			body = new byte[0];
		}
		final byte[] content = body;
		executor.submit(() -> execute(request, request.getUrl(), content, callback));
	}

	private void execute(Request request, String url, byte[] content, ResponseCallback callback) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Registered before the cancel check, so a cancel arriving from now on disconnects the
			// connection, and a cancel that came earlier is caught just below.
			request.setCancellable(connection::disconnect);
			if (request.isCancelled()) {
				return;
			}
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(request.getMethod().toString().toUpperCase(Locale.ROOT));
			for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}
			if (content != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(content.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(content);
				}
			}
			int status = connection.getResponseCode();

			String location = connection.getHeaderField("Location");
			if ((status == 301 || status == 302 || status == 307) && location != null) {
				connection.disconnect();
				// Only 301, 302 and 307 are followed, with the same method, headers and body. A
				// relative Location such as ../b is resolved against the current path /x/y/z,
				// giving /x/b.
				execute(request, new URL(connection.getURL(), location).toString(), content, callback);
				return;
			}

			// Holding the lock keeps cancel from running between the check and the callback, so a
			// cancelled request gets no response.
			synchronized (request.lock()) {
				if (request.isCancelled()) {
					return;
				}
				final Response response = new Response(status, connection.getURL().toString());
				// The status line comes with a null name and is skipped; repeated headers are joined
				// with commas in the order they arrived (HttpURLConnection lists them last first), as in
				// the OkHttp client.
				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
					if (entry.getKey() != null && !entry.getValue().isEmpty()) {
						List<String> values = new ArrayList<>(entry.getValue());
						Collections.reverse(values);
						response.setHeader(entry.getKey(), String.join(",", values));
					}
				}
				response.setConsumer(executor, new InputStreamConsumer(request, timeoutMs -> {
					connection.setReadTimeout(timeoutMs);
					// A status of 400 or above reads the error stream, so a 404 body is still
					// delivered. The stream opens only when the consumer asks, using the
					// consumer's timeout.
					InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					if (stream == null) {
						throw new IOException("No body");
					}
					return stream;
				}));
				callback.onResponse(response);
			}
		} catch (IOException e) {
			synchronized (request.lock()) {
				if (!request.isCancelled()) {
					callback.onError(e);
				}
			}
		}
	}

	@Override
	public void release() {
		// shutdown lets queued requests and body reads finish but makes later submits throw
		// RejectedExecutionException.
		executor.shutdown();
	}
}
