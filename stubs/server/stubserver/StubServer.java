/*
 * Stand-in for the outside servers the app talks to (config host, search API, jar host): a small
 * HTTP server on loopback. GET /search/<site>?wd=<title> answers {"list":[...]} with the items of
 * that site in the search data file whose vod_name contains the title; any other GET serves the
 * file of that path under the root folder, or 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubServer {
    public final File root;
    public final File searchData;
    public final HttpServer server;

    public StubServer(File root, File searchData) throws IOException {
        this.root = root;
        this.searchData = searchData;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search/", this::search);
        server.createContext("/", this::file);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String site = exchange.getRequestURI().getPath().substring("/search/".length());
        String query = exchange.getRequestURI().getRawQuery();
        String title = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("wd=")) {
                title = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            }
        }
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(searchData.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray found = new JsonArray();
        if (!title.isEmpty() && data.has(site)) {
            for (JsonElement item : data.getAsJsonArray(site)) {
                if (item.getAsJsonObject().get("vod_name").getAsString().contains(title)) {
                    found.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("list", found);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
