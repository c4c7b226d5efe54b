/*
 * Stand-in for the library's server. The real hosts in SAppInfo are placeholders that cannot be
 * reached, so this small HTTP server on 127.0.0.1 answers the paths the library posts to and keeps
 * what it is given in memory. Tests and the start command start it and point the app at it with the
 * system property slib.server (read by SAppInfo). Each area adds its own paths with route().
 *
 * Wire form (the one utils.SHttpApi speaks): POST (or GET) /api/<path> with form fields, or a
 * multipart form with one file part; the answer is JSON {"err": 0, "msg": "", ...fields}, where
 * err != 0 is a refusal with its message. A route may also answer a page (String, text/html) or raw
 * bytes. Files a route keeps are served under /files/<name>.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    /** One path's handler: returns a Map (JSON fields besides err/msg), a String (page) or bytes. */
    public interface Route {
        Object handle(Request req) throws Fail;
    }

    /** A refusal in the library's error form. */
    public static class Fail extends Exception {
        public final int err;

        public Fail(int err, String msg) {
            super(msg);
            this.err = err;
        }
    }

    public static class Request {
        public final String path;
        public final Map<String, String> params;
        /** The uploaded file of a multipart post, or null. */
        public final byte[] file;

        Request(String path, Map<String, String> params, byte[] file) {
            this.path = path;
            this.params = params;
            this.file = file;
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer mServer;
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
    }

    /** Starts a server with every area's paths on the port (0: any free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        AccountRoutes.register(s);
        AppRoutes.register(s);
        BusinessRoutes.register(s);
        ContentRoutes.register(s);
        s.mServer.start();
        return s;
    }

    /** Starts the server and points this process's app at it (System property slib.server). */
    public static StandInServer startForApp() throws IOException {
        StandInServer s = start(0);
        System.setProperty("slib.server", s.baseUrl());
        return s;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "http://127.0.0.1:PORT/"; the app's API prefix is this plus "api/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    /** Keeps a file and returns its address. */
    public String putFile(String name, byte[] data) {
        mFiles.put(name, data);
        return baseUrl() + "files/" + name;
    }

    public static Map<String, Object> fields(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** The usual answer: the payload under "body". */
    public static Map<String, Object> body(Object body) {
        return fields("body", body);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data = mFiles.get(path.substring(7));
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/octet-stream", data);
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] file = readBody(ex, params);
            String name = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
            Route route = mRoutes.get(name);
            if (route == null) {
                sendJson(ex, fields("err", 404, "msg", "no such path: " + name));
                return;
            }
            Object answer;
            try {
                answer = route.handle(new Request(name, params, file));
            } catch (Fail f) {
                sendJson(ex, fields("err", f.err, "msg", f.getMessage()));
                return;
            }
            if (answer instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            else if (answer instanceof byte[]) send(ex, 200, "application/octet-stream", (byte[]) answer);
            else {
                Map<String, Object> json = fields("err", 0, "msg", "");
                if (answer != null) json.putAll(castFields(answer));
                sendJson(ex, json);
            }
        } catch (RuntimeException e) {
            sendJson(ex, fields("err", 500, "msg", String.valueOf(e)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castFields(Object answer) {
        return (Map<String, Object>) answer;
    }

    private static byte[] readBody(HttpExchange ex, Map<String, String> params) throws IOException {
        byte[] data = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || data.length == 0) return null;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(data, StandardCharsets.UTF_8), params);
            return null;
        }
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) return null;
        return parseMultipart(data, ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1), params);
    }

    private static byte[] parseMultipart(byte[] data, byte[] boundary, Map<String, String> params) {
        byte[] file = null;
        int pos = indexOf(data, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(data, boundary, start);
            if (next < 0 || start >= data.length) break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            int contentStart = headEnd + 4;
            int contentEnd = next - 2;
            String name = attr(head, "name");
            if (head.contains("filename=")) {
                file = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(data, contentStart, file, 0, file.length);
            } else if (name != null) {
                params.put(name, new String(data, contentStart, Math.max(0, contentEnd - contentStart), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 2;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
