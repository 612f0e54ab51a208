// Stand-in for the school's ERP server (the real one can't be had): a small working server that
// answers the app's URL paths from the seed data in stubs/server/seed.json and the state the app
// posts. Started with `mvn -q test-compile exec:java -Dexec.args=8080`, or in-process by tests with
// SchoolServer.start(0). It listens on 127.0.0.1 only.
//
// How it is put together, and where other sections plug in:
// - This class: the HTTP server, routing, the token check, parameter parsing and the JSON, HTML
//   and file answers (Request, Response). Each section is a class with a static
//   register(SchoolServer) method, listed once in SECTIONS below; add a section by writing its class
//   and adding it there.
// - In register(), a section calls
//     route(path, handler)          - the app's calls; the student comes from the Authorization
//                                     header (no or unknown token: HTTP 401, the app sees "")
//     routePublic(path, handler)    - calls made before login (no token checked)
//     routeDownload(prefix, handler) - plain GETs the app makes without the header (photos, PDFs,
//                                     attachments): the token is the path segment after the prefix,
//                                     e.g. /fees/pdf/<token>/<refno>.pdf; build such links with
//                                     Request.downloadLink()
//   Parameters come from the query string and the form body alike (Request.param).
// - Files under stubs/server/files/ are served at /files/<token>/<name>, only to the student whose
//   answer handed out that link (Request.fileLink).
// - Seed: any top-level key of seed.json, or of a module's own seed-<module>.json beside it, is there for a section to read (State.list/object);
//   relative dates ("today-3", "now-10min", ...) are already turned into real dates (see Seed).
// - State: students (passwords, security answers, device tokens), tokens, and State.stored(kind)
//   for whatever else the app posts (queries, event registrations, ...); the lastDate helpers
//   (State.changedSince/deletedSince/touch/markDeleted) serve the incremental-sync lists.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SchoolServer {

    /** The sections; each registers its paths. */
    static final List<Consumer<SchoolServer>> SECTIONS = List.of(
            AccountEndpoints::register,
            StudentEndpoints::register,
            FeesEndpoints::register,
            AcademicsEndpoints::register,
            NoticeEndpoints::register,
            HomeworkEndpoints::register,
            LogsheetEndpoints::register,
            DailyReportEndpoints::register,
            EventEndpoints::register);

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    private final HttpServer http;
    private final State state;
    private final Path dir;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> publicRoutes = new HashMap<>();
    private final Map<String, Handler> downloads = new LinkedHashMap<>();

    /** Starts a server on the loopback port (0 = any free port) with the seed in stubs/server. */
    public static SchoolServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server"));
    }

    /** dir holds seed.json and files/. */
    public static SchoolServer start(int port, Path dir) throws IOException {
        SchoolServer server = new SchoolServer(port, dir);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("School server on http://127.0.0.1:" + server.port()
                + " - type 127.0.0.1:" + server.port() + " in the app's configuration dialog");
    }

    private SchoolServer(int port, Path dir) throws IOException {
        this.dir = dir;
        this.state = new State(Seed.load(dir));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        routeDownload("/files/", req -> {
            String name = req.rest;
            if (!state.mayRead(req.student, name))
                return Response.status(404);
            return Response.file(Files.readAllBytes(dir.resolve("files").resolve(name)),
                    name.endsWith(".png") ? "image/png" : "application/octet-stream", name);
        });
        for (Consumer<SchoolServer> section : SECTIONS)
            section.accept(this);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public State state() {
        return state;
    }

    public Path dir() {
        return dir;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void routePublic(String path, Handler handler) {
        publicRoutes.put(path, handler);
    }

    /** Paths prefix + token + "/" + rest; the handler gets rest in Request.rest. */
    public void routeDownload(String prefix, Handler handler) {
        downloads.put(prefix, handler);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Response resp;
        try {
            resp = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Response.status(500);
        }
        ex.getResponseHeaders().putAll(resp.headers);
        if (resp.contentType != null)
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
        if (resp.body.length == 0 || ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.body.length));
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private Response dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parseForm(body.toString(StandardCharsets.UTF_8), params);
        }
        synchronized (state) {
            Handler handler = publicRoutes.get(path);
            if (handler != null)
                return handler.handle(new Request(this, ex, path, params, null, null, null));
            String token = ex.getRequestHeaders().getFirst("Authorization");
            String rest = null;
            handler = routes.get(path);
            if (handler == null) {
                for (Map.Entry<String, Handler> d : downloads.entrySet()) {
                    String[] parts = path.startsWith(d.getKey())
                            ? path.substring(d.getKey().length()).split("/", 2) : null;
                    if (parts != null && parts.length == 2 && !parts[1].isEmpty() && !parts[1].contains("/")) {
                        handler = d.getValue();
                        token = parts[0];
                        rest = parts[1];
                        break;
                    }
                }
            }
            if (handler == null)
                return Response.status(404);
            State.Student student = state.studentForToken(token);
            if (student == null)
                return Response.status(401);
            return handler.handle(new Request(this, ex, path, params, student, token, rest));
        }
    }

    /** Form or query text "a=1&b=x+y" into the map; keys and values are URL-decoded. */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Text escaped for HTML. */
    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A copy in which every plain value is a JSON string (the app casts them to String); null becomes "N/A". */
    public static JsonObject strings(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull())
                copy.addProperty(e.getKey(), "N/A");
            else if (v.isJsonPrimitive())
                copy.addProperty(e.getKey(), v.getAsString());
            else
                copy.add(e.getKey(), v.deepCopy());
        }
        return copy;
    }

    /** One request; student and token are null on public routes. */
    public static final class Request {
        public final SchoolServer server;
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final State.Student student;
        public final String token;
        /** For download routes: the part of the path after the token. */
        public final String rest;

        Request(SchoolServer server, HttpExchange exchange, String path, Map<String, String> params,
                State.Student student, String token, String rest) {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.params = params;
            this.student = student;
            this.token = token;
            this.rest = rest;
        }

        /** The parameter, or null when it was not sent. */
        public String param(String name) {
            return params.get(name);
        }

        public State state() {
            return server.state;
        }

        /** A link to prefix + token + "/" + rest, for a download route. */
        public String downloadLink(String prefix, String rest) {
            return prefix + token + "/" + rest;
        }

        /** The link to a file of stubs/server/files, which this student may then fetch. */
        public String fileLink(String fileName) {
            server.state.grantFile(student, fileName);
            return downloadLink("/files/", fileName);
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(JsonElement json) {
            return new Response(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** File bytes, offered for download under fileName. */
        public static Response file(byte[] data, String contentType, String fileName) {
            Response r = new Response(200, contentType, data);
            r.headers.put("Content-Disposition", List.of("attachment; filename=\"" + fileName + "\""));
            return r;
        }

        public static Response status(int status) {
            return new Response(status, null, new byte[0]);
        }

        /** A small HTML page. */
        public static Response page(String title, String body) {
            return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                    + "</title></head><body style=\"font-family:sans-serif;margin:16px\"><h2>" + esc(title) + "</h2>"
                    + body + "</body></html>");
        }
    }
}
