// Replacement server standing in for the app's backend, written from the app's callers: the HTTP server on loopback.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One server on 127.0.0.1: the main JSON:API under /api/, the auth API under /auth/, the
 * catalogue's images under /images/, the object store under /s3/, and the Places web service under
 * /maps/api/place/. Data starts from catalogue.json and places.json in the server folder
 * (stubs/server, or the system property felt.server.dir).
 */
public final class FeltServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dir;
    private final Store store = new Store();
    private final ObjectStore objects = new ObjectStore();
    private final Api api;
    private final Auth auth;
    private final Places places;

    private FeltServer(Path dir, int port, Billing billing) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        Shop shop = new Shop(store, billing);
        api = new Api(store, shop);
        auth = new Auth(store, shop);
        places = new Places(this.dir.resolve("places.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store.loadCatalogue(this.dir.resolve("catalogue.json"), "http://127.0.0.1:" + port());
        http.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on the port (0 = a free one) with billing that declines every charge. */
    public static FeltServer start(int port) throws IOException {
        return start(port, new UnpaidBilling());
    }

    /** Starts on the port (0 = a free one) charging cards through the given billing. */
    public static FeltServer start(int port, Billing billing) throws IOException {
        return new FeltServer(Paths.get(System.getProperty("felt.server.dir", "stubs/server")), port, billing);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ ; the app's base URLs are url() + "api/" and url() + "auth/", its object store url() + "s3", Places url() + "maps/api/place". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The emails a password reset was asked for, oldest first. */
    public List<String> resetRequests() {
        List<String> emails = new ArrayList<>();
        synchronized (store) {
            for (String[] request : auth.resetRequests) {
                emails.add(request[0]);
            }
        }
        return emails;
    }

    /** While on, the object store refuses every upload (403 AccessDenied), as S3 does for a key it won't take. */
    public void refuseUploads(boolean refuse) {
        objects.refuseUploads = refuse;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        FeltServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod().toUpperCase();
            if (path.startsWith("/images/")) {
                image(ex, path.substring("/images/".length()));
                return;
            }
            if (path.startsWith("/s3/")) {
                objects.handle(ex, method, path.substring("/s3/".length()));
                return;
            }
            Api.Reply reply;
            JsonObject body;
            try {
                body = body(ex);
            } catch (JsonParseException | IllegalStateException e) {
                send(ex, Api.error(400, "Bad request", "The body is not a JSON object."));
                return;
            }
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (store) {
                if (path.startsWith("/api/")) {
                    reply = api.handle(method, segments(path.substring(5)), query(ex.getRequestURI().getRawQuery()),
                            auth.accountFor(authorization), body);
                } else if (path.startsWith("/auth/")) {
                    reply = auth.handle(method, path.substring(6).replaceAll("/+$", ""), body, authorization);
                } else if (path.startsWith("/maps/api/place/")) {
                    reply = places.handle(path.substring("/maps/api/place/".length()), query(ex.getRequestURI().getRawQuery()));
                } else {
                    reply = Api.error(404, "Not found", "Nothing is served here.");
                }
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            send(ex, Api.error(500, "Server error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static List<String> segments(String rest) {
        List<String> out = new ArrayList<>();
        for (String s : rest.split("/")) {
            if (!s.isEmpty()) {
                out.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Query keys and values, percent-decoded (so filter%5Bdraft%5D becomes filter[draft]). */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return null;
            }
            JsonElement e = JsonParser.parseString(text);
            return e.getAsJsonObject();
        }
    }

    private static void send(HttpExchange ex, Api.Reply reply) throws IOException {
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        // Places replies also get this JSON:API content type, where Google's Places service sends
        // application/json.
        ex.getResponseHeaders().set("Content-Type", "application/vnd.api+json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve("images").resolve(URLDecoder.decode(name, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(dir.resolve("images")) || !Files.isRegularFile(file)) {
            send(ex, Api.error(404, "Not found", "No such image."));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
