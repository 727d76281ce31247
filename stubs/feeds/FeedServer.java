/*
 * Stand-in for the LUMI and VeiligStallen data servers, which cannot be reached here.
 * A small local HTTP server that answers the four GET requests the app makes (facility list and
 * availability of each feed, query string ignored), in the shapes FacilityInfo and FacilitiesModel
 * parse. Every request reads the facilities data file again; free places, the open state and
 * opening times are computed from it at the moment of the request.
 *
 * Data file: {"facilities": [ {
 *   "feed": "lumi" | "veilig",
 *   "id": "7-101",                 LUMI id ("<lumiOwnerId>-<lumiId>") or VeiligStallen locationid
 *   "name", "address", "postalCode", "city", "description", "locationType", "extraInfo",
 *   "latitude", "longitude",
 *   "capacity", "occupied",         free places = max(0, capacity - occupied)
 *   "message",                      optional LUMI sign text (e.g. "DRUK")
 *   "services": ["..."],            VeiligStallen only
 *   "openingHours": [ {"day": 1, "open": "0700", "close": "1900"} ]
 *                                   day 0 = Sunday .. 6 = Saturday; close at or before open runs
 *                                   past midnight, "2400" is the end of the day; no entry = always
 * } ] }
 */
package feeds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class FeedServer {
    public static final int DEFAULT_PORT = 18080;

    private static final DateTimeFormatter LUMI_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().create();

    private final HttpServer server;
    private final File dataFile;

    private FeedServer(HttpServer server, File dataFile) {
        this.server = server;
        this.dataFile = dataFile;
    }

    /** A running server on localhost:port; an UncheckedIOException when the port cannot be had. */
    public static FeedServer start(int port, File dataFile) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Feed server cannot listen on port " + port, e);
        }
        FeedServer feeds = new FeedServer(http, dataFile);
        http.createContext("/", feeds::handle);
        http.start();
        return feeds;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: FeedServer dataFile [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, new File(args[0]));
        System.out.println("Feed server on http://localhost:" + port + " serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"GET only\"}");
                return;
            }
            JsonElement body;
            LocalDateTime now = LocalDateTime.now();
            switch (path) {
                case "/lumi/facilities":
                    body = lumiFacilities(read("lumi"), now);
                    break;
                case "/lumi/availability":
                    body = lumiAvailability(read("lumi"), now);
                    break;
                case "/veilig/facilities":
                    body = veiligFacilities(read("veilig"), now);
                    break;
                case "/veilig/availability":
                    body = veiligAvailability(read("veilig"), now);
                    break;
                default:
                    send(exchange, 404, "{\"error\":\"unknown path " + path + "\"}");
                    return;
            }
            send(exchange, 200, GSON.toJson(body));
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "{\"error\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The facilities of one feed, read from the data file as it is now. */
    private List<JsonObject> read(String feed) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("facilities")) {
            JsonObject f = e.getAsJsonObject();
            if (feed.equalsIgnoreCase(str(f, "feed"))) result.add(f);
        }
        return result;
    }

    // ---- LUMI ----

    private static JsonArray lumiFacilities(List<JsonObject> list, LocalDateTime now) {
        JsonArray array = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(f, "id"));
            o.addProperty("name", str(f, "name"));
            o.addProperty("address", str(f, "address"));
            o.addProperty("totalPlaces", num(f, "capacity"));
            o.addProperty("latitude", dbl(f, "latitude"));
            o.addProperty("longitude", dbl(f, "longitude"));
            o.addProperty("time", LUMI_TIME.format(now));
            JsonArray times = new JsonArray();
            for (Change c : changes(f, now)) {
                JsonArray ev = new JsonArray();
                ev.add(LUMI_TIME.format(c.time));
                ev.add(c.open ? "open" : "closed");
                times.add(ev);
            }
            o.add("openingTimes", times);
            array.add(o);
        }
        return array;
    }

    private static JsonArray lumiAvailability(List<JsonObject> list, LocalDateTime now) {
        JsonArray array = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(f, "id"));
            o.addProperty("occupiedPlaces", occupied(f));
            o.addProperty("freePlaces", free(f));
            // The sign text: closed by its hours, else full, else the message of the data file.
            String message = str(f, "message");
            if (!isOpen(f, now)) message = "GESLOTEN";
            else if (free(f) == 0) message = "VOL";
            if (message != null) o.addProperty("message", message);
            o.addProperty("time", LUMI_TIME.format(now));
            array.add(o);
        }
        return array;
    }

    // ---- VeiligStallen ----

    private static JsonObject veiligFacilities(List<JsonObject> list, LocalDateTime now) {
        JsonArray locations = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("locationid", str(f, "id"));
            o.addProperty("name", str(f, "name"));
            o.addProperty("address", str(f, "address"));
            o.addProperty("postalcode", str(f, "postalCode"));
            o.addProperty("city", str(f, "city"));
            o.addProperty("description", str(f, "description"));
            o.addProperty("locationtype", str(f, "locationType"));
            o.addProperty("lat", dbl(f, "latitude"));
            o.addProperty("long", dbl(f, "longitude"));
            o.addProperty("capacity", num(f, "capacity"));
            o.addProperty("occupied", occupied(f));
            o.addProperty("free", free(f));
            if (f.has("services")) o.add("services", f.getAsJsonArray("services").deepCopy());
            JsonObject hours = veiligOpeningHours(f, now);
            if (str(f, "extraInfo") != null) hours.addProperty("extrainfo", str(f, "extraInfo"));
            JsonArray periods = new JsonArray();
            for (Hours h : hours(f)) {
                JsonObject period = new JsonObject();
                period.add("open", dayTime(h.day, h.open));
                int closeDay = h.close <= h.open ? (h.day + 1) % 7 : h.day;
                period.add("close", h.close == 24 * 60 ? dayTime((h.day + 1) % 7, 0) : dayTime(closeDay, h.close));
                periods.add(period);
            }
            if (periods.size() > 0) hours.add("periods", periods);
            o.add("openinghours", hours);
            locations.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("locations", locations);
        return root;
    }

    private static JsonObject veiligAvailability(List<JsonObject> list, LocalDateTime now) {
        JsonArray locations = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("locationid", str(f, "id"));
            o.addProperty("capacity", num(f, "capacity"));
            o.addProperty("occupied", occupied(f));
            o.addProperty("free", free(f));
            o.add("openinghours", veiligOpeningHours(f, now));
            locations.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("locations", locations);
        return root;
    }

    private static JsonObject veiligOpeningHours(JsonObject f, LocalDateTime now) {
        JsonObject hours = new JsonObject();
        hours.addProperty("opennow", isOpen(f, now));
        return hours;
    }

    private static JsonObject dayTime(int day, int minutes) {
        JsonObject o = new JsonObject();
        o.addProperty("day", day);
        o.addProperty("time", String.format("%02d%02d", minutes / 60, minutes % 60));
        return o;
    }

    // ---- places ----

    private static int occupied(JsonObject f) {
        return Math.max(0, Math.min(num(f, "occupied"), num(f, "capacity")));
    }

    private static int free(JsonObject f) {
        return Math.max(0, num(f, "capacity") - num(f, "occupied"));
    }

    // ---- opening hours ----

    /** One weekly opening period; open and close in minutes of the day. */
    private static final class Hours {
        final int day, open, close;

        Hours(int day, int open, int close) {
            this.day = day;
            this.open = open;
            this.close = close;
        }
    }

    private static final class Change {
        final LocalDateTime time;
        final boolean open;

        Change(LocalDateTime time, boolean open) {
            this.time = time;
            this.open = open;
        }
    }

    private static List<Hours> hours(JsonObject f) {
        List<Hours> list = new ArrayList<>();
        if (!f.has("openingHours")) return list;
        for (JsonElement e : f.getAsJsonArray("openingHours")) {
            JsonObject h = e.getAsJsonObject();
            list.add(new Hours(h.get("day").getAsInt() % 7, minutes(str(h, "open")), minutes(str(h, "close"))));
        }
        return list;
    }

    private static int minutes(String hhmm) {
        int v = Integer.parseInt(hhmm);
        return (v / 100) * 60 + v % 100;
    }

    /** The open intervals of the weekly hours that touch the days from-to, as [start, end) pairs. */
    private static List<LocalDateTime[]> intervals(List<Hours> hours, LocalDate from, LocalDate to) {
        List<LocalDateTime[]> list = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            int day = d.getDayOfWeek().getValue() % 7;
            for (Hours h : hours) {
                if (h.day != day) continue;
                LocalDateTime start = d.atStartOfDay().plusMinutes(h.open);
                LocalDateTime end = d.atStartOfDay().plusMinutes(h.close);
                if (h.close <= h.open) end = end.plusDays(1);
                list.add(new LocalDateTime[]{start, end});
            }
        }
        list.sort((a, b) -> a[0].compareTo(b[0]));
        // Join periods that touch or overlap, e.g. one ending at 24:00 and the next starting at 00:00.
        List<LocalDateTime[]> joined = new ArrayList<>();
        for (LocalDateTime[] i : list) {
            LocalDateTime[] last = joined.isEmpty() ? null : joined.get(joined.size() - 1);
            if (last != null && !i[0].isAfter(last[1])) {
                if (i[1].isAfter(last[1])) last[1] = i[1];
            } else {
                joined.add(new LocalDateTime[]{i[0], i[1]});
            }
        }
        return joined;
    }

    private static boolean isOpen(JsonObject f, LocalDateTime now) {
        List<Hours> hours = hours(f);
        if (hours.isEmpty()) return true;
        for (LocalDateTime[] i : intervals(hours, now.toLocalDate().minusDays(1), now.toLocalDate())) {
            if (!now.isBefore(i[0]) && now.isBefore(i[1])) return true;
        }
        return false;
    }

    /**
     * The last change of state at or before now followed by every change in the coming week,
     * ascending; none for a facility that is always open.
     */
    private static List<Change> changes(JsonObject f, LocalDateTime now) {
        List<Change> all = new ArrayList<>();
        List<Hours> hours = hours(f);
        if (hours.isEmpty()) return all;
        for (LocalDateTime[] i : intervals(hours, now.toLocalDate().minusDays(8), now.toLocalDate().plusDays(7))) {
            all.add(new Change(i[0], true));
            all.add(new Change(i[1], false));
        }
        List<Change> result = new ArrayList<>();
        Change last = null;
        for (Change c : all) {
            if (!c.time.isAfter(now)) last = c;
            else if (!c.time.isAfter(now.plusDays(7))) result.add(c);
        }
        if (last != null) result.add(0, last);
        return result;
    }

    // ---- data file fields ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0.0 : e.getAsDouble();
    }
}
