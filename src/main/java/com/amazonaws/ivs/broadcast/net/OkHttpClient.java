/*
 * Adapts the package's Request and ResponseCallback types to one shared OkHttp client that speaks
 * only HTTP/1.1, uses ten-second timeouts and does not follow redirects itself. The public execute
 * copies the request's body, method and headers into an OkHttp request, and the private execute
 * enqueues it after installing a Cancellable on the Request that cancels the OkHttp call. Results
 * arrive on OkHttp's threads in OkHttpResponseCallback, which checks cancellation under the
 * request's lock. It resends 301, 302 and 307 redirects through the private execute, and otherwise
 * wraps the reply in a Response whose body is read later on the client's dispatcher executor.
 */
package com.amazonaws.ivs.broadcast.net;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * HTTP client based on OkHttp
 */
class OkHttpClient implements HttpClient {

    /**
     * The JVM initialises Holder, and so the client, only when client() first touches it, once and
     * thread-safely, so every instance shares one connection pool and dispatcher.
     */
    private final static class Holder {

        /**
         * With automatic redirects off, 3xx replies reach onResponse, where handleRedirect resends
         * them.
         */
        static final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .followRedirects(false)
                .build();
    }

    private static okhttp3.OkHttpClient client() {
        return Holder.client;
    }

    /**
     * OkHttp callback wrapper
     */
    class OkHttpResponseCallback implements Callback {

        OkHttpResponseCallback(Request request, ResponseCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onFailure(@NonNull Call call, IOException e) {
            e.printStackTrace();
            // The cancelled check and the callback run under request.lock(), so they cannot
            // interleave with other code holding that lock, and a cancelled request gets no error
            // callback.
            synchronized (request.lock()) {
                if (!request.isCancelled()) {
                    callback.onError(e);
                }
            }
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull okhttp3.Response clientResponse) {
            synchronized (request.lock()) {
                if (!request.isCancelled()) {
                    final Response response = new Response(clientResponse.code(), clientResponse.request().url().toString());
                    // Repeated header values are folded into one comma-joined string, so values a
                    // and b become "a,b". Names with an empty value list are skipped.
                    for (Map.Entry<String, List<String>> entry : clientResponse.headers().toMultimap().entrySet()) {
                        List<String> values = entry.getValue();
                        if (!values.isEmpty()) {
                            response.setHeader(entry.getKey(), String.join(",", values));
                        }
                    }
                    // The body stream is opened only when the consumer asks for it, and bufferSize
                    // is not used. A reply without a body reaches the consumer as an IOException.
                    InputStreamConsumer.Provider inputStreamProvider = new InputStreamConsumer.Provider() {
                        @Override
                        public InputStream getInputStream(int bufferSize) throws IOException {
                            ResponseBody body = clientResponse.body();
                            if (body == null) {
                                throw new IOException("No body");
                            } else {
                                return body.byteStream();
                            }
                        }
                    };

                    // When a redirect is resent, this reply is not passed to callback; the same
                    // callback waits for the redirected call instead.
                    if (handleRedirect(request, clientResponse, callback)) {
                        return;
                    }

                    // Body reads are handed to OkHttp's dispatcher executor, so readContent
                    // returns without reading on the caller's thread.
                    response.setConsumer(client().dispatcher().executorService(), new InputStreamConsumer(request, inputStreamProvider));
                    callback.onResponse(response);
                }
            }
        }

        private final ResponseCallback callback;
        private final Request request;
    }

    /**
     * Only 301, 302 and 307 count here; other 3xx codes are delivered as ordinary responses.
     */
    private static boolean isHttpRedirectCode(int code) {
        return code == 301 || code == 302 || code == 307;
    }

    /**
     * Returns true only after resending to a redirect target. A 3xx is taken from response itself,
     * while a 403 is followed only if its priorResponse() was a 3xx. A missing or unresolvable
     * Location returns false, so the reply is delivered as is.
     */
    private boolean handleRedirect(Request request, okhttp3.Response response, ResponseCallback callback) {
        okhttp3.Response redirectResponse = null;
        if (isHttpRedirectCode(response.code())) {
            redirectResponse = response;
        } else if (response.code() == 403) {
            redirectResponse = response.priorResponse();
        }

        if (redirectResponse != null && isHttpRedirectCode(redirectResponse.code())) {
            String redirectLocation = redirectResponse.header("Location");
            if (redirectLocation == null) {
                return false;
            }
            // Location is resolved against the redirecting request's URL, so "c" against path /a/b
            // gives /a/c. resolve returns null when no valid URL can be formed.
            HttpUrl redirectUrl = redirectResponse.request().url().resolve(redirectLocation);
            if (redirectUrl == null) {
                return false;
            }
            // The rebuilt request keeps the original method, headers and body; only the URL
            // changes.
            okhttp3.Request newRequest = redirectResponse.request().newBuilder().url(redirectUrl).build();
            execute(request, newRequest, callback);
            return true;
        }
        return false;
    }

    /**
     * Executes async request
     *
     * @param request request
     * @param callback callback to execute upon completion - please note that
     * callbacks might be run from executor pool different than the one this method might be called from.
     */
    @Override
    public void execute(Request request, ResponseCallback callback) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        RequestBody requestBody = null;
        // byteBuffer.get moves that buffer's position to its limit, so only the bytes between
        // position and limit are sent.
        if(request.getContent() != null) {
            ByteBuffer byteBuffer = request.getContent();
            byte[] array = new byte[byteBuffer.remaining()];
            byteBuffer.get(array);
            requestBody = RequestBody.create(null, array);
        } else if(request.getMethod() == Method.POST) {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        builder.url(request.getUrl());
        // Locale.ROOT keeps locale-specific case rules from altering the method name.
        builder.method(request.getMethod().toString().toUpperCase(Locale.ROOT), requestBody);
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        okhttp3.Request okRequest = builder.build();

        execute(request, okRequest, callback);
    }

    /**
     * Both first requests and redirects pass through here. Each call replaces the Request's
     * Cancellable with one bound to the newest Call before it is enqueued.
     */
    private void execute(Request request, okhttp3.Request okRequest, ResponseCallback callback) {
        Call call = client().newCall(okRequest);
        request.setCancellable(new Request.Cancellable() {
            @Override
            public void cancel() {
                call.cancel();
            }
        });

        call.enqueue(new OkHttpResponseCallback(request, callback));
    }

    /**
     * Nothing is freed, because the OkHttp client is static and shared by every instance.
     */
    @Override
    public void release() {

    }
}
