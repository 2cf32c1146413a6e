/*
 * Unlike the real services, it matches by plain substrings in catalogue order, gives every match
 * in one reply with little or no paging, and answers in JSON with fewer fields than the real
 * replies carry.
 */
package host;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cyraren.tagger.music.tag.editor.MusicTagEditorApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the online services the app asks for tags, covers and artist pictures, which the
 * host can't reach: a small HTTP server on 127.0.0.1 (an ephemeral port) answering, from the
 * catalogue file it is started with, the requests MediaUtils and albumart.search send:
 * the Spotify token endpoint (music-tag-editor.appspot.com), Spotify search (track, album; the
 * Bearer token must be one it issued and not expired), Deezer search (track, album, artist),
 * iTunes search and Last.fm album.getInfo / track.getInfo. A query matches a catalogue track when
 * each of its artist, title and album terms is found in the track's, ignoring case; with no match
 * it gives each service's "not found" reply. The covers and pictures its replies name are served
 * from its own address, as PNG images of one solid colour each, made in code.
 * The app's URLs stay as they are: rewriteUrl maps "https://HOST/PATH?QUERY" to
 * "http://127.0.0.1:PORT/HOST/PATH?QUERY", and useFor points the app's Volley queue at it.
 * Set up from a test or the start command: OnlineServicesStub.start(OnlineServicesStub.CATALOGUE);
 * OnlineServicesStub.useFor(context); and OnlineServicesStub.stop() at the end.
 */
public final class OnlineServicesStub {

    /**
     * The catalogue kept beside this file, relative to the project folder (the working directory
     * of the tests and of the start command).
     */
    public static final File CATALOGUE = new File("stubs/host/catalogue.json");

    /**
     * How long a token it issues stays valid. A test may shorten it to see a token run out.
     */
    public static long tokenLifetimeMs = 3600 * 1000;

    /**
     * Every request received, as "HOST/PATH?QUERY" with the query as sent, in arrival order.
     */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();
    private static final Pattern FIELD = Pattern.compile("(artist|track|album):");
    private static final Pattern IMAGE = Pattern.compile("/images/(cover|artist)/(\\d+)/(\\d+)x(\\d+)\\.png");

    private static HttpServer server;
    private static File catalogue;

    private OnlineServicesStub() {
    }

    /**
     * Starts the server answering from catalogueFile (read afresh for every request) and returns
     * its base address, e.g. "http://127.0.0.1:41234". A server already running is stopped first.
     */
    public static synchronized String start(File catalogueFile) throws IOException {
        stop();
        catalogue = catalogueFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", OnlineServicesStub::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "OnlineServicesStub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        issuedTokens.clear();
        requests.clear();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Replaces the app's Volley queue with one whose HurlStack sends every request to this
     * server. The old queue, if any, is stopped.
     */
    public static void useFor(Context context) {
        if (MusicTagEditorApplication.requestQueue != null) {
            MusicTagEditorApplication.requestQueue.stop();
        }
        MusicTagEditorApplication.requestQueue = Volley.newRequestQueue(context,
                new HurlStack(OnlineServicesStub::rewriteUrl));
    }

    /**
     * "https://api.deezer.com/search/track/?q=x" gives "http://127.0.0.1:PORT/api.deezer.com/
     * search/track/?q=x". Addresses on this machine are kept. Characters a URL may not hold
     * literally (the quotes of the Deezer queries) are percent-encoded, as a device's HTTP client
     * does before sending.
     */
    public static String rewriteUrl(String url) {
        int start = url.indexOf("://");
        if (server == null || start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start + 3, end);
        if (host.startsWith("127.0.0.1") || host.startsWith("localhost")) {
            return url;
        }
        String rest = url.substring(end);
        StringBuilder path = new StringBuilder(rest.startsWith("/") ? "" : "/");
        for (byte b : rest.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                path.append(String.format("%%%02X", c));
            } else {
                path.append((char) c);
            }
        }
        return baseUrl() + "/" + host + path;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(rawPath.substring(1) + (rawQuery != null ? "?" + rawQuery : ""));
        try {
            Map<String, String> params = parseQuery(rawQuery);
            int slash = rawPath.indexOf('/', 1);
            String host = slash < 0 ? rawPath.substring(1) : rawPath.substring(1, slash);
            String path = slash < 0 ? "/" : rawPath.substring(slash);
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            JSONArray tracks = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("tracks");

            // Unlike the services' pictures, each image is one flat colour, taken from the cover
            // field of the catalogue track whose index is in the path, drawn at whatever size the
            // path asks, clamped to 1 to 1000 pixels a side.
            Matcher image = IMAGE.matcher(rawPath);
            if (image.matches() && Integer.parseInt(image.group(2)) < tracks.length()) {
                int colour = Integer.parseInt(tracks.getJSONObject(Integer.parseInt(image.group(2)))
                        .getString("cover"), 16);
                int width = Math.max(1, Math.min(1000, Integer.parseInt(image.group(3))));
                int height = Math.max(1, Math.min(1000, Integer.parseInt(image.group(4))));
                send(exchange, 200, "image/png", solidPng(colour, width, height));
            } else if (host.equals("music-tag-editor.appspot.com")) {
                sendJson(exchange, 200, spotifyToken());
            } else if (host.equals("api.spotify.com") && path.equals("/v1/search")) {
                spotifySearch(exchange, params, tracks);
            } else if (host.equals("api.deezer.com") && path.startsWith("/search/")) {
                sendJson(exchange, 200, deezerSearch(path.substring("/search/".length()), params, tracks));
            } else if (host.equals("itunes.apple.com") && path.equals("/search")) {
                sendJson(exchange, 200, itunesSearch(params, tracks));
            } else if (host.equals("ws.audioscrobbler.com") && path.equals("/2.0")) {
                sendJson(exchange, 200, lastFm(params, tracks));
            } else {
                sendJson(exchange, 404, new JSONObject().put("error", "Not found: " + host + path));
            }
        } catch (Exception e) {
            try {
                sendJson(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
            } catch (JSONException ignored) {
                exchange.close();
            }
        }
    }

    // --- Spotify ---

    /**
     * The app's token service: a new random token and its expiry as epoch milliseconds.
     */
    private static JSONObject spotifyToken() throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + tokenLifetimeMs;
        issuedTokens.put(token, expiresAt);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_at", expiresAt);
    }

    private static void spotifySearch(HttpExchange exchange, Map<String, String> params, JSONArray tracks)
            throws JSONException, IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
        Long expiresAt = token != null ? issuedTokens.get(token) : null;
        if (token == null || expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            String message = token == null ? "No token provided"
                    : expiresAt == null ? "Invalid access token" : "The access token expired";
            sendJson(exchange, 401, spotifyError(401, message));
            return;
        }
        String q = params.get("q");
        String type = params.get("type");
        if (q == null || q.trim().isEmpty()) {
            sendJson(exchange, 400, spotifyError(400, "No search query"));
            return;
        }
        // Spotify takes several comma-separated types, such as track,album, and also artist and
        // playlist; anything but a single track or album is refused here with 400.
        if (!"track".equals(type) && !"album".equals(type)) {
            sendJson(exchange, 400, spotifyError(400, "Bad search type field"));
            return;
        }
        Map<String, String> fields = fields(q);
        JSONArray items = new JSONArray();
        if (type.equals("track")) {
            for (int i : find(tracks, fields.get("artist"), fields.get("track"), fields.get("album"))) {
                JSONObject track = tracks.getJSONObject(i);
                // Spotify's track objects also carry duration, popularity, uri and external links;
                // only the fields set here exist, so reading any other finds nothing.
                items.put(new JSONObject().put("id", "track" + i).put("type", "track")
                        .put("name", track.getString("title"))
                        .put("disc_number", track.getInt("disc")).put("track_number", track.getInt("track"))
                        .put("artists", spotifyArtists(track))
                        .put("album", spotifyAlbum(tracks, i)));
            }
        } else {
            for (int i : albums(tracks, find(tracks, fields.get("artist"), null, fields.get("album")))) {
                items.put(spotifyAlbum(tracks, i));
            }
        }
        // Spotify honours the limit and offset parameters and pages through next; here every match
        // comes in one page, offset and next are fixed, and limit reads 20 whatever the number of
        // items.
        JSONObject page = new JSONObject().put("href", "https://api.spotify.com/v1/search")
                .put("items", items).put("limit", 20).put("next", JSONObject.NULL).put("offset", 0)
                .put("previous", JSONObject.NULL).put("total", items.length());
        sendJson(exchange, 200, new JSONObject().put(type + "s", page));
    }

    private static JSONObject spotifyAlbum(JSONArray tracks, int i) throws JSONException {
        JSONObject track = tracks.getJSONObject(i);
        int cover = albumIndex(tracks, i);
        JSONArray images = new JSONArray();
        for (int size : new int[]{640, 300, 64}) {
            images.put(new JSONObject().put("url", imageUrl("cover", cover, size))
                    .put("height", size).put("width", size));
        }
        return new JSONObject().put("id", "album" + cover).put("type", "album")
                .put("name", track.getString("album")).put("artists", spotifyArtists(track))
                .put("release_date", track.getString("year")).put("release_date_precision", "year")
                .put("images", images);
    }

    private static JSONArray spotifyArtists(JSONObject track) throws JSONException {
        return new JSONArray().put(new JSONObject().put("type", "artist").put("name", track.getString("artist")));
    }

    private static JSONObject spotifyError(int status, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message));
    }

    // --- Deezer ---

    /**
     * kind is "track", "album" or "artist"; the first two take artist:"A" track:"T" / album:"L"
     * terms, the artist search takes the name as plain text.
     */
    private static JSONObject deezerSearch(String kind, Map<String, String> params, JSONArray tracks)
            throws JSONException {
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) {
            return new JSONObject().put("error", new JSONObject().put("type", "DataException")
                    .put("message", "no data").put("code", 800));
        }
        Map<String, String> fields = fields(q);
        JSONArray data = new JSONArray();
        if (kind.equals("track")) {
            for (int i : find(tracks, fields.get("artist"), fields.get("track"), fields.get("album"))) {
                JSONObject track = tracks.getJSONObject(i);
                data.put(new JSONObject().put("id", i + 1).put("type", "track")
                        .put("title", track.getString("title")).put("title_short", track.getString("title"))
                        .put("artist", deezerArtist(tracks, i)).put("album", deezerAlbum(tracks, i)));
            }
        } else if (kind.equals("album")) {
            for (int i : albums(tracks, find(tracks, fields.get("artist"), null, fields.get("album")))) {
                data.put(deezerAlbum(tracks, i).put("artist", deezerArtist(tracks, i)));
            }
        } else if (kind.equals("artist")) {
            List<String> seen = new ArrayList<>();
            // Deezer ranks artists by relevance; here they come in catalogue order, one per
            // distinct name containing the text.
            for (int i : find(tracks, q, null, null)) {
                String name = tracks.getJSONObject(i).getString("artist");
                if (!seen.contains(name)) {
                    seen.add(name);
                    data.put(deezerArtist(tracks, i));
                }
            }
        } else {
            return new JSONObject().put("error", new JSONObject().put("type", "DataException")
                    .put("message", "no data").put("code", 800));
        }
        // Deezer also takes an index parameter and adds a next link when more results exist; here
        // index is ignored and no next is given, so only the first limit matches can be reached.
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        JSONArray page = new JSONArray();
        for (int i = 0; i < data.length() && i < limit; i++) {
            page.put(data.get(i));
        }
        return new JSONObject().put("data", page).put("total", data.length());
    }

    private static JSONObject deezerAlbum(JSONArray tracks, int i) throws JSONException {
        int cover = albumIndex(tracks, i);
        return new JSONObject().put("id", cover + 1).put("type", "album")
                .put("title", tracks.getJSONObject(i).getString("album"))
                .put("cover", imageUrl("cover", cover, 120)).put("cover_big", imageUrl("cover", cover, 500));
    }

    private static JSONObject deezerArtist(JSONArray tracks, int i) throws JSONException {
        String name = tracks.getJSONObject(i).getString("artist");
        int first = find(tracks, name, null, null).get(0);
        return new JSONObject().put("id", first + 1).put("type", "artist").put("name", name)
                .put("picture", imageUrl("artist", first, 120))
                .put("picture_big", imageUrl("artist", first, 500));
    }

    // --- iTunes ---

    /**
     * term is plain text: a track matches when every word of it is in its artist, title or album.
     */
    private static JSONObject itunesSearch(Map<String, String> params, JSONArray tracks) throws JSONException {
        // Only term is read: the entity, media, country and limit parameters iTunes honours are
        // ignored, so every matching track is returned, not at most 50 by default.
        String term = normalise(params.get("term"));
        JSONArray results = new JSONArray();
        for (int i = 0; !term.isEmpty() && i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String text = normalise(track.getString("artist") + " " + track.getString("title") + " "
                    + track.getString("album"));
            boolean all = true;
            for (String word : term.split(" ")) {
                all &= text.contains(word);
            }
            if (all) {
                int cover = albumIndex(tracks, i);
                // Every releaseDate falls on the first of January of the catalogue year, where
                // iTunes gives the actual day.
                results.put(new JSONObject().put("wrapperType", "track").put("kind", "song")
                        .put("artistName", track.getString("artist"))
                        .put("collectionName", track.getString("album"))
                        .put("trackName", track.getString("title"))
                        .put("releaseDate", track.getString("year") + "-01-01T08:00:00Z")
                        .put("discNumber", track.getInt("disc")).put("trackNumber", track.getInt("track"))
                        .put("primaryGenreName", track.getString("genre"))
                        .put("artworkUrl60", imageUrl("cover", cover, 60))
                        .put("artworkUrl100", imageUrl("cover", cover, 100)));
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }

    // --- Last.fm ---

    /**
     * album.getInfo (album, artist) and track.getInfo (track, artist); names must match whole,
     * ignoring case. No match gives Last.fm's error 6.
     */
    private static JSONObject lastFm(Map<String, String> params, JSONArray tracks) throws JSONException {
        // Last.fm needs a valid api_key and answers in XML unless format=json is sent; here
        // neither parameter is read, replies are always JSON, and autocorrect and mbid look-ups
        // are not supported.
        String method = params.get("method");
        String artist = normalise(params.get("artist"));
        if ("album.getInfo".equals(method)) {
            String album = normalise(params.get("album"));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (!album.isEmpty() && normalise(track.getString("album")).equals(album)
                        && normalise(track.getString("artist")).equals(artist)) {
                    JSONArray albumTracks = new JSONArray();
                    for (int j : find(tracks, track.getString("artist"), null, track.getString("album"))) {
                        albumTracks.put(new JSONObject().put("name", tracks.getJSONObject(j).getString("title")));
                    }
                    return new JSONObject().put("album", new JSONObject()
                            .put("name", track.getString("album")).put("artist", track.getString("artist"))
                            .put("image", lastFmImages(albumIndex(tracks, i)))
                            .put("tracks", new JSONObject().put("track", albumTracks)));
                }
            }
            return lastFmError("Album not found");
        } else if ("track.getInfo".equals(method)) {
            String title = normalise(params.get("track"));
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (!title.isEmpty() && normalise(track.getString("title")).equals(title)
                        && normalise(track.getString("artist")).equals(artist)) {
                    // Last.fm lists several top tags; here the only tag is the catalogue genre.
                    return new JSONObject().put("track", new JSONObject()
                            .put("name", track.getString("title"))
                            .put("artist", new JSONObject().put("name", track.getString("artist")))
                            .put("album", new JSONObject().put("artist", track.getString("artist"))
                                    .put("title", track.getString("album"))
                                    .put("image", lastFmImages(albumIndex(tracks, i)))
                                    .put("@attr", new JSONObject().put("position", track.getInt("track"))))
                            .put("toptags", new JSONObject().put("tag", new JSONArray()
                                    .put(new JSONObject().put("name", track.getString("genre"))))));
                }
            }
            return lastFmError("Track not found");
        }
        // Error 3 answers any method other than the two above, including ones Last.fm does serve,
        // such as artist.getInfo.
        return new JSONObject().put("error", 3)
                .put("message", "Invalid Method - No method with that name in this package");
    }

    private static JSONArray lastFmImages(int cover) throws JSONException {
        JSONArray images = new JSONArray();
        String[] names = {"small", "medium", "large", "extralarge", "mega"};
        int[] sizes = {34, 64, 174, 300, 600};
        for (int i = 0; i < names.length; i++) {
            images.put(new JSONObject().put("#text", imageUrl("cover", cover, sizes[i])).put("size", names[i]));
        }
        return images;
    }

    private static JSONObject lastFmError(String message) throws JSONException {
        return new JSONObject().put("error", 6).put("message", message).put("links", new JSONArray());
    }

    // --- catalogue look-ups ---

    /**
     * Indexes of the tracks whose artist, title and album contain the given terms, ignoring case
     * and extra spaces. A null or empty term matches anything, but at least one term must be given.
     */
    private static List<Integer> find(JSONArray tracks, String artist, String title, String album)
            throws JSONException {
        List<Integer> found = new ArrayList<>();
        String a = normalise(artist), t = normalise(title), l = normalise(album);
        if (a.isEmpty() && t.isEmpty() && l.isEmpty()) {
            return found;
        }
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (normalise(track.getString("artist")).contains(a) && normalise(track.getString("title")).contains(t)
                    && normalise(track.getString("album")).contains(l)) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * One index per album (its first track) among the given track indexes.
     */
    private static List<Integer> albums(JSONArray tracks, List<Integer> found) throws JSONException {
        Map<Integer, Boolean> albums = new LinkedHashMap<>();
        for (int i : found) {
            albums.put(albumIndex(tracks, i), true);
        }
        return new ArrayList<>(albums.keySet());
    }

    /**
     * The index of the first catalogue track on the same album (same album and artist), whose
     * cover colour stands for the album.
     */
    private static int albumIndex(JSONArray tracks, int i) throws JSONException {
        JSONObject track = tracks.getJSONObject(i);
        for (int j = 0; j < i; j++) {
            JSONObject other = tracks.getJSONObject(j);
            if (other.getString("album").equalsIgnoreCase(track.getString("album"))
                    && other.getString("artist").equalsIgnoreCase(track.getString("artist"))) {
                return j;
            }
        }
        return i;
    }

    /**
     * "artist:Nora Vale track:Paper Harbour" (Spotify) and artist:"Nora Vale" track:"Paper Harbour"
     * (Deezer) both give {artist=Nora Vale, track=Paper Harbour}.
     */
    private static Map<String, String> fields(String q) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(q);
        List<int[]> marks = new ArrayList<>();
        while (matcher.find()) {
            marks.add(new int[]{matcher.start(), matcher.end()});
        }
        for (int i = 0; i < marks.size(); i++) {
            int end = i + 1 < marks.size() ? marks.get(i + 1)[0] : q.length();
            String value = q.substring(marks.get(i)[1], end).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            fields.put(q.substring(marks.get(i)[0], marks.get(i)[1] - 1), value);
        }
        return fields;
    }

    private static String normalise(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String imageUrl(String kind, int index, int size) {
        return baseUrl() + "/images/" + kind + "/" + index + "/" + size + "x" + size + ".png";
    }

    // --- HTTP ---

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * Replies are marked no-store, so Volley asks again every time instead of answering from its
     * cache.
     */
    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A width x height PNG (8-bit RGB) of the one colour rgb (0xRRGGBB).
     */
    private static byte[] solidPng(int rgb, int width, int height) throws IOException {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(new byte[]{8, 2, 0, 0, 0}).array());
        pngChunk(png, "IDAT", pixels.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
