/*
 * Holds one HTTP reply's status, final URL and headers, and hands its body to a StreamConsumer.
 * setConsumer must be called before readContent. readContent then runs the consumer on the given
 * executor, or directly on the calling thread when the executor is null.
 */
package com.amazonaws.ivs.broadcast.net;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

class Response {

    Response(int status, String url) {
        this.status = status;
        this.url = url;
    }

    public void readContent(ReadCallback callback) {
        if (executorService != null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    consumer.consume(callback);
                }
            });
        } else {
            consumer.consume(callback);
        }
    }

    public void setConsumer(ExecutorService executorService, StreamConsumer consumer) {
        this.executorService = executorService;
        this.consumer = consumer;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public void setHeader(String name, String value) {
        // A null name is dropped, since the case-insensitive comparator cannot compare null keys.
        if (name != null) {
            headers.put(name, value);
        }
    }

    /**
     * CASE_INSENSITIVE_ORDER lets getHeader("content-type") find a header stored as Content-Type.
     * Setting the same name again, in any case, overwrites the earlier value.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final int status;
    private final String url;
    private StreamConsumer consumer;
    private ExecutorService executorService;
}
