// Stand-in: a small working replacement of Strava's web API on loopback for the app's Strava
// client: the mobile authorize page (redirects back with a code), the token exchange and refresh,
// the athlete, manual activities and GPX uploads. It keeps what it is sent in memory.
package stravaserver;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StravaServer {

    /** An access token and what it may do. */
    static class Grant {
        final String access = UUID.randomUUID().toString();
        final String refresh = UUID.randomUUID().toString();
        final long expiresAt = System.currentTimeMillis() / 1000 + 6 * 3600;
        final List<String> scopes;

        Grant(List<String> scopes) {
            this.scopes = scopes;
        }
    }

    /** An upload: its form fields and the file's bytes as sent. */
    public static class Upload {
        public final Map<String, String> fields;
        public final byte[] file;
        public final long id;

        Upload(long id, Map<String, String> fields, byte[] file) {
            this.id = id;
            this.fields = fields;
            this.file = file;
        }
    }

    private HttpServer server;
    private final Map<String, List<String>> codes = new HashMap<>();
    private final Map<String, Grant> byAccess = new HashMap<>();
    private final Map<String, Grant> byRefresh = new HashMap<>();
    /** The manual activities created, as their form fields. */
    public final List<Map<String, String>> activities = new ArrayList<>();
    public final List<Upload> uploads = new ArrayList<>();
    private long nextId = 1000;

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
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (path.equals("/oauth/mobile/authorize")) {
                authorize(exchange);
            } else if (path.equals("/api/v3/oauth/token")) {
                token(exchange, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Grant grant = auth != null && auth.startsWith("Bearer ") ? byAccess.get(auth.substring(7)) : null;
                if (grant == null || grant.expiresAt * 1000 < System.currentTimeMillis()) {
                    error(exchange, 401, "Authorization Error", "Athlete", "access_token", "invalid");
                } else if (path.equals("/api/v3/athlete") && exchange.getRequestMethod().equals("GET")) {
                    send(exchange, 200, athlete());
                } else if (!grant.scopes.contains("activity:write")) {
                    error(exchange, 401, "Authorization Error", "AccessToken", "activity:write_permission", "missing");
                } else if (path.equals("/api/v3/activities")) {
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    activities.add(form);
                    // The created activity echoes only the posted form fields, all as strings,
                    // plus an id, whereas Strava answers with a full activity record with typed
                    // fields.
                    JSONObject activity = new JSONObject(form);
                    activity.put("id", nextId++);
                    send(exchange, 201, activity);
                } else if (path.equals("/api/v3/uploads")) {
                    upload(exchange, body, type);
                } else {
                    // Any other route ends here with 404, including routes Strava does serve, such
                    // as the GET /api/v3/uploads/{id} status poll.
                    error(exchange, 404, "Record Not Found", "resource", "path", "invalid");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        String location;
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String code = UUID.randomUUID().toString();
        List<String> scopes = new ArrayList<>(Arrays.asList("read"));
        for (String scope : query.getOrDefault("scope", "").split(",")) {
            if (!scope.isEmpty() && !scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
        codes.put(code, scopes);
        // The code is issued at once, with no approval page, and the state is always sent back
        // empty, whereas Strava first shows the athlete an approval page and returns the state
        // value the client passed.
        location = redirect + "?state=&code=" + code + "&scope=" + String.join(",", scopes);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        Grant old = null;
        List<String> scopes;
        if ("authorization_code".equals(form.get("grant_type"))) {
            scopes = codes.remove(form.get("code"));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            old = byRefresh.remove(form.get("refresh_token"));
            scopes = old != null ? old.scopes : null;
        } else {
            scopes = null;
        }
        if (scopes == null || form.get("client_id") == null || form.get("client_secret") == null) {
            error(exchange, 400, "Bad Request", "AuthorizationCode", "code", "invalid");
            return;
        }
        if (old != null) {
            byAccess.remove(old.access);
        }
        Grant grant = new Grant(scopes);
        byAccess.put(grant.access, grant);
        byRefresh.put(grant.refresh, grant);
        JSONObject json = new JSONObject()
                .put("token_type", "Bearer")
                .put("access_token", grant.access)
                .put("refresh_token", grant.refresh)
                .put("expires_at", grant.expiresAt)
                .put("expires_in", grant.expiresAt - System.currentTimeMillis() / 1000);
        if (old == null) {
            json.put("athlete", athlete());
        }
        send(exchange, 200, json);
    }

    private void upload(HttpExchange exchange, byte[] body, String type) throws IOException, JSONException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null) {
            error(exchange, 400, "Bad Request", "Upload", "file", "missing");
            return;
        }
        for (Upload earlier : uploads) {
            if (Arrays.equals(earlier.file, file)) {
                send(exchange, 400, new JSONObject().put("id", earlier.id).put("id_str", "" + earlier.id)
                        .put("error", "file.gpx.gz duplicate of activity " + earlier.id).put("status", "There was an error processing your activity."));
                return;
            }
        }
        Upload upload = new Upload(nextId++, fields, file);
        uploads.add(upload);
        send(exchange, 201, new JSONObject().put("id", upload.id).put("id_str", "" + upload.id)
                .put("external_id", fields.get("name")).put("status", "Your activity is still being processed."));
    }

    /**
     * The athlete is fixed. Every token exchange and every athlete request return this same
     * record, whereas Strava returns the athlete the token belongs to.
     */
    private static JSONObject athlete() throws JSONException {
        return new JSONObject().put("id", 4711).put("username", "").put("firstname", "Ada")
                .put("lastname", "Runner").put("sex", "F").put("country", "Norway");
    }

    private static void error(HttpExchange exchange, int status, String message, String resource, String field, String code)
            throws IOException, JSONException {
        JSONObject cause = new JSONObject().put("resource", resource).put("field", field).put("code", code);
        send(exchange, status, new JSONObject().put("message", message).put("errors", new JSONArray().put(cause)));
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
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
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
