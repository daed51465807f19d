// Stand-in for the app's API server, which can't be had here: the HTTP server (REST paths, /graphql, admin hooks).
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the app's REST paths and its GraphQL schema on localhost over one in-memory store.
 * Start with {@link #start(int)} (tests) or main (port argument, default 8765).
 */
public final class ApiStandIn {
    public static final int DEFAULT_PORT = 8765;
    static final Gson JSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final Store store;
    private final GraphQlWiring graphQl;
    private final RestHandlers rest;

    private ApiStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        store = new Store("http://localhost:" + http.getAddress().getPort() + "/");
        graphQl = new GraphQlWiring(store);
        rest = new RestHandlers(store);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public static ApiStandIn start(int port) throws IOException { return new ApiStandIn(port); }

    public static void main(String[] args) throws IOException {
        ApiStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API stand-in listening on " + server.baseUrl());
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public String baseUrl() { return store.base; }

    public int port() { return http.getAddress().getPort(); }

    /** Drops every change and every issued token: the store is the data file again. */
    public void reset() { synchronized (store) { store.load(); } }

    /** Approves the pending memberships (access requests, signups) of the email in every venue. */
    public int approveAccess(String email) { return approveAccess(email, null); }

    /** Approves the pending memberships (access requests, signups) of the email; venueId null = in every venue. */
    public int approveAccess(String email, Integer venueId) { synchronized (store) { return store.approve(email, venueId); } }

    /** Sets a field of a stored record, e.g. set("venues", 24773, "app_config", Map.of("network", false)). */
    public void set(String table, Object id, String field, Object value) { synchronized (store) { store.get(table, id).put(field, value); } }

    /** A copy of a table of the store (e.g. "issues", "presence_reports", "access_requests") as JSON. */
    public String table(String name) { synchronized (store) { return JSON.toJson(store.t(name)); } }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        synchronized (store) {
            try {
                if (req.path.equals("graphql")) {
                    body = JSON.toJson(graphQl.execute(req)).getBytes(StandardCharsets.UTF_8);
                } else if (req.path.startsWith("files/")) {
                    body = store.files.get(req.path.substring(6));
                    if (body == null) throw ApiError.notFound("File " + req.path);
                    type = req.path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (req.path.startsWith("canvas/") || req.path.startsWith("checkout/")) {
                    body = rest.page(req).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (req.path.startsWith("admin/")) {
                    body = JSON.toJson(Map.of("response", admin(req))).getBytes(StandardCharsets.UTF_8);
                } else {
                    Map<String, Object> envelope = new LinkedHashMap<>();
                    envelope.put("response", rest.handle(req));
                    body = JSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
                }
            } catch (ApiError e) {
                status = e.status;
                body = JSON.toJson(Map.of("error", e.body())).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                body = JSON.toJson(Map.of("error", new ApiError(500, "SERVER", String.valueOf(e)).body())).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** admin/reset, admin/approve (email, venue_id?), admin/table/{name}, admin/checkout/{invoice id} (the invoice paid by checkout). */
    private Object admin(Req req) {
        if (req.path.equals("admin/reset")) {
            store.load();
            return true;
        }
        if (req.path.equals("admin/approve")) {
            String venue = req.p("venue_id");
            return store.approve(req.p("email"), venue == null || venue.isEmpty() ? null : Long.parseLong(venue));
        }
        if (req.path.startsWith("admin/table/")) return store.t(req.path.substring(12));
        if (req.path.startsWith("admin/checkout/")) {
            var invoice = store.get("invoices", req.path.substring(15));
            if (invoice == null) throw ApiError.notFound("Invoice");
            store.pay(invoice, "checkout");
            return true;
        }
        throw ApiError.notFound("Admin path " + req.path);
    }

    /** A failure: HTTP status, and the code, message and extra entries of the app's error body / GraphQL extensions. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Map<String, Object> extra;

        ApiError(int status, String code, String message, Object... extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.extra = Store.row(extra);
        }

        static ApiError notFound(String what) { return new ApiError(404, "NOT_FOUND", what + " was not found."); }

        static ApiError forbidden(String why) { return new ApiError(403, "FORBIDDEN", why); }

        static ApiError bad(String why) { return new ApiError(400, "BAD_REQUEST", why); }

        Map<String, Object> body() {
            String title = switch (code) {
                case "UNAUTHORIZED", "UNAUTHENTICATED" -> "Session Expired";
                case "NOT_FOUND" -> "Not Found";
                case "FORBIDDEN" -> "Not Allowed";
                case "REQUIRE_PAYMENT_METHOD" -> "Payment Method Required";
                case "INSUFFICIENT_ALLOWANCE" -> "Insufficient Allowance";
                case "OVERDUE_INVOICES" -> "Overdue Invoices";
                case "MEMBER_ALREADY_EXISTS" -> "Account Exists";
                case "INVALID_CREDENTIALS" -> "Login Failed";
                default -> "Request Failed";
            };
            return Store.row("code", code, "title", title, "message", getMessage(), "extra", extra);
        }

        Map<String, Object> extensions() {
            var m = new LinkedHashMap<>(extra);
            m.put("code", code);
            return m;
        }
    }

    /** A parsed request: path without the leading slash, query and form fields, multipart files, raw body. */
    static final class Req {
        final String method, path, token, body, contentType;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath().replaceAll("^/+", "");
            path = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            token = ex.getRequestHeaders().getFirst("access_token");
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] raw = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(new String(raw, StandardCharsets.UTF_8));
            if (contentType.startsWith("multipart/")) parseMultipart(raw);
            body = new String(raw, StandardCharsets.UTF_8);
        }

        String p(String key) { return params.get(key); }

        /** Values of indexed fields key[0], key[1], ... in order. */
        List<String> indexed(String key) {
            return params.entrySet().stream().filter(e -> e.getKey().matches(java.util.regex.Pattern.quote(key) + "\\[\\d+]"))
                    .sorted(java.util.Comparator.comparingInt(e -> Integer.parseInt(e.getKey().replaceAll("\\D", ""))))
                    .map(Map.Entry::getValue).toList();
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                params.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] raw) {
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) files.put(name, bytes);
                else params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
