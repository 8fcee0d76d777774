/*
 * Helpers shared by the endpoint tests: startService launches the service on a free loopback port,
 * json builds request bodies, and post or postAsync send them and wrap the status and parsed body
 * in an Answer. All requests go through one static HttpClient and Gson.
 */
package com.renravik.jdbcproxy;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/** Starts the service through {@link JdbcProxyMain#main} and talks to it over HTTP with JSON. */
abstract class ProxyTestSupport {

    static final Gson GSON = new Gson();
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * code reads the code field, so it is only meaningful on error answers; on others get returns
     * null and the call throws.
     */
    record Answer(int status, JsonObject json) {
        String code() {
            return json.get("code").getAsString();
        }
    }

    /** Returns the base URL of a service started on a free loopback port. */
    static String startService(boolean mock) throws Exception {
        // Binding port 0 lets the OS pick a free port, which is read and then released so the
        // service can bind it.
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Requests are sent right after this call, so the tests rely on main having started the
        // server before it returns.
        JdbcProxyMain.main(mock ? new String[] {"--port", "" + port, "--mock"} : new String[] {"--port", "" + port});
        return "http://127.0.0.1:" + port;
    }

    /** Builds a JSON object from key/value pairs; values are strings, numbers or booleans. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        // Keys sit at even indexes with their values after them, so kv needs an even length; an
        // odd length throws on the last key, and a value of another type fails the String cast.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], (String) v);
            }
        }
        return o;
    }

    static CompletableFuture<Answer> postAsync(String base, String path, JsonObject body) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> new Answer(r.statusCode(), GSON.fromJson(r.body(), JsonObject.class)));
    }

    static Answer post(String base, String path, JsonObject body) {
        // Blocks on the async send; join wraps any failure in a CompletionException.
        return postAsync(base, path, body).join();
    }

    static String env(String name, String fallback) {
        // Only an unset variable falls back to the default.
        String v = System.getenv(name);
        return v != null ? v : fallback;
    }
}
