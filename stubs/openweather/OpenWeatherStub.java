/*
 * Answers local HTTP GETs shaped like OpenWeather's current-weather call, using a station table
 * read once in the constructor; the server starts in the constructor and runs until stop.
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for OpenWeather's current-weather call (GET /data/2.5/weather?lat=..&lon=..&units=..),
 * which can't be reached here. It serves 127.0.0.1 and answers with the reading of the station
 * nearest to lat/lon, from a data file of stations (name, latitude, longitude, °C, OpenWeather
 * condition id, description), in the units asked for: imperial °F, metric °C, else kelvin. A
 * missing or unreadable lat or lon gets HTTP 400.
 *
 * Run alone: java stubs/openweather/OpenWeatherStub.java [port] [stations file]
 */
public class OpenWeatherStub {

    public static final String PATH = "/data/2.5/weather";

    private final HttpServer server;
    private final List<String[]> stations = new ArrayList<>();

    public OpenWeatherStub(int port, Path stationsFile) throws IOException {
        for (String line : Files.readAllLines(stationsFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                stations.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    // The address to point the app's "weatherUrl" setting at.
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are answered without any appid, whereas OpenWeather itself answers 401 when the API
     * key is missing.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            respond(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong or missing lat/lon\"}");
            return;
        }
        String[] station = nearest(lat, lon);
        double celsius = Double.parseDouble(station[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32
                : units.equals("metric") ? celsius : celsius + 273.15;
        // The reply carries only coord, the weather id and description, main.temp, name and cod,
        // whereas OpenWeather's reply also has fields such as weather main and icon, humidity,
        // wind and sys.
        respond(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                station[2], station[1], station[4], station[5], temp, station[0]));
    }

    // The station with the shortest great-circle distance.
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] station : stations) {
            double lat2 = Math.toRadians(Double.parseDouble(station[1]));
            double lat1 = Math.toRadians(lat);
            double dLon = Math.toRadians(Double.parseDouble(station[2]) - lon);
            double distance = Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = station;
            }
        }
        return best;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path stations = Paths.get(args.length > 1 ? args[1] : "stubs/openweather/stations.csv");
        OpenWeatherStub stub = new OpenWeatherStub(port, stations);
        System.out.println("OpenWeather stand-in at " + stub.url());
    }
}
