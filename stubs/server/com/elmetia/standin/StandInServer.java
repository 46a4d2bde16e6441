/*
 * A stand-in for the game's backend server, for tests and the example start only (test class
 * path). It is a small in-process HTTP server on 127.0.0.1 with an ephemeral port, whose state is
 * seeded from standin/seed.json (the base info; users alice / secret1 and bob / secret2). It
 * answers in the envelope the SDK's network layer reads: {"code":0,"data":{...}} on success,
 * {"code":N,"msg":"..."} on failure. Every call it receives is kept (see received()) so a check
 * can read what the SDK sent.
 *
 * URLs are /<version>/<api path>; routes are registered by API path (e.g. "game/general/baseinfo")
 * with route(path, handler). Each area adds its endpoints in its own file with a static
 * register(StandInServer) method, called from the constructor.
 */
package com.elmetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /** One call the server received. */
    public static class Call {
        public String method;
        public String path;
        public int version;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public String param(String name) {
            return params.get(name);
        }
    }

    /** Answers one endpoint; returns the whole envelope, built with ok(data) or error(code, msg). */
    public interface Route {
        JSONObject handle(Call call, StandInServer server) throws Exception;
    }

    /** The seeded, mutable state; routes read and change it. */
    public final JSONObject state;

    /** Files the server hands out as they are, by name, at getFileUrl(name) (uploaded images). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final List<Call> received = new ArrayList<Call>();
    private HttpServer http;
    private int port;

    public StandInServer() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/seed.json")) {
            state = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/seed.json", e);
        }
        BaseInfoRoutes.register(this);
        AccountRoutes.register(this);
        ChatRoutes.register(this);
        InboxRoutes.register(this);
        HotRoutes.register(this);
        LeaderboardRoutes.register(this);
        PostRoutes.register(this);
        ProfileRoutes.register(this);
        FriendRoutes.register(this);
        TopicRoutes.register(this);
        AnalyticsRoutes.register(this);
    }

    /** Puts the seed file standin/NAME (stubs/server-data) into the state: under key, or each of its keys when key is null. */
    void seed(String key, String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name)) {
            JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext() && key == null; ) {
                String next = keys.next();
                state.put(next, seed.get(next));
            }
            if (key != null) {
                state.put(key, seed);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/" + name, e);
        }
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 0).put("data", data);
    }

    public static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** Starts on an ephemeral port; started again after stop(), it comes back on the same port. */
    public StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
        // after the start: it mounts the upload stand-in and points the upload hosts at this port
        VideoRoutes.register(this);
        PostRoutes.started(this);
        return this;
    }

    /** Mounts a plain HTTP handler (an outside service's stand-in) on its own context path. */
    public void mount(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** host:port, the value for ApiUrls.setServer. */
    public String getServerAddress() {
        return "127.0.0.1:" + getPort();
    }

    public String getFileUrl(String name) {
        return "http://" + getServerAddress() + "/files/" + name;
    }

    public List<Call> received() {
        synchronized (received) {
            return new ArrayList<Call>(received);
        }
    }

    /** The last call received on this API path, or null. */
    public Call lastCall(String path) {
        List<Call> calls = received();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).path.equals(path)) {
                return calls.get(i);
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getPath();
        if (uri.startsWith("/files/")) {
            byte[] file = files.get(uri.substring(7));
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) {
                    out.write(file);
                }
            }
            return;
        }
        JSONObject reply;
        int status = 200;
        try {
            Call call = read(exchange);
            synchronized (received) {
                received.add(call);
            }
            Route route = routes.get(call.path);
            if (route == null) {
                status = 404;
                reply = error(404, "no such endpoint: " + call.path);
            } else {
                reply = route.handle(call, this);
            }
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject();
            try {
                reply.put("code", 500).put("msg", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        // "/3/game/mainpage" -> version 3, path "game/mainpage"; an unversioned path such as
        // "/app_logs" (an outside service's) -> version 0, path "app_logs"
        String raw = exchange.getRequestURI().getPath().substring(1);
        String[] parts = raw.split("/", 2);
        boolean versioned = parts[0].matches("\\d+");
        call.version = versioned ? Integer.parseInt(parts[0]) : 0;
        call.path = !versioned ? raw : parts.length > 1 ? parts[1] : "";
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey(), h.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        return call;
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = between(partHeaders, "name=\"", "\"");
            if (partHeaders.contains("filename=\"")) {
                call.files.put(name, content);
            } else {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String s, String open, String close) {
        int a = s.indexOf(open) + open.length();
        return s.substring(a, s.indexOf(close, a));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
