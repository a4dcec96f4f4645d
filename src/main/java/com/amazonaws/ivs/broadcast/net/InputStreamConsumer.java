/*
 * Streams a request's response body to a ReadCallback in 16 KB chunks, opening the stream through
 * the Provider with the callback's timeout. Each callback call happens under the request lock
 * after a cancellation check, so a cancelled request gets no further buffers or errors.
 */
package com.amazonaws.ivs.broadcast.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class InputStreamConsumer implements StreamConsumer {
	private static final int BUFFER_SIZE = 16384;

	interface Provider {
		InputStream getInputStream(int timeoutMs) throws IOException;
	}

	private final Request request;
	private final Provider provider;

	InputStreamConsumer(Request request, Provider inputStreamProvider) {
		this.request = request;
		provider = inputStreamProvider;
	}

	@Override
	public void consume(ReadCallback callback) {
		final int timeout;

		synchronized (request.lock()) {
			if (request.isCancelled()) {
				return;
			}

			timeout = callback.getTimeout();
		}

		IOException exc = null;
		try (InputStream inputStream = provider.getInputStream(timeout)) {
			ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
			byte[] bytes = new byte[BUFFER_SIZE];

			boolean finished = false;
			while (!finished && !request.isCancelled()) {
				int bytesRead = inputStream.read(bytes);

				((Buffer) buffer).rewind();
				if (bytesRead == -1) {
					finished = true;
					bytesRead = 0;
				} else {
					buffer.put(bytes, 0, bytesRead);
				}

				synchronized (request.lock()) {
					if (!request.isCancelled()) {
						callback.onBuffer(buffer, bytesRead, finished);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Covers failures opening, reading or closing the stream; reported below unless
			// cancelled.
			exc = e;
		}

		if (exc != null) {
			synchronized (request.lock()) {
				if (!request.isCancelled()) {
					callback.onError(exc);
				}
			}
		}
	}
}
