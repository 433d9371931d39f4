// Stands in for the HighLife server (which can't be had): a small HTTP server on the loopback,
// holding its state in memory, seeded from seed.json next to this file.
package com.talderex.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lifecycle and HTTP plumbing of the server stand-in; the calls themselves are in {@link Api}.
 * Parameters come from the query string and, for POST/PUT, from a form-urlencoded or
 * multipart/form-data body. Answers are JSON; errors are a non-2xx status with
 * {"code":N,"msg":"..","request":"METHOD /path"} (plus the captcha fields for 1007).
 * <p>
 * Tests and the app's start use {@link #start(int)}, {@link #baseUrl()} and {@link #stop()}.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    /** Where the seed is looked up, relative to the project root (the working directory). */
    static final String SEED_PATH = "stubs/com/talderex/stub/server/seed.json";

    /** Test switch: when true, every comment and mail needs a captcha. */
    public static volatile boolean forceCaptcha;
    /**
     * The Nth comment-or-mail of one user within a minute needs a captcha (a solved captcha lets
     * the call through); 0 or less turns the rule off.
     */
    public static volatile int captchaPerMinute = 3;
    /** Test switch: when not null, the JSON that GET /version answers instead of the seed's. */
    public static volatile String versionAnswer;
    /** Test switch: minutes added to the clock that dates new records (negative: the past). */
    public static volatile int clockShiftMinutes;

    private static final Map<Integer, StubServer> SERVERS = new HashMap<>();
    private static volatile ServerEvents sEvents;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final HttpServer mHttp;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final int mRequestedPort;
    private Api mApi;

    private StubServer(int requestedPort) throws IOException {
        mRequestedPort = requestedPort;
        mApi = new Api(loadSeed());
        if (requestedPort != 0) {
            // A server left on this port by another class loader (a Robolectric sandbox) is
            // stopped first; the JDK's HttpServer is shared by every loader, this class is not.
            Object foreign = System.getProperties().get(propertyKey(requestedPort));
            if (foreign instanceof HttpServer) {
                ((HttpServer) foreign).stop(0);
            }
        }
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.createContext("/artery/report", new com.talderex.stub.push.ReportHandler());
        mHttp.setExecutor(mExecutor);
        mHttp.start();
        System.getProperties().put(propertyKey(port()), mHttp);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) or returns the one this class already
     * runs for that port.
     */
    public static synchronized StubServer start(int port) throws IOException {
        StubServer server = SERVERS.get(port);
        if (server == null) {
            server = new StubServer(port);
            SERVERS.put(port, server);
        }
        return server;
    }

    public synchronized void stop() {
        synchronized (StubServer.class) {
            SERVERS.remove(mRequestedPort);
        }
        System.getProperties().remove(propertyKey(port()), mHttp);
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash, as the app's api_base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Drops every change and goes back to the seed (tokens, mails, chat and files are gone). */
    public void reset() throws IOException {
        Api fresh = new Api(loadSeed());
        synchronized (this) {
            mApi = fresh;
        }
    }

    /** The answer of a pending captcha token, or null; for tests that must solve one. */
    public String captchaAnswer(String token) {
        return api().captchaAnswer(token);
    }

    /** The reports received (kind, target, reason_id, reporter, time), as JSON; for tests. */
    public String reports() {
        return api().reports();
    }

    /** Registers the receiver of chat, mail, comment, quote and like events (null = none). */
    public static void setEvents(ServerEvents events) {
        sEvents = events;
    }

    static ServerEvents events() {
        return sEvents;
    }

    /** Runs the stand-in on 127.0.0.1:18080, or on the port given as the first argument. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("HighLife server stand-in listening on " + server.baseUrl());
    }

    private synchronized Api api() {
        return mApi;
    }

    private static String propertyKey(int port) {
        return "highlife.stub.server." + port;
    }

    /**
     * The seed: the file named by -Dhighlife.stub.seed, else SEED_PATH under the working
     * directory or one of its parents, else the class path resource next to this class.
     */
    static JsonObject loadSeed() throws IOException {
        List<Path> candidates = new ArrayList<>();
        String property = System.getProperty("highlife.stub.seed");
        if (property != null) {
            candidates.add(Paths.get(property));
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            candidates.add(dir.resolve(SEED_PATH));
        }
        for (Path path : candidates) {
            if (Files.isRegularFile(path)) {
                return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            }
        }
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed not found: " + SEED_PATH + " (run from the project root)");
            }
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    // ---- HTTP plumbing ----

    /** An error answer: HTTP status, API code, message and, for 1007, the captcha fields. */
    static final class ApiFail extends RuntimeException {
        final int status;
        final int code;
        final JsonObject extra = new JsonObject();

        ApiFail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    /** Raw bytes to answer with instead of JSON (files, captcha images). */
    record Bytes(String contentType, byte[] data) {
    }

    /** One request as the calls see it. */
    static final class Req {
        final String method;
        final String path;
        /** "http://host:port", from the Host header; absolute URLs are built on it. */
        final String base;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final String token;
        /** The caller's user id, set for authenticated calls. */
        String caller;
        /** The path's captured groups: g[1], g[2]... */
        String[] g;
        /** Events to hand out once the state lock is released. */
        final List<Runnable> events = new ArrayList<>();

        Req(String method, String path, String base, String token) {
            this.method = method;
            this.path = path;
            this.base = base;
            this.token = token;
        }

        /** A parameter, trimmed; "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** A parameter as sent (not trimmed); null when absent. */
        String raw(String name) {
            return params.get(name);
        }

        int intParam(String name, int dflt) {
            String v = p(name);
            if (v.isEmpty()) {
                return dflt;
            }
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiFail(400, 1015, "bad number: " + name);
            }
        }

        String url(String path) {
            return base + path;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        URI uri = ex.getRequestURI();
        // Taken from the raw text: URI would read a leading "//x" (a doubled slash after the
        // base URL) as an authority.
        String raw = uri.getScheme() != null ? uri.getRawPath() : uri.toString().split("[?#]", 2)[0];
        String path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
                ? auth.substring(7).trim() : null;
        Req r = new Req(method, path, base, token);
        int status = 200;
        Object answer;
        try {
            parseQuery(uri.getRawQuery(), r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), r);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
            }
            answer = api().call(r);
            for (Runnable event : r.events) {
                event.run();
            }
        } catch (ApiFail e) {
            status = e.status;
            answer = errorJson(r, e.code, e.getMessage(), e.extra);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = errorJson(r, 120, String.valueOf(e), null);
        }
        byte[] out;
        String contentType;
        if (answer instanceof Bytes) {
            out = ((Bytes) answer).data();
            contentType = ((Bytes) answer).contentType();
        } else {
            out = GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject errorJson(Req r, int code, String msg, JsonObject extra) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("request", r.method + " " + r.path);
        if (extra != null) {
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new ApiFail(400, 1015, "multipart without boundary");
        }
        return m.group(1);
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");

    /**
     * Splits a multipart/form-data body: a part with a filename (or a non-text Content-Type) goes
     * to files, the others to params.
     */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher m = PART_NAME.matcher(headers);
            if (m.find()) {
                String lower = headers.toLowerCase(Locale.ROOT);
                boolean isFile = lower.contains("filename=")
                        || (lower.contains("content-type:") && !lower.contains("content-type: text/"));
                if (isFile) {
                    r.files.put(m.group(1), content);
                } else {
                    r.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
