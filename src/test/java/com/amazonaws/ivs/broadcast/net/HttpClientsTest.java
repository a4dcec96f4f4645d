/*
 * Tests both HttpClient implementations against a MockWebServer that is started and shut down
 * around each test. postThroughRedirect sends a POST that the server answers first with a 307
 * redirect and then with a chunked response. It waits for the response callback, streams the body
 * through readContent, and finally checks the two requests the server recorded. The other tests
 * check that a relative Location is resolved and that a cancelled request reaches neither
 * callback.
 */
package com.amazonaws.ivs.broadcast.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {
    /**
     * A new server for each test instance; responses are served in the order they are enqueued.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Sends a POST that is redirected once, then reads the streamed body. */
    private void postThroughRedirect(HttpClient client) throws Exception {
        // A 307 keeps the method and body, which is why the second recorded request is a POST with
        // the same body and headers.
        server.enqueue(new MockResponse().setResponseCode(307).setHeader("Location", server.url("/final")));
        server.enqueue(new MockResponse().setHeader("X-Stream", "a").addHeader("X-Stream", "b")
                .setChunkedBody("streamed body", 4));
        Request request = new Request(server.url("/start").toString(), Method.POST, Map.of("X-Token", "t1"),
                ByteBuffer.wrap("{\"k\":1}".getBytes(StandardCharsets.UTF_8)));

        CompletableFuture<Response> response = new CompletableFuture<>();
        client.execute(request, new ResponseCallback() {
            @Override
            public void onResponse(Response r) {
                response.complete(r);
            }

            @Override
            public void onError(Exception e) {
                response.completeExceptionally(e);
            }
        });
        Response result = response.get(10, TimeUnit.SECONDS);
        assertEquals(200, result.getStatus());
        assertEquals(server.url("/final").toString(), result.getUrl());
        // Repeated headers come back joined by a comma, and the lowercase name still finds
        // X-Stream.
        assertEquals("a,b", result.getHeader("x-stream"));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        CompletableFuture<Boolean> finished = new CompletableFuture<>();
        result.readContent(new ReadCallback() {
            @Override
            public int getTimeout() {
                return 5000;
            }

            @Override
            public boolean onBuffer(ByteBuffer buffer, int bytesRead, boolean endOfStream) {
                byte[] bytes = new byte[bytesRead];
                // Only the first bytesRead bytes are copied; rewind moves the position back to the
                // start of the buffer before reading.
                buffer.rewind();
                buffer.get(bytes);
                body.write(bytes, 0, bytesRead);
                if (endOfStream) {
                    finished.complete(true);
                }
                return true;
            }

            @Override
            public void onError(Exception e) {
                finished.completeExceptionally(e);
            }
        });
        assertTrue(finished.get(10, TimeUnit.SECONDS));
        assertEquals("streamed body", body.toString("UTF-8"));

        // takeRequest returns requests in arrival order: the original request, then the redirected
        // one.
        RecordedRequest first = server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertEquals("POST /start", first.getMethod() + " " + first.getPath());
        assertEquals("POST /final", second.getMethod() + " " + second.getPath());
        assertEquals("{\"k\":1}", second.getBody().readUtf8());
        assertEquals("t1", second.getHeader("X-Token"));
    }

    @Test
    public void okHttpClientPostsFollowsRedirectAndStreams() throws Exception {
        HttpClient client = HttpClientFactory.create(RuntimeEnvironment.getApplication());
        // The factory, given an application context, is expected to return the OkHttp-based
        // client.
        assertTrue(client instanceof OkHttpClient);
        postThroughRedirect(client);
    }

    @Test
    public void httpUrlConnectionClientPostsFollowsRedirectAndStreams() throws Exception {
        HttpUrlConnectionClient client = new HttpUrlConnectionClient();
        postThroughRedirect(client);
        client.release();
    }

    @Test
    public void okHttpClientFollowsARelativeRedirect() throws Exception {
        // The Location holds a path only, so the client has to resolve it against the request URL.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/final"));
        server.enqueue(new MockResponse().setBody("done"));
        CompletableFuture<String> url = new CompletableFuture<>();
        HttpClientFactory.create(RuntimeEnvironment.getApplication()).execute(
                new Request(server.url("/start").toString(), Method.GET, Map.of(), null), new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                url.complete(response.getUrl());
            }

            @Override
            public void onError(Exception e) {
                url.completeExceptionally(e);
            }
        });
        assertEquals(server.url("/final").toString(), url.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws Exception {
        // Headers are held back 300 ms so that the cancel lands while the request is in flight.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        Request request = new Request(server.url("/slow").toString(), Method.GET, Map.of(), null);
        CompletableFuture<String> outcome = new CompletableFuture<>();
        new HttpUrlConnectionClient().execute(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                outcome.complete("response");
            }

            @Override
            public void onError(Exception e) {
                outcome.complete("error");
            }
        });
        // Waits until the request has reached the server before cancelling it.
        server.takeRequest(5, TimeUnit.SECONDS);
        request.cancel();
        // Sleeps past the 300 ms delay, so the response would have arrived by now had the request
        // not been cancelled.
        Thread.sleep(600);
        assertTrue(!outcome.isDone());
    }
}
