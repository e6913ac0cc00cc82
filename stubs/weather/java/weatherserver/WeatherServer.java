package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the OpenWeatherMap current-weather API, on loopback: GET /data/2.5/weather?lat=
 * &lon=&appid= answers the condition set for that place (to two decimals) with setCondition, in
 * OpenWeatherMap's form ({"cod":200,"weather":[{"id","main","description"}]}); a place with no
 * condition gets cod 404, a request without appid 401.
 */
public class WeatherServer {
    private final Map<String, Integer> conditions = new HashMap<>();
    private HttpServer server;

    /** Sets the OpenWeatherMap condition id (e.g. 800 clear, 501 rain) reported for a place. */
    public synchronized void setCondition(double latitude, double longitude, int conditionId) {
        conditions.put(key(latitude, longitude), conditionId);
    }

    private static String key(double latitude, double longitude) {
        return String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
    }

    /** Starts on the port (0 picks a free one) and returns the base URL for the weather_url setting. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        int status;
        String body;
        Integer id = null;
        try {
            synchronized (this) {
                id = conditions.get(key(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
            }
        } catch (NumberFormatException | NullPointerException e) {
            // no place given: no condition
        }
        if (q.get("appid") == null || q.get("appid").isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
        } else if (id == null) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else {
            status = 200;
            String main = mainOf(id);
            body = String.format(Locale.US, "{\"cod\":200,\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"id\":%d,"
                    + "\"main\":\"%s\",\"description\":\"%s\"}]}", q.get("lat"), q.get("lon"), id, main, main.toLowerCase(Locale.US));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** OpenWeatherMap's group name of a condition id. */
    private static String mainOf(int id) {
        switch (id / 100) {
            case 2: return "Thunderstorm";
            case 3: return "Drizzle";
            case 5: return "Rain";
            case 6: return "Snow";
            case 7: return "Atmosphere";
            default: return id == 800 ? "Clear" : "Clouds";
        }
    }
}
