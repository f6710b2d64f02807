// Stand-in for the app's server (not available): the local HTTP server that answers
// the api/*.aspx paths the app calls and serves its WebView pages, from what was posted to it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server that answers each api/*.aspx path the app calls from what was posted to it,
 * and serves the pages the app opens in a WebView. Every answer carries the "status" object
 * WebAPI.CheckStatus reads. Requests name their device by the X-AppId header or their session by
 * the X-mysos-token header (token_refresh: X-mysos-refresh-token).
 */
public final class Backend {
    public static final int DEFAULT_PORT = 8765;

    // Error codes, as the app's callers and WebAPI.CheckStatus handle them.
    public static final String BLOCKED = "ERR00005";        // the device may not use the service
    public static final String SIGNED_IN_ELSEWHERE = "ERR00017";
    public static final String SIGNED_OUT = "ERR00018";     // refresh token unknown or expired
    public static final String TOKEN_EXPIRED = "ERR00019";  // the app refreshes and retries
    public static final String NO_USER = "ERR20003";        // unknown app id
    public static final String NO_TENANT = "ERR40011";
    public static final String BAD_INPUT = "ERR60400";
    public static final String WRONG_LOGIN = "ERR60401";
    public static final String LOCKED = "ERR60403";
    public static final String NO_ACCOUNT = "ERR60404";
    public static final String TAKEN = "ERR60409";
    public static final String CODE_EXPIRED = "ERR60410";

    /** One request as received, with the answer sent back. */
    public static final class Request {
        public final long time = System.currentTimeMillis();
        public final String method, path, name, query;
        /** Header names in lower case. */
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Form fields, multipart text parts and URL query parameters. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Multipart parts that carry a file name or a non-text type. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public String body = "";
        /** The parsed body when it was JSON. */
        public Object json;
        public int code;
        public String answer;
        String host;

        Request(String method, String path, String query) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            String n = path.substring(path.lastIndexOf('/') + 1);
            this.name = n.endsWith(".aspx") ? n.substring(0, n.length() - 5) : n;
        }

        /** A field, "" when absent. */
        public String f(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        /** The base URL this request reached, ending in "/". */
        public String base() {
            return "http://" + host + "/";
        }
    }

    /** A refused request: answered with status 1 and this code. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final String code;

        public Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Answers one api path for a device (null for app_init_first); returns the answer's fields. */
    public interface Api {
        Map<String, Object> answer(Request r, Store.Device d);
    }

    /** Answers one page path: returns the HTML, or null for "not found". */
    public interface Page {
        String page(Request r, HttpExchange x) throws IOException;
    }

    public final Store store = new Store();
    private final HttpServer server;
    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        Account.register(this);
        Karte.register(this);
        Health.register(this);
        Sos.register(this);
        Services.register(this);
        Pages.register(this);
    }

    /** Starts the server on the port (0: any free port). */
    public static Backend start(int port) {
        try {
            Backend b = new Backend(port);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot listen on " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Every request received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Starts the server on 8765 (or the port given) with the reference data of the JSON file named
     * (default: stubs/backend/seed.json when there is one).
     */
    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        java.nio.file.Path seed = java.nio.file.Paths.get(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        if (args.length > 1 || java.nio.file.Files.exists(seed)) {
            b.store.load(new String(java.nio.file.Files.readAllBytes(seed), StandardCharsets.UTF_8));
        }
        System.out.println("backend: listening on http://localhost:" + b.port() + "/");
    }

    void api(String name, Api api) {
        apis.put(name, api);
    }

    void page(String prefix, Page page) {
        pages.put(prefix, page);
    }

    // ---- answers ----

    /** An answer made of key/value pairs. */
    public static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> status(String code) {
        return ok("status", code.isEmpty() ? 0 : 1, "code", code, "message", new ArrayList<>(), "type", "");
    }

    // ---- HTTP ----

    private void exchange(HttpExchange x) throws IOException {
        Request r = new Request(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestURI().getRawQuery());
        try {
            read(x, r);
            received.add(r);
            Api api = r.path.startsWith("/api/") ? apis.get(r.name) : null;
            if (api != null) {
                Map<String, Object> out;
                synchronized (store) {
                    try {
                        Store.Device d = r.name.equals("app_init_first") ? null : store.caller(r);
                        out = ok("status", status(""));
                        out.putAll(api.answer(r, d));
                    } catch (Fail f) {
                        out = ok("status", status(f.code));
                    }
                }
                send(x, r, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Map.Entry<String, Page> e : pages.entrySet()) {
                if (r.path.startsWith(e.getKey())) {
                    String html;
                    synchronized (store) {
                        html = e.getValue().page(r, x);
                    }
                    if (x.getResponseCode() > 0) return; // the page sent its own bytes
                    if (html != null) {
                        send(x, r, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
            send(x, r, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, r, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, Request r, int code, String type, byte[] body) throws IOException {
        r.code = code;
        if (type.startsWith("application/json") || type.startsWith("text/")) r.answer = new String(body, StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    private static void read(HttpExchange x, Request r) throws IOException {
        x.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        r.host = r.headers.containsKey("host") ? r.headers.get("host") : "localhost:" + x.getLocalAddress().getPort();
        form(r.query, r.fields);
        byte[] body;
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            body = b.toByteArray();
        }
        String type = r.headers.containsKey("content-type") ? r.headers.get("content-type") : "";
        if (type.startsWith("multipart/")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
            return;
        }
        r.body = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.body, r.fields);
        } else if (type.startsWith("application/json") || r.body.trim().startsWith("{")) {
            try {
                r.json = Json.parse(r.body);
                // A JSON string body (a converter that quoted the text) is read as its content.
                if (r.json instanceof String) r.json = Json.parse((String) r.json);
            } catch (IllegalArgumentException e) {
                r.json = null;
            }
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static void multipart(byte[] body, String boundary, Request r) {
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String sep = "--" + boundary;
        for (String part : all.split(Pattern.quote(sep))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher m = NAME.matcher(headers);
            if (!m.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            String lower = headers.toLowerCase(Locale.ROOT);
            boolean text = !lower.contains("filename=") && (!lower.contains("content-type:") || lower.contains("content-type: text/"));
            if (text) r.fields.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            else r.files.put(m.group(1), bytes);
        }
    }
}
