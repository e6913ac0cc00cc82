/*
 * Replies from a fixed list of places, with no map data behind it. A hit gives one result holding
 * only formatted_address, where Google returns address components, geometry and often several
 * results. Any non-empty key is accepted, whereas Google refuses a key it does not know.
 */
package geocodeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's reverse geocoding API, on loopback: GET /maps/api/geocode/json?latlng=
 * lat,lng&key= answers the address of the nearest place added with addPlace that lies within its
 * radius, in Google's form ({"status":"OK","results":[{"formatted_address":...}]}); no such
 * place gives ZERO_RESULTS, a request without key REQUEST_DENIED.
 */
public class GeocodeServer {
    private static final class Place {
        final double lat, lng, radiusMeters;
        final String address;

        Place(double lat, double lng, double radiusMeters, String address) {
            this.lat = lat;
            this.lng = lng;
            this.radiusMeters = radiusMeters;
            this.address = address;
        }
    }

    private final List<Place> places = new ArrayList<>();
    private HttpServer server;

    /** An address for every point within radiusMeters of (lat, lng). */
    public synchronized void addPlace(double lat, double lng, double radiusMeters, String address) {
        places.add(new Place(lat, lng, radiusMeters, address));
    }

    /** Starts on the port (0 picks a free one) and returns the base URL for the geocode_url setting. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/geocode/json", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371009 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private synchronized String lookUp(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = meters(lat, lng, p.lat, p.lng);
            if (d <= p.radiusMeters && d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best == null ? null : best.address;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        String address = null;
        try {
            // A missing or malformed latlng is answered here as ZERO_RESULTS (or REQUEST_DENIED
            // without a key), where Google answers INVALID_REQUEST.
            String[] ll = q.get("latlng").split(",");
            address = lookUp(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        } catch (RuntimeException e) {
            // no usable position: no result
        }
        String body;
        if (q.get("key") == null || q.get("key").isEmpty()) {
            body = "{\"status\":\"REQUEST_DENIED\",\"results\":[]}";
        } else if (address == null) {
            body = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        } else {
            body = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + address.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
