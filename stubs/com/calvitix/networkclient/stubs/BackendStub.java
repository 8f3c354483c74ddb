/*
 * BackendStub stands in for the app's backend server, which can't be had here. It is a small working
 * replacement for tests and the example, bound to 127.0.0.1 only: an HTTP side (echo, file upload and
 * download) and a WebSocket side (auth, requests answered and pushed to the other authenticated
 * connections, close and logout). It accepts the one token it is constructed with.
 */
package com.calvitix.networkclient.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class BackendStub {
    private static final Gson GSON = new Gson();

    private final String token;
    private HttpServer httpServer;
    private WebSocketServer webSocketServer;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<WebSocket> authenticated = ConcurrentHashMap.newKeySet();
    /** Text frames that were not a JSON object with "method", in the order they came. */
    public final List<String> unanswered = Collections.synchronizedList(new ArrayList<String>());

    public BackendStub(String token) {
        this.token = token;
    }

    /** Starts the HTTP side on a free port and returns its base URL. */
    public String startHttp() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", exchange -> {
            try {
                handleHttp(exchange);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !authorization.equals("Bearer " + token)) {
            replyJson(exchange, 200, errorMap(401, "invalid token"));
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/echo")) {
            String form = method.equals("GET") ? exchange.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8);
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", method);
            echo.put("params", formParams(form));
            replyJson(exchange, 200, echo);
        } else if (path.equals("/files") && method.equals("POST")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("saved", saveFileParts(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
            replyJson(exchange, 200, saved);
        } else if (path.startsWith("/files/") && method.equals("GET") && files.containsKey(path.substring(7))) {
            reply(exchange, 200, "application/octet-stream", files.get(path.substring(7)));
        } else {
            replyJson(exchange, 404, errorMap(404, "not found: " + path));
        }
    }

    private static Map<String, String> formParams(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Keeps each multipart part that has a file name; returns the byte count saved under each name. */
    private Map<String, Integer> saveFileParts(byte[] body, String boundary) {
        Map<String, Integer> saved = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("filename=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 10, part.indexOf('"', nameStart + 10));
            byte[] content = part.substring(headersEnd + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            files.put(name, content);
            saved.put(name, content.length);
        }
        return saved;
    }

    private static void replyJson(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> errorMap(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", code);
        error.put("message", message);
        return error;
    }

    /**
     * Starts the WebSocket side on the given port (0: a free one), serving wss when sslContext is
     * not null, and returns its URL once it listens.
     */
    public String startWebSocket(int port, SSLContext sslContext) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        webSocketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                handleFrame(conn, message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                authenticated.remove(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }
        };
        if (sslContext != null) {
            webSocketServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        }
        webSocketServer.start();
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket side did not start");
        }
        return (sslContext != null ? "wss" : "ws") + "://127.0.0.1:" + webSocketServer.getPort();
    }

    private void handleFrame(WebSocket conn, String message) {
        Map<String, Object> frame = null;
        try {
            frame = GSON.fromJson(message, Map.class);
        } catch (RuntimeException notAnObject) {
        }
        if (frame == null || !(frame.get("method") instanceof String)) {
            unanswered.add(message);
            return;
        }
        String method = (String) frame.get("method");
        Object data = frame.get("data");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("callId", frame.get("callId"));
        if (method.equals("auth")) {
            if (data instanceof Map && token.equals(((Map<?, ?>) data).get("token"))) {
                authenticated.add(conn);
                reply.put("data", Collections.singletonMap("online", authenticated.size()));
            } else {
                reply.put("error", errorMap(401, "invalid token"));
            }
        } else if (method.equals("close_connection")) {
            conn.close(1000);
            return;
        } else if (method.equals("logout")) {
            authenticated.remove(conn);
            conn.close(1000);
            return;
        } else if (authenticated.contains(conn)) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("method", method);
            answer.put("params", data);
            reply.put("data", answer);
            Map<String, Object> push = new LinkedHashMap<>();
            push.put("method", method);
            push.put("data", data);
            String pushFrame = GSON.toJson(push);
            for (WebSocket other : authenticated) {
                if (other != conn) {
                    other.send(pushFrame);
                }
            }
        } else {
            reply.put("error", errorMap(401, "not authenticated"));
        }
        conn.send(GSON.toJson(reply));
    }

    /** Stops both sides; the WebSocket side drops its connections (close code 1001). */
    public void stop() throws IOException, InterruptedException {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (webSocketServer != null) {
            webSocketServer.stop();
        }
    }
}
