// Replacement for the two web APIs the app calls, which can't be reached here: the Google Maps
// Geocoding API (the ZIP code nearest to a latitude and longitude) and AvaTax's tax rates by
// postal code, answered from a small data file of ZIP codes.
// Start: java stubs/server/ApiReplacementServer.java <port> [data file]; port 0 picks a free one.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiReplacementServer {
    // A ZIP code farther than this from a location is not near it.
    private static final double NEAR_KM = 50;

    public static void main(String[] args) throws IOException {
        // Each entry: zip, latitude, longitude, total rate as a fraction.
        List<String[]> zips = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/server/zipcodes.csv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                zips.add(line.trim().split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/maps/api/geocode/json", exchange -> {
            double lat;
            double lng;
            try {
                // Only latlng is read; the real Geocoding API also requires a key and answers
                // REQUEST_DENIED without one.
                String[] latlng = query(exchange).getOrDefault("latlng", "").split(",");
                lat = Double.parseDouble(latlng[0]);
                lng = Double.parseDouble(latlng[1]);
            } catch (RuntimeException e) {
                respond(exchange, 400, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
                return;
            }
            String[] nearest = null;
            double nearestKm = NEAR_KM;
            for (String[] zip : zips) {
                double km = distanceKm(lat, lng, Double.parseDouble(zip[1]), Double.parseDouble(zip[2]));
                if (km <= nearestKm) {
                    nearest = zip;
                    nearestKm = km;
                }
            }
            // One result with just a country and a postal code; the real API returns several
            // results with formatted addresses and geometry.
            respond(exchange, 200, nearest == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"address_components\":["
                    + "{\"long_name\":\"United States\",\"short_name\":\"US\",\"types\":[\"country\",\"political\"]},"
                    + "{\"long_name\":\"" + nearest[0] + "\",\"short_name\":\"" + nearest[0] + "\",\"types\":[\"postal_code\"]}"
                    + "]}],\"status\":\"OK\"}");
        });
        server.createContext("/api/v2/taxrates/bypostalcode", exchange -> {
            String postalCode = query(exchange).getOrDefault("postalCode", "");
            for (String[] zip : zips) {
                if (zip[0].equals(postalCode)) {
                    // Only totalRate is sent, and no credentials are checked; AvaTax also lists
                    // the separate rates and requires authentication.
                    respond(exchange, 200, "{\"totalRate\":" + zip[3] + "}");
                    return;
                }
            }
            respond(exchange, 400, "{\"error\":{\"code\":\"InvalidPostalCode\",\"message\":\"No tax rates for this postal code.\"}}");
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
