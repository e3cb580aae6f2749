/*
 * Answers every request with no rate limit, unlike the public lookup service, which caps free
 * lookups per second and per day.
 */
package macvendors;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MAC vendor lookup service that the network scan asks, for runs and tests on
 * this machine: GET /{mac} answers the name of the vendor that the MAC's OUI is assigned to,
 * from Debian's ieee-data (/usr/share/ieee-data/oui.csv), and 404 when the OUI is unknown.
 * Start it with: java stubs/macvendors/MacVendorServer.java [port]
 */
public class MacVendorServer {
    public static final String OUI_FILE = "/usr/share/ieee-data/oui.csv";

    /**
     * Serves on the loopback port, a free one for 0, until stop is called on the result.
     */
    public static HttpServer start(int port) throws IOException {
        Map<String, String> vendors = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(OUI_FILE), StandardCharsets.UTF_8)) {
            List<String> columns = csv(line);
            // Registry, Assignment, Organization Name, Organization Address
            if (columns.size() > 2) {
                vendors.put(columns.get(1).toUpperCase(), columns.get(2).trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String hex = exchange.getRequestURI().getPath().replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
            String vendor = hex.length() < 6 ? null : vendors.get(hex.substring(0, 6));
            byte[] body = (vendor == null ? "Not Found" : vendor).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(vendor == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * The fields of one CSV line; a quoted field may hold commas.
     */
    private static List<String> csv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MAC vendor stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
