/*
 * The stub backend: one small HTTP server standing in for every server the app asks (the city
 * backend, the news portal, the places service, the weather and press APIs, the Graph API of the
 * Facebook stand-in, Firebase Storage, and the image hosts). The app reaches it as its HTTP proxy
 * through the JVM settings http.proxyHost / http.proxyPort, so no URL in the app changes. It
 * answers from stub-data.json and from the request, and keeps per app id the favourites, the codes
 * found, the raffle entries and the messages read, and the tokens it issued and the stored files.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each request arrives at handle on a pool thread; handle takes the host, parses the query and
 * body, and calls route, which picks an answer by host plus path. The type of that answer sets the
 * reply: null gives 404, a byte array goes as octet-stream, a Page as HTML, and anything else as
 * JSON text. A Refused carries its own status up to handle, and any other exception becomes a 500.
 * route is synchronized, so the per-app maps change under one request at a time. The single
 * instance lives in a static field, so its state carries over between tests in one JVM.
 */
public final class StubBackend {

    /**
     * Set once by start and never cleared.
     */
    private static StubBackend running;

    /**
     * Parsed stub-data.json; places, posts and events copy an entry before adding fields, so these
     * answers leave this object unchanged.
     */
    private final JSONObject data;
    private final HttpServer server;
    /**
     * App id to the dbIDs of its favourite places; a missing app id is kept under the key "null"
     * (see of).
     */
    private final Map<String, Set<String>> favorites = new HashMap<>();
    /**
     * App id to the QR codes it scanned, as a set, so scanning a code twice counts once; qrWin
     * needs at least 7.
     */
    private final Map<String, Set<String>> codesFound = new HashMap<>();
    /**
     * App id to the e-mail given at qrWin; a second entry replaces the first.
     */
    private final Map<String, String> raffleEntries = new LinkedHashMap<>();
    /**
     * App id to the number of messages at its last pageNews; messageCount subtracts it.
     */
    private final Map<String, Integer> messagesRead = new HashMap<>();
    /**
     * Tokens issued by oauth/access_token; they are never removed, and events and the news feed
     * accept only these.
     */
    private final Set<String> appTokens = new HashSet<>();
    /**
     * User token to that user's object from facebookUsers, read by /me.
     */
    private final Map<String, JSONObject> userTokens = new HashMap<>();
    /**
     * Storage objects keyed by request path alone, so requests that differ only in their query
     * share one object.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    /** Starts the backend once per JVM and points the JVM's HTTP proxy at it. */
    public static synchronized StubBackend start() throws IOException {
        if (running == null) {
            running = new StubBackend();
            // These properties cover http URLs only; https requests are not routed here by them.
            System.setProperty("http.proxyHost", "127.0.0.1");
            // Binding to port 0 lets the system pick a free port, which is read back here for the
            // proxy setting.
            System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
            // An empty list replaces the JVM default, which skips the proxy for localhost, so
            // every host goes through the stub.
            System.setProperty("http.nonProxyHosts", "");
        }
        return running;
    }

    private StubBackend() throws IOException {
        // A missing resource gives null, which readAll turns into empty bytes; parsing the empty
        // text then throws JSONException, which is reported as an IOException.
        try (InputStream in = StubBackend.class.getResourceAsStream("/stub-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("stub-data.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" receives every path of every host.
        server.createContext("/", this::handle);
        // A cached pool handles requests in parallel, while route serialises the work that touches
        // state.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // Through a proxy the client sends the absolute URI, so getHost works; a direct request
        // has only a path, so the host comes from the Host header with its port cut off, for
        // example "backend.example:8080" becomes "backend.example".
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        Map<String, String> q = query(uri.getRawQuery());
        // The body is read before routing so that storage uploads receive it.
        byte[] body = readAll(exchange.getRequestBody());
        Object answer;
        int status = 200;
        try {
            answer = route(exchange.getRequestMethod(), host, uri.getPath(), q, body);
        } catch (Refused r) {
            status = r.status;
            // JSONObject.quote escapes the message so the error text stays valid JSON.
            answer = "{\"error\":{\"message\":" + JSONObject.quote(r.getMessage()) + "}}";
        } catch (Exception e) {
            // For example, a JSONException from a key missing in the stub data, or a
            // NumberFormatException from a bad lat, ends here as a 500.
            status = 500;
            answer = "{\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}";
        }
        String type = "application/json; charset=utf-8";
        byte[] out;
        if (answer == null) {
            status = 404;
            out = new byte[0];
        } else if (answer instanceof byte[]) {
            // images go as a byte stream: the JVM's URL.getContent() would decode image/* itself,
            // where Android hands on the stream
            type = "application/octet-stream";
            out = (byte[]) answer;
        } else {
            // Page is checked before toString, because toString alone would not tell HTML from
            // JSON.
            if (answer instanceof Page)
                type = "text/html; charset=utf-8";
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange a length of -1 means no body, while 0 would mean a chunked body of any
        // length.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Object route(String method, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        String app = q.get("uniqAppID");
        // The switch key joins host and path, so the same path on another host falls through to
        // the checks after the switch.
        switch (host + path) {
            // the city backend
            case "backend.example/registApp":
                // Nothing is stored, so every later endpoint takes any app id; only a missing or
                // empty id, or the text "null", gets a new UUID.
                return new JSONObject().put("uniqAppID", known(app) ? app : UUID.randomUUID().toString());
            case "backend.example/mainConfig":
                return data.getJSONObject("mainConfig");
            case "backend.example/appKat":
                return data.getJSONArray("tiles");
            case "backend.example/search":
            case "service.example/loc-service/locationReq":
            case "service.example/loc-service/radar":
                return places(q, false);
            case "backend.example/favorites":
                return places(q, true);
            case "backend.example/favorite":
                boolean fav = Boolean.parseBoolean(q.get("fav"));
                Set<String> set = of(favorites, app);
                if (fav) set.add(q.get("placeID")); else set.remove(q.get("placeID"));
                return new JSONObject().put("placeID", q.get("placeID")).put("fav", fav);
            case "backend.example/pageNews":
                // Reading the news marks every message as read: with 5 messages, messageCount
                // gives 5 before the first pageNews and 0 after it.
                messagesRead.put(app, data.getJSONArray("messages").length());
                return posts(data.getJSONArray("messages"), null, null);
            case "backend.example/messageCount":
                Integer read = messagesRead.get(app);
                return new JSONObject().put("counter", data.getJSONArray("messages").length() - (read == null ? 0 : read));
            // the places service's events, the news app's feed and page
            case "service.example/loc-service/events":
                checkAppToken(q);
                // A missing since or until makes day parse null, which throws and is turned into a
                // 400 "bad date null".
                return new JSONObject().put("data", events(day(q.get("since")), day(q.get("until"))));
            case "newsapp.example/pi-service/json":
                checkAppToken(q);
                return posts(data.getJSONArray("feed"), day(q.get("since")), day(q.get("until")));
            case "newsapp.example/pi-service/page":
                return posts(data.getJSONArray("page"), null, null);
            // the news portal
            case "newsportal.example/api/get_recent_posts/":
            case "newsportal.example/api/get_category_posts/":
                // Without a slug every post is returned; with one, only posts whose category
                // equals it.
                return wordpress(q.get("slug"));
            case "newsportal.example/offers":
                return data.getJSONArray("offers");
            case "newsportal.example/cat":
                // A missing or unknown group gives an empty array, not a 404.
                JSONArray group = data.getJSONObject("categories").optJSONArray(q.get("group"));
                return group == null ? new JSONArray() : group;
            case "newsportal.example/qr":
                return scanned(app, q.get("code"));
            case "newsportal.example/qrCodeByUser":
                return codes(app);
            case "newsportal.example/isRegist":
                return entries(app);
            case "newsportal.example/qrWin":
                // Codes are counted per app, so seven distinct scans under the same id are needed;
                // the e-mail may be null if the query lacks it.
                if (of(codesFound, app).size() < 7)
                    throw new Refused(403, "Es fehlen noch QR-Codes");
                raffleEntries.put(app, q.get("email"));
                return entries(app);
            // outside APIs
            case "api.openweathermap.org/data/2.5/weather":
                JSONObject w = data.getJSONObject("weather");
                // Only the icon and the temperature from the stub data are sent, in the nesting
                // weather[0].icon and main.temp.
                return new JSONObject().put("weather", new JSONArray().put(new JSONObject().put("icon", w.getString("icon"))))
                        .put("main", new JSONObject().put("temp", w.getDouble("temp")));
            case "api.presseportal.de/api/article/publicservice/office/19027":
                return data.getJSONObject("presse");
            case "graph.facebook.com/oauth/access_token":
                // Each call issues a fresh token, and all of them stay valid.
                String token = "app-" + UUID.randomUUID();
                appTokens.add(token);
                return new JSONObject().put("access_token", token).put("token_type", "bearer");
            case "graph.facebook.com/login":
                // the Facebook app's part: a user token for a user of the data
                JSONObject user = find(data.getJSONArray("facebookUsers"), "id", q.get("user"));
                if (user == null)
                    throw new Refused(404, "unknown user");
                String userToken = "user-" + UUID.randomUUID();
                userTokens.put(userToken, user);
                return new JSONObject().put("access_token", userToken).put("user_id", user.getString("id"));
            case "graph.facebook.com/me":
                JSONObject profile = userTokens.get(q.get("access_token"));
                if (profile == null)
                    throw new Refused(400, "Invalid OAuth access token.");
                // putOpt leaves email out when the profile has none, because optString with a null
                // fallback then gives null.
                return new JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
                        .putOpt("email", profile.optString("email", null)).put("link", "http://facebook.example/" + profile.getString("id"))
                        .put("picture", new JSONObject().put("data", new JSONObject().put("url", profile.getString("picture"))));
        }
        // Storage is matched by host only, so every path on it is an object path.
        if (host.equals("firebasestorage.googleapis.com"))
            return storage(method, path, body);
        // Image paths get a placeholder PNG, and any other unmatched URL gets a page titled with
        // host plus path, so unknown endpoints answer 200.
        if (path.matches(".*\\.(png|jpe?g|gif)$") || path.contains("/img/"))
            return png(path);
        return new Page(host + path);
    }

    // ---- answers ----

    private JSONArray places(Map<String, String> q, boolean onlyFavorites) throws JSONException {
        String app = q.get("uniqAppID");
        // An empty term matches every place, because contains("") is always true.
        String term = q.getOrDefault("search", "").trim().toLowerCase(Locale.GERMAN);
        boolean located = q.containsKey("lat") && q.containsKey("lon");
        // A missing dist, or a dist of 0, means no radius limit.
        double dist = q.containsKey("dist") ? Double.parseDouble(q.get("dist")) : 0;
        Set<String> favs = of(favorites, app);
        JSONArray all = data.getJSONArray("places"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // The place is copied through its JSON text, so the dist and fav added below do not
            // change data.
            JSONObject place = new JSONObject(all.getJSONObject(i).toString());
            String text = (place.getString("name") + " " + place.getString("descr") + " " + place.getString("strasse") + " "
                    + place.getString("ort")).toLowerCase(Locale.GERMAN);
            // && binds tighter than ||, so a place is skipped when its text lacks the term, or
            // when only favourites are asked for and it is not one.
            if (!text.contains(term) || onlyFavorites && !favs.contains(place.getString("dbID")))
                continue;
            double metres = located ? distance(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
                    place.getDouble("lat"), place.getDouble("lon")) : 0;
            // For example, with dist 500 a place 734 m away is skipped, while without lat and lon
            // every place gets dist 0.
            if (located && dist > 0 && metres > dist)
                continue;
            result.put(place.put("dist", Math.round(metres)).put("fav", favs.contains(place.getString("dbID"))));
        }
        return result;
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371,000 m; one degree of latitude at
     * the same longitude gives about 111,195 m.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Posts with "daysAgo" and "time" turned into created_time, kept when their day is in since..until. */
    private JSONArray posts(JSONArray source, Date since, Date until) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject post = new JSONObject(source.getJSONObject(i).toString());
            // daysAgo is negated, so daysAgo 2 gives midnight two days before today.
            Date day = today(-post.getInt("daysAgo"));
            // since and until from day are midnights too, so a post dated on either bound day is
            // kept.
            if (since != null && day.before(since) || until != null && day.after(until))
                continue;
            // created_time is the day as dd.MM.yyyy followed by a space and the entry's time text.
            post.put("created_time", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(day) + " " + post.getString("time"));
            result.put(post);
        }
        return result;
    }

    /**
     * Unlike posts, both bounds are required here; route always supplies them, because day throws
     * rather than returning null.
     */
    private JSONArray events(Date since, Date until) throws JSONException {
        JSONArray source = data.getJSONArray("events"), result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject event = new JSONObject(source.getJSONObject(i).toString());
            // A positive daysFromToday gives a future day.
            Date day = today(event.getInt("daysFromToday"));
            if (day.before(since) || day.after(until))
                continue;
            // The offset is always +0100, whatever the local zone, and ":00" is appended, so a
            // time of "19:30" becomes "T19:30:00+0100".
            event.put("start_time", new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(day) + "T" + event.getString("time") + ":00+0100");
            result.put(event);
        }
        return result;
    }

    private JSONObject wordpress(String slug) throws JSONException {
        JSONArray source = data.getJSONArray("posts"), result = new JSONArray();
        for (int i = 0; i < source.length(); i++)
            if (slug == null || slug.equals(source.getJSONObject(i).getString("category")))
                result.put(source.getJSONObject(i));
        // count always equals the number of posts returned.
        return new JSONObject().put("status", "ok").put("count", result.length()).put("posts", result);
    }

    private Page scanned(String app, String code) throws JSONException {
        JSONObject qr = find(data.getJSONArray("qrCodes"), "code", code);
        // An unknown code or a missing app id still answers 200 with an explaining page.
        if (qr == null || app == null)
            return new Page("Dieser QR-Code gehört nicht zum Gewinnspiel.");
        of(codesFound, app).add(code);
        return new Page("QR-Code " + code + " gefunden: " + qr.getString("titel"));
    }

    /**
     * Found codes come back in the order of qrCodes in the data, not in the order they were
     * scanned.
     */
    private JSONArray codes(String app) throws JSONException {
        JSONArray all = data.getJSONArray("qrCodes"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (of(codesFound, app).contains(all.getJSONObject(i).getString("code")))
                result.put(all.getJSONObject(i));
        return result;
    }

    /**
     * The result holds at most one entry, since each app id keeps only one e-mail.
     */
    private JSONArray entries(String app) throws JSONException {
        JSONArray result = new JSONArray();
        if (raffleEntries.containsKey(app))
            result.put(new JSONObject().put("uniqAppID", app).put("email", raffleEntries.get(app)));
        return result;
    }

    private Object storage(String method, String path, byte[] body) throws Refused {
        switch (method) {
            // An upload replaces any object already stored at that path.
            case "PUT":
            case "POST":
                files.put(path, body);
                return new JSONObject();
            case "DELETE":
                if (files.remove(path) == null)
                    throw new Refused(404, "Object does not exist");
                return new JSONObject();
            // Every other method, GET included, reads the object; handle sends the bytes as
            // octet-stream.
            default:
                if (!files.containsKey(path))
                    throw new Refused(404, "Object does not exist");
                return files.get(path);
        }
    }

    private void checkAppToken(Map<String, String> q) throws Refused {
        // A missing token looks up null, which was never issued, so it is refused with 400.
        if (!appTokens.contains(q.get("access_token")))
            throw new Refused(400, "Invalid OAuth access token.");
    }

    /** Whether the app sent an app id (else registApp issues one). */
    private boolean known(String app) {
        return app != null && !app.equals("null") && app.length() > 0;
    }

    // ---- helpers ----

    /** A plain placeholder PNG, one solid colour chosen by its path. */
    public static byte[] png(String path) throws IOException {
        // Masking with 0x7f7f7f keeps each channel at most 127 and OR with 0x404040 lifts it to at
        // least 64, so a hash of 0 gives 0x404040 and a negative hash works too.
        int w = 32, h = 32, rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        // Each of the 32 rows has one filter byte plus 3 bytes per pixel, so the raw data is 32 ×
        // 97 = 3104 bytes.
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            // Filter type 0 (None) means the row's bytes are stored as they are.
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // Uniform rows compress far below their raw size, so a single deflate call into this
        // buffer takes the whole zlib stream, the format IDAT expects.
        byte[] buffer = new byte[raw.length + 64];
        int n = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height are 4-byte big-endian values with only the low byte set, so both must
        // stay below 256; then bit depth 8, colour type 2 (RGB), and zero compression, filter and
        // interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * A PNG chunk is the payload length, the type, the payload, then a CRC32 over type and
     * payload.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] payload) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(payload.length));
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(payload);
        out.write(t);
        out.write(payload);
        // The CRC fits in 32 bits, and the int cast keeps exactly those bits.
        out.write(int32((int) crc.getValue()));
    }

    /**
     * Big-endian byte order, as PNG requires.
     */
    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static <T> Set<T> of(Map<String, Set<T>> map, String app) {
        // String.valueOf turns a null app id into "null", so a missing id and the text "null"
        // share one set.
        return map.computeIfAbsent(String.valueOf(app), k -> new HashSet<>());
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optString(key).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    /** Midnight of today plus days. */
    static Date today(int days) {
        // Uses the default time zone, and days are added after zeroing the time, so the month and
        // year roll over correctly.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static Date day(String yyyyMMdd) throws Refused {
        try {
            // SimpleDateFormat is lenient by default, so a day out of range rolls into the next
            // month, and text after the date is ignored.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).parse(yyyyMMdd);
        } catch (Exception e) {
            throw new Refused(400, "bad date " + yyyyMMdd);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without "=" maps its key to "", and when a key repeats, the last value
                // wins.
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // URLDecoder also turns "+" into a space.
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in == null ? new byte[0] : in.readAllBytes();
    }

    /** An HTML page. */
    private static final class Page {
        private final String text;

        Page(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // The same text serves as both the title and the heading.
            return "<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1></body></html>";
        }
    }

    /**
     * The status travels with the message up to handle, which sends it as a JSON error.
     */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
