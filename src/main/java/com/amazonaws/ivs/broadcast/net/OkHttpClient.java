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

import w7.A_2;
import w7.B_2;
import w7.C_2;
import w7.D_2;
import w7.E_2;
import w7.e_2;
import w7.f_2;
import w7.v_2;
import w7.z_2;

/**
 * HTTP client based on OkHttp
 */
class OkHttpClient implements HttpClient {

    /**
     * The client is built once, on the first call to client(); JVM class initialization makes that
     * first build thread-safe.
     */
    private final static class Holder {

        static final z_2 client = new z_2.a_2()
                .d(10, TimeUnit.SECONDS)
                .K(10, TimeUnit.SECONDS)
                .S(10, TimeUnit.SECONDS)
                .J(Collections.singletonList(A_2.HTTP_1_1))
                .e(false)
                .b();
    }

    private static z_2 client() {
        return Holder.client;
    }

    /**
     * OkHttp callback wrapper
     */
    class OkHttpResponseCallback implements f_2 {

        OkHttpResponseCallback(Request request, ResponseCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onFailure(@NonNull e_2 call, IOException e) {
            e.printStackTrace();
            synchronized (request.lock()) {
                if (!request.isCancelled()) {
                    callback.onError(e);
                }
            }
        }

        @Override
        public void onResponse(@NonNull e_2 call, @NonNull D_2 clientResponse) {
            synchronized (request.lock()) {
                if (!request.isCancelled()) {
                    final Response response = new Response(clientResponse.i(), clientResponse.n0().k().toString());
                    // Repeated headers are joined with commas, so two "Set-Cookie" values become
                    // one "a,b" entry; names with no values are skipped.
                    for (Map.Entry<String, List<String>> entry : clientResponse.H().n().entrySet()) {
                        List<String> values = entry.getValue();
                        if (!values.isEmpty()) {
                            response.setHeader(entry.getKey(), String.join(",", values));
                        }
                    }
                    // The body is fetched only when the consumer asks for it; a response without a
                    // body fails then with "No body". bufferSize is not used.
                    InputStreamConsumer.Provider inputStreamProvider = new InputStreamConsumer.Provider() {
                        @Override
                        public InputStream getInputStream(int bufferSize) throws IOException {
                            E_2 body = clientResponse.a();
                            if (body == null) {
                                throw new IOException("No body");
                            } else {
                                return body.a();
                            }
                        }
                    };

                    // This must run before setConsumer and onResponse: a followed redirect reaches
                    // the callback through the new call, and this response is dropped.
                    if (handleRedirect(request, clientResponse, callback)) {
                        return;
                    }

                    response.setConsumer(client().u().c(), new InputStreamConsumer(request, inputStreamProvider));
                    callback.onResponse(response);
                }
            }
        }

        private final ResponseCallback callback;
        private final Request request;
    }

    /**
     * Only 301, 302 and 307 are followed here; other 3xx codes reach the callback as ordinary
     * responses.
     */
    private static boolean isHttpRedirectCode(int code) {
        return code == 301 || code == 302 || code == 307;
    }

    private boolean handleRedirect(Request request, D_2 response, ResponseCallback callback) {
        D_2 redirectResponse = null;
        if (isHttpRedirectCode(response.i())) {
            redirectResponse = response;
        } else if (response.i() == 403) {
            redirectResponse = response.i0();
        }

        if (redirectResponse != null && isHttpRedirectCode(redirectResponse.i())) {
            String redirectLocation = redirectResponse.o("Location");
            // Without a Location header the redirect response is passed to the callback unchanged.
            if (redirectLocation == null) {
                return false;
            }
            B_2 newRequest = redirectResponse.n0().i().q(v_2.m(redirectLocation)).b();
            // This reuses the same Request and callback, so cancelling the Request still reaches
            // the newest call.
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
        B_2.a_2 builder = new B_2.a_2();
        C_2 requestBody = null;
        if(request.getContent() != null) {
            ByteBuffer byteBuffer = request.getContent();
            // get() moves the buffer's position to its limit, so the content is consumed; a second
            // execute of the same Request sends whatever remains.
            byte[] array = new byte[byteBuffer.remaining()];
            byteBuffer.get(array);
            requestBody = C_2.d(null, array);
        } else if(request.getMethod() == Method.POST) {
            // A POST with no content still gets an empty body rather than none.
            requestBody = C_2.d(null, new byte[0]);
        }
        builder.p(request.getUrl());
        // Locale.ROOT keeps the method name ASCII under locales such as Turkish, where "i" would
        // not upper-case to "I".
        builder.g(request.getMethod().toString().toUpperCase(Locale.ROOT), requestBody);
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.a(entry.getKey(), entry.getValue());
        }

        B_2 okRequest = builder.b();

        execute(request, okRequest, callback);
    }

    private void execute(Request request, B_2 okRequest, ResponseCallback callback) {
        e_2 call = client().b(okRequest);
        // The cancellable is set before the call is enqueued, so a cancel made during the call
        // reaches it.
        request.setCancellable(new Request.Cancellable() {
            @Override
            public void cancel() {
                call.cancel();
            }
        });

        call.o(new OkHttpResponseCallback(request, callback));
    }

    @Override
    public void release() {

    }
}
