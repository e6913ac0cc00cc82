package epo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Stand-in for the EPO (A-GPS data) download server, on loopback. It serves the EPO files of the
 * folder it is given: GET /EPO_GPS_3_N.DAT gives the file, GET /EPO_GPS_3_N.MD5 its MD5 sum (from
 * an .MD5 file beside it, else computed). A request without vendor, project and device_id
 * parameters is refused with 400, an unknown file with 404.
 * Run: java epo.server.EpoServer FOLDER [PORT]; point the app's "epo_server_url" setting at it.
 */
public class EpoServer {
    private final HttpServer server;
    private final File folder;

    public EpoServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        int status = 200;
        if (query == null || !hasValue(query, "vendor") || !hasValue(query, "project") || !hasValue(query, "device_id")) {
            status = 400;
        } else if (name.toUpperCase(Locale.US).endsWith(".MD5") && !new File(folder, name).isFile()) {
            File data = new File(folder, name.substring(0, name.length() - 4) + ".DAT");
            if (data.isFile()) {
                body = (md5(Files.readAllBytes(data.toPath())) + "\n").getBytes("US-ASCII");
            }
        } else if (new File(folder, name).isFile()) {
            body = Files.readAllBytes(new File(folder, name).toPath());
        }
        if (status == 200 && body == null) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static boolean hasValue(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=") && pair.length() > key.length() + 1) {
                return true;
            }
        }
        return false;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        EpoServer server = new EpoServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8643);
        System.out.println("EPO stand-in serving " + args[0] + " at " + server.getUrl());
    }
}
