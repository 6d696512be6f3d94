// Stand-in for the three web APIs the app calls (sunrise-sunset, geocoding, time zone), which
// cannot be reached here. Sun times come from the sunrise equation; places and zones from a
// small table of cities. Run: java -cp target/classes webapi.WebApiStandIn PORT (0 = any free port).
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WebApiStandIn {
    /** A geocoding answer lists the table cities within this distance, nearest first. */
    static final double GEOCODE_RADIUS_KM = 150;

    static final String[][] CITIES = {
            {"Prague", "Prague", "Czechia", "50.0755", "14.4378", "Europe/Prague"},
            {"Berlin", "Berlin", "Germany", "52.5200", "13.4050", "Europe/Berlin"},
            {"Warsaw", "Masovian Voivodeship", "Poland", "52.2297", "21.0122", "Europe/Warsaw"},
            {"London", "England", "United Kingdom", "51.5074", "-0.1278", "Europe/London"},
            {"Paris", "Île-de-France", "France", "48.8566", "2.3522", "Europe/Paris"},
            {"Madrid", "Community of Madrid", "Spain", "40.4168", "-3.7038", "Europe/Madrid"},
            {"Rome", "Lazio", "Italy", "41.9028", "12.4964", "Europe/Rome"},
            {"Moscow", "Moscow", "Russia", "55.7558", "37.6173", "Europe/Moscow"},
            {"Istanbul", "Istanbul", "Turkey", "41.0082", "28.9784", "Europe/Istanbul"},
            {"Cairo", "Cairo Governorate", "Egypt", "30.0444", "31.2357", "Africa/Cairo"},
            {"Dubai", "Dubai", "United Arab Emirates", "25.2048", "55.2708", "Asia/Dubai"},
            {"Delhi", "Delhi", "India", "28.7041", "77.1025", "Asia/Kolkata"},
            {"Beijing", "Beijing", "China", "39.9042", "116.4074", "Asia/Shanghai"},
            {"Tokyo", "Tokyo", "Japan", "35.6762", "139.6503", "Asia/Tokyo"},
            {"Sydney", "New South Wales", "Australia", "-33.8688", "151.2093", "Australia/Sydney"},
            {"Auckland", "Auckland", "New Zealand", "-36.8485", "174.7633", "Pacific/Auckland"},
            {"New York", "New York", "United States", "40.7128", "-74.0060", "America/New_York"},
            {"Chicago", "Illinois", "United States", "41.8781", "-87.6298", "America/Chicago"},
            {"Los Angeles", "California", "United States", "34.0522", "-118.2437", "America/Los_Angeles"},
            {"Mexico City", "Mexico City", "Mexico", "19.4326", "-99.1332", "America/Mexico_City"},
            {"São Paulo", "São Paulo", "Brazil", "-23.5505", "-46.6333", "America/Sao_Paulo"},
            {"Buenos Aires", "Buenos Aires", "Argentina", "-34.6037", "-58.3816", "America/Argentina/Buenos_Aires"},
            {"Johannesburg", "Gauteng", "South Africa", "-26.2041", "28.0473", "Africa/Johannesburg"},
            {"Reykjavik", "Capital Region", "Iceland", "64.1466", "-21.9426", "Atlantic/Reykjavik"},
    };

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Answers only sunrise and sunset, always in the "h:mm:ss a" UTC form; the public
        // sunrise-sunset service also returns solar noon, day length and twilight times, and gives
        // ISO 8601 times when formatted=0 is asked for.
        server.createContext("/json", exchange -> answer(exchange, sun(query(exchange))));
        server.createContext("/maps/api/geocode/json", exchange -> answer(exchange, geocode(query(exchange))));
        server.createContext("/maps/api/timezone/json", exchange -> answer(exchange, timeZone(query(exchange))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return params;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /json?lat=&lng=&date=yyyy-MM-dd: UTC sunrise and sunset of that date. */
    static String sun(Map<String, String> params) {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        // A missing date parameter reaches LocalDate.parse as null and throws, where the public
        // service falls back to the current date.
        long[] times = sunriseSunset(lat, lng, params.get("date"));
        return "{\"results\":{\"sunrise\":\"" + clock(times[0]) + "\",\"sunset\":\"" + clock(times[1])
                + "\"},\"status\":\"OK\"}";
    }

    /**
     * The sunrise equation: returns the UTC instants (ms) of sunrise and sunset of a date. Where
     * the sun does not rise or set that day, both meet at the solar noon or midnight.
     */
    static long[] sunriseSunset(double lat, double lng, String date) {
        long epochDay = java.time.LocalDate.parse(date).toEpochDay();
        double n = epochDay - 10957 + 0.0008;               // days since J2000.0 at noon
        double meanSolarTime = n - lng / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * meanSolarTime) % 360);
        double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + meanSolarTime + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDeclination = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double phi = Math.toRadians(lat);
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDeclination)
                / (Math.cos(phi) * cosDeclination);
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHourAngle))));
        return new long[]{julianToMillis(transit - hourAngle / 360), julianToMillis(transit + hourAngle / 360)};
    }

    static long julianToMillis(double julianDay) {
        return Math.round((julianDay - 2440587.5) * 86400000L);
    }

    static String clock(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("h:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Table cities sorted by distance from a "LAT,LNG" location. */
    static List<String[]> byDistance(String location) {
        String[] parts = location.split(",");
        final double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
        List<String[]> cities = new ArrayList<>(java.util.Arrays.asList(CITIES));
        cities.sort((a, b) -> Double.compare(
                distanceKm(lat, lng, Double.parseDouble(a[3]), Double.parseDouble(a[4])),
                distanceKm(lat, lng, Double.parseDouble(b[3]), Double.parseDouble(b[4]))));
        return cities;
    }

    /** GET /maps/api/geocode/json?latlng=LAT,LNG: the cities near the place, nearest first. */
    static String geocode(Map<String, String> params) {
        // Lists only table cities within GEOCODE_RADIUS_KM, each with a formatted address, three
        // address components and types, and gives ZERO_RESULTS when none is that close; the public
        // geocoding service describes the address at the point itself and also returns geometry
        // and a place ID.
        String[] place = params.get("latlng").split(",");
        StringBuilder results = new StringBuilder();
        for (String[] city : byDistance(params.get("latlng"))) {
            if (distanceKm(Double.parseDouble(place[0]), Double.parseDouble(place[1]),
                    Double.parseDouble(city[3]), Double.parseDouble(city[4])) > GEOCODE_RADIUS_KM) {
                break;
            }
            if (results.length() > 0) {
                results.append(',');
            }
            results.append("{\"formatted_address\":\"").append(city[0]).append(", ").append(city[2])
                    .append("\",\"address_components\":[")
                    .append(component(city[0], "locality")).append(',')
                    .append(component(city[1], "administrative_area_level_1")).append(',')
                    .append(component(city[2], "country"))
                    .append("],\"types\":[\"locality\",\"political\"]}");
        }
        return "{\"status\":\"" + (results.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + results + "]}";
    }

    static String component(String name, String type) {
        return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + name + "\",\"types\":[\"" + type + "\",\"political\"]}";
    }

    /** GET /maps/api/timezone/json?location=LAT,LNG&timestamp=S: the nearest table city's zone. */
    static String timeZone(Map<String, String> params) {
        // The nearest table city's zone is used however far away it is, and no timeZoneName is
        // returned, unlike the public time zone service, which resolves the zone at the point and
        // names it.
        TimeZone zone = TimeZone.getTimeZone(byDistance(params.get("location")).get(0)[5]);
        long millis = Long.parseLong(params.get("timestamp")) * 1000;
        int raw = zone.getRawOffset() / 1000;
        int dst = zone.getOffset(millis) / 1000 - raw;
        return "{\"status\":\"OK\",\"rawOffset\":" + raw + ",\"dstOffset\":" + dst + ",\"timeZoneId\":\"" + zone.getID() + "\"}";
    }
}
