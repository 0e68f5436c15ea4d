/*
 * Stand-in for the firmware update server, which is not to be had here: a small working one,
 * written with the JDK alone, that serves the API which DFUUpdate and DFUImpl call.
 *
 *   POST /api/dfu/v{version}/token                                 issues a token
 *   GET  /api/dfu/v{version}/release/{manufacturer}/{model}/latest   the newest zip in
 *        FOLDER/{manufacturer}/{model}/, as data.release.file_id
 *   GET  /api/dfu/v{version}/files/{id}                            that zip, to a request that
 *        carries "Authorization: Bearer {token}" with a token issued here
 *
 * Errors answer {"code": N, "data": {"message": "..."}}. Start: java stubs/UpdateServer.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern API = Pattern.compile(
            "/api/dfu/v[^/]+/(?:(token)|release/([^/]+)/([^/]+)/latest|files/([^/]+))");

    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, File> releases = new ConcurrentHashMap<>();

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        UpdateServer server = new UpdateServer(new File(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Update server on port " + port + ", releases in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Matcher path = API.matcher(exchange.getRequestURI().getPath());
        boolean get = exchange.getRequestMethod().equals("GET");
        if (!path.matches()) {
            error(exchange, 404, "Unknown path");
        } else if (path.group(1) != null && exchange.getRequestMethod().equals("POST")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"code\":200,\"data\":{\"token\":\"" + token + "\"}}");
        } else if (path.group(2) != null && get) {
            latest(exchange, path.group(2), path.group(3));
        } else if (path.group(4) != null && get) {
            file(exchange, path.group(4));
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    private void latest(HttpExchange exchange, String manufacturer, String model) throws IOException {
        File[] zips = new File(new File(folder, manufacturer), model).listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null || zips.length == 0) {
            error(exchange, 404, "No release of " + manufacturer + " " + model);
            return;
        }
        File newest = Arrays.stream(zips).max(Comparator.comparingLong(File::lastModified)).get();
        String id = UUID.randomUUID().toString();
        releases.put(id, newest);
        answer(exchange, 200, "{\"code\":200,\"data\":{\"release\":{\"file_id\":\"" + id + "\"}}}");
    }

    private void file(HttpExchange exchange, String id) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        File zip = releases.get(id);
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()))) {
            error(exchange, 401, "A valid token is needed");
        } else if (zip == null) {
            error(exchange, 404, "No file " + id);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            send(exchange, 200, Files.readAllBytes(zip.toPath()));
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        answer(exchange, code, "{\"code\":" + code + ",\"data\":{\"message\":\"" + message + "\"}}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
