// Stand-in: a small working replacement of Google Drive's REST API (v3) and its token endpoint on
// loopback, for the app's Drive backup client: token exchange and refresh, listing, folder and
// file creation (multipart upload), update, download and delete. It keeps the files in memory.
package driveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DriveServer {

    /** A stored entry: its metadata as Drive lists it and its content. */
    public static class Entry {
        public final JSONObject metadata;
        public byte[] content = new byte[0];

        Entry(JSONObject metadata) {
            this.metadata = metadata;
        }
    }

    private HttpServer server;
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** The stored entries by id. */
    public final Map<String, Entry> files = new LinkedHashMap<>();

    /** Starts on loopback (port 0 picks a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/token")) {
                token(exchange, parseForm(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
                send(exchange, 401, error(401, "Invalid Credentials"));
                return;
            }
            // The uploadType query parameter is never read, and both the upload and plain paths
            // lead to the same handling.
            String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
            if (id.isEmpty() && method.equals("GET")) {
                JSONArray list = new JSONArray();
                // Only a q of the exact form mimeType='...' is understood, unlike Drive's full
                // query language. Any other q is compared whole against each mimeType, so it
                // usually matches nothing.
                String mimeType = query.getOrDefault("q", "").replaceAll("^mimeType='(.*)'$", "$1");
                for (Entry entry : files.values()) {
                    if (!query.containsKey("q") || entry.metadata.getString("mimeType").equals(mimeType)) {
                        list.put(entry.metadata);
                    }
                }
                send(exchange, 200, new JSONObject().put("files", list));
            } else if (id.isEmpty() && method.equals("POST")) {
                JSONObject metadata = new JSONObject();
                // A new entry gets appDataFolder as its parent unless its metadata names parents.
                // Drive itself places a file with no parents in the root folder.
                metadata.put("id", UUID.randomUUID().toString().replace("-", "")).put("trashed", false)
                        .put("parents", new JSONArray().put("appDataFolder")).put("mimeType", "application/octet-stream");
                Entry entry = new Entry(metadata);
                store(entry, exchange, body);
                files.put(metadata.getString("id"), entry);
                send(exchange, 200, metadata);
            } else if (!files.containsKey(id)) {
                send(exchange, 404, error(404, "File not found: " + id));
            } else if (method.equals("PATCH")) {
                store(files.get(id), exchange, body);
                send(exchange, 200, files.get(id).metadata);
            } else if (method.equals("DELETE")) {
                files.remove(id);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                byte[] content = files.get(id).content;
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                send(exchange, 200, files.get(id).metadata);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Takes the metadata (and for a multipart upload the content) of a request into entry. */
    private static void store(Entry entry, HttpExchange exchange, byte[] body) throws JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String metadata;
        if (type != null && type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String[] parts = text.split(java.util.regex.Pattern.quote(boundary));
            metadata = part(parts[1]);
            entry.content = part(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
        } else {
            // A body that is not multipart is always taken as metadata JSON. In Drive, an
            // uploadType=media request takes the body as the file's content.
            metadata = new String(body, StandardCharsets.UTF_8);
        }
        JSONObject fields = new JSONObject(new String(metadata.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            entry.metadata.put(key, fields.get(key));
        }
    }

    private static String part(String part) {
        int split = part.indexOf("\r\n\r\n");
        return part.substring(split + 4, part.length() - 2);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String grant = form.get("grant_type");
        boolean ok = form.get("client_id") != null
                && ("authorization_code".equals(grant) && form.get("code") != null && !form.get("code").isEmpty()
                || "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token")));
        if (!ok) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        // Access tokens stay valid for as long as the server runs, even though expires_in says
        // 3600, whereas Google's expire.
        accessTokens.add(access);
        JSONObject json = new JSONObject().put("access_token", access).put("expires_in", 3600).put("token_type", "Bearer");
        if ("authorization_code".equals(grant)) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            json.put("refresh_token", refresh);
        }
        send(exchange, 200, json);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
