package ly.img.android.pesdk.giphy;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Stand-in for the GIPHY API (the service can't be had here): an HTTP server on a free port of this machine's
 * loopback answering the two requests of GiphyEndpoints, v1/stickers/trending and v1/stickers/search (q), a page
 * at a time (offset, limit), from the GIF files of a folder, in the order of their names: trending lists them all,
 * search those whose file name holds the query. A sticker carries only what GiphyData reads: its id (the file name
 * without .gif), the fixed_width_small and original renditions, both the file itself, which it serves at that URL
 * under media/, and the page's pagination. Like the service it refuses a request without an api_key; it checks no key.
 */
public class GiphyStandIn implements Closeable {
    private final File folder;
    private final HttpServer server;

    public GiphyStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Where GiphySettings.baseUrl points to ask this server, with its trailing slash. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        HttpUrl url = HttpUrl.get(getBaseUrl()).resolve(exchange.getRequestURI().toString());
        List<String> path = url.pathSegments();
        List<File> gifs = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".gif"));
        if (files != null) gifs.addAll(Arrays.asList(files));
        gifs.sort(null);
        if (path.size() == 2 && path.get(0).equals("media")) {
            File gif = new File(folder, path.get(1));
            if (gifs.contains(gif)) {
                send(exchange, 200, "image/gif", Files.readAllBytes(gif.toPath()));
            } else {
                send(exchange, 404, "Not Found");
            }
            return;
        }
        boolean search = url.encodedPath().equals("/v1/stickers/search");
        if (!search && !url.encodedPath().equals("/v1/stickers/trending")) {
            send(exchange, 404, "Not Found");
            return;
        }
        String key = url.queryParameter("api_key");
        if (key == null || key.isEmpty()) {
            send(exchange, 401, "No API key found in request.");
            return;
        }
        if (search) {
            String term = url.queryParameter("q");
            gifs.removeIf(gif -> term == null || !id(gif).toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT)));
        }
        int offset = Math.min(gifs.size(), number(url, "offset", 0));
        int end = Math.min(gifs.size(), offset + number(url, "limit", 25));
        HttpUrl media = HttpUrl.get(getBaseUrl()).newBuilder().addPathSegment("media").build();
        List<Object> data = new ArrayList<>();
        for (File gif : gifs.subList(offset, end)) {
            Map<String, String> image = Map.of("url", media.newBuilder().addPathSegment(gif.getName()).build().toString());
            data.add(Map.of("id", id(gif), "images", Map.of("fixed_width_small", image, "original", image)));
        }
        Map<String, Object> pagination = Map.of("total_count", gifs.size(), "count", data.size(), "offset", offset);
        // Unlike the GIPHY API, whose answers also carry a meta object with the status and a
        // message, this body holds only data and pagination.
        send(exchange, 200, "application/json", new Gson().toJson(Map.of("data", data, "pagination", pagination)).getBytes(StandardCharsets.UTF_8));
    }

    private static String id(File gif) {
        return gif.getName().substring(0, gif.getName().length() - ".gif".length());
    }

    private static int number(HttpUrl url, String name, int absent) {
        String value = url.queryParameter(name);
        return value == null ? absent : Integer.parseInt(value);
    }

    private static void send(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "application/json", new Gson().toJson(Map.of("message", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
