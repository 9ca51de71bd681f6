// Stands in for the app's backends (GalleZo API, music catalogue, video-share service, Instagram feed): one small HTTP server on 127.0.0.1 serving them from files in its data folder.
package replacement;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data folder layout:
 * <ul>
 * <li>{@code health.json} — the notice answered at /health (404 when absent).</li>
 * <li>{@code shares.jsonl} — one JSON line per /share call; /videos lists the shared videos from it.</li>
 * <li>{@code music/} — audio files of the catalogue, named "Artist - Title.ext" (or "Title.ext"), no artwork
 * ("x"); optional {@code music/filters.json}: [{"text":..,"tag":..}] offered after "All".</li>
 * <li>{@code users/<uid>.json} — users stored by /api/user/login.</li>
 * <li>{@code store/<id>/} — uploaded items: item.json and their files.</li>
 * <li>{@code projects/<name>.zip} — demo projects (type 10001); {@code <name>.png|.jpg} and {@code <name>.mp4}
 * beside it are their thumbnail and video.</li>
 * <li>{@code instagram/} — the signed-in user's Instagram photos (.jpg, .jpeg, .png), listed by name at
 * /v1/users/self/media/recent; {@code instagram/user.json} — the user ({"username":..,"full_name":..}) at
 * /v1/users/self.</li>
 * </ul>
 */
public class ReplacementServer {
    private static final int TYPE_DEMO_PROJECTS = 10001; // GlobalGalleZo.TYPEID_DEMO_PROJECTS
    private static final int PAGE_SIZE = 20;
    private static final int INSTAGRAM_PAGE_SIZE = 2;
    private static final Gson GSON = new Gson();
    private static final List<String> FILE_FOLDERS = Arrays.asList("music", "store", "projects", "instagram");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac", "3gp");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private final File data;
    private final HttpServer http;
    private final ExecutorService executor;

    private ReplacementServer(File data) throws IOException {
        this.data = data;
        data.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ReplacementServer start(File dataFolder) {
        try {
            return new ReplacementServer(dataFolder.getAbsoluteFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            List<Part> files = new ArrayList<>();
            readParams(ex, params, files);
            File health = new File(data, "health.json");
            if (path.equals("/health")) {
                if (health.isFile()) sendFile(ex, health, "application/json");
                else send(ex, 404, "text/plain", "no health.json");
            } else if (path.equals("/share")) sendJson(ex, share(params));
            else if (path.equals("/videos")) sendJson(ex, videos(params));
            else if (path.equals("/music")) sendJson(ex, music());
            else if (path.equals("/api/user/login")) sendJson(ex, login(params));
            else if (path.equals("/api/store/latest")) sendJson(ex, latest(params));
            else if (path.equals("/api/object/upload")) sendJson(ex, upload(params, files));
            else if (path.equals("/v1/users/self/media/recent")) sendJson(ex, instagramFeed(params));
            else if (path.equals("/v1/users/self")) instagramUser(ex);
            else serveStored(ex, path);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }


    /** Video share: keeps the shared video's parameters, one JSON line each. */
    private synchronized JsonObject share(Map<String, String> params) throws IOException {
        JsonObject line = GSON.toJsonTree(params).getAsJsonObject();
        line.addProperty("date_created", format(new Date().getTime()));
        try (OutputStream out = new FileOutputStream(new File(data, "shares.jsonl"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return result("ok");
    }


    /**
     * The shared videos, one each (the fields of its last share, and "shares", how often it was shared):
     * order "popular" most shared first, otherwise (and among equals) last shared first.
     */
    private synchronized JsonObject videos(Map<String, String> p) throws IOException {
        File file = new File(data, "shares.jsonl");
        Map<String, JsonObject> videos = new LinkedHashMap<>();
        for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            if (line.trim().isEmpty()) continue;
            JsonObject share = JsonParser.parseString(line).getAsJsonObject();
            String id = share.get("videoid").getAsString();
            JsonObject before = videos.remove(id);
            share.addProperty("shares", before == null ? 1 : before.get("shares").getAsInt() + 1);
            videos.put(id, share);
        }
        List<JsonObject> list = new ArrayList<>(videos.values());
        Collections.reverse(list);
        if ("popular".equals(p.get("order"))) {
            list.sort((a, b) -> Integer.compare(b.get("shares").getAsInt(), a.get("shares").getAsInt()));
        }
        JsonArray answer = new JsonArray();
        for (JsonObject video : list) answer.add(video);
        return json("result", "ok", "videos", answer);
    }


    /**
     * Instagram: the user's recent media, one image entry per picture in instagram/ (by name), its
     * URL on this server; a page at max_id (the index to start at), next_url pointing at the next page.
     */
    private JsonObject instagramFeed(Map<String, String> p) throws IOException {
        List<File> pictures = new ArrayList<>();
        for (File f : list(new File(data, "instagram"))) if (f.isFile() && IMAGES.contains(ext(f.getName()))) pictures.add(f);
        // In the Instagram API, max_id names a media id and a count parameter sets the page size;
        // this stub ignores count and pages by position, INSTAGRAM_PAGE_SIZE pictures at a time.
        // For example, max_id=2 over five pictures gives pictures 2 and 3, and the next_url then
        // carries max_id=4.
        int from = (int) number(p, "max_id", 0), to = Math.min(from + INSTAGRAM_PAGE_SIZE, pictures.size());
        JsonArray page = new JsonArray();
        for (File f : pictures.subList(Math.min(from, to), to)) {
            // Each of the three resolutions is the same file and has only a url. In Instagram's
            // answers, image entries also carry width and height, and media entries carry an id, a
            // link and a caption; none of these are set here.
            JsonObject image = json("url", fileUrl("instagram", f));
            page.add(json("type", "image", "images",
                    json("low_resolution", image, "thumbnail", image, "standard_resolution", image)));
        }
        JsonObject pagination = new JsonObject();
        if (to < pictures.size()) {
            // The access_token is never checked, whereas Instagram rejects an invalid one. Here it
            // is copied into next_url as given, and a missing token becomes the text null.
            // Instagram's pagination also has next_max_id beside next_url, but this stub answers
            // only next_url.
            pagination.addProperty("next_url", url() + "/v1/users/self/media/recent?access_token="
                    + URLEncoder.encode(String.valueOf(p.get("access_token")), "UTF-8") + "&max_id=" + to);
        }
        return json("data", page, "pagination", pagination);
    }

    /** Instagram: the user of instagram/user.json (404 when absent). */
    private void instagramUser(HttpExchange ex) throws IOException {
        File user = new File(data, "instagram/user.json");
        if (user.isFile()) sendJson(ex, json("data", read(user)));
        else send(ex, 404, "text/plain", "no instagram/user.json");
    }


    /** The music catalogue as ActivitySearchBellaLiaMusic reads it, with the files' URLs on this server. */
    private JsonObject music() throws IOException {
        File folder = new File(data, "music");
        JsonArray items = new JsonArray();
        for (File f : list(folder)) {
            String name = f.getName(), stem = stem(name), ext = ext(name);
            if (!f.isFile() || !AUDIO.contains(ext)) continue;
            int sep = stem.indexOf(" - ");
            String url = fileUrl("music", f);
            items.add(json("id", name, "title", sep > 0 ? stem.substring(sep + 3) : stem, "duration", "" + durationMillis(f),
                    "permalink_url", url, "artwork_url", "x", "stream_url", url, "download_url", url,
                    "username", sep > 0 ? stem.substring(0, sep) : "", "original_content_size", "" + f.length(),
                    "original_format", ext));
        }
        JsonArray filters = JsonParser.parseString("[{\"text\":\"All\",\"tag\":\"All\"}]").getAsJsonArray();
        File more = new File(folder, "filters.json");
        if (more.isFile()) filters.addAll(read(more).getAsJsonArray());
        return json("items", items, "filters", filters);
    }

    /** The duration in milliseconds as ffprobe reads it, 0 when it can't. */
    private static long durationMillis(File f) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", f.getPath()).redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
            p.waitFor();
            return Math.round(Double.parseDouble(out) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }


    /** GalleZo login: stores the user (a new one gets the next id) and answers it. */
    private synchronized JsonObject login(Map<String, String> p) throws IOException {
        String uid = p.get("uid");
        if (uid == null || uid.isEmpty()) return result("error");
        File folder = new File(data, "users");
        folder.mkdirs();
        File file = new File(folder, safe(uid) + ".json");
        String now = format(new Date().getTime());
        JsonObject user;
        if (file.isFile()) {
            user = read(file).getAsJsonObject();
        } else {
            String[] known = folder.list();
            user = json("id", (known == null ? 0 : known.length) + 1, "sid", uid, "date_created", now);
        }
        user.addProperty("email", p.get("email"));
        user.addProperty("nickname", p.get("displayName"));
        user.addProperty("logo", p.get("photoUrl"));
        user.addProperty("provider", p.get("providerId"));
        user.addProperty("date_updated", now);
        write(file, user);
        return json("result", "ok", "user", user);
    }

    /** Items of a type (all when none is given), newest first, a page below bottom* or above top*. */
    private JsonObject latest(Map<String, String> p) throws IOException, ParseException {
        List<JsonObject> items = new ArrayList<>();
        for (File dir : list(new File(data, "store"))) {
            if (new File(dir, "item.json").isFile()) items.add(read(new File(dir, "item.json")).getAsJsonObject());
        }
        for (File zip : list(new File(data, "projects"))) {
            if (zip.isFile() && ext(zip.getName()).equals("zip")) items.add(demoProject(zip));
        }
        String type = p.get("type");
        long bottomRank = number(p, "bottomDateRank", Long.MAX_VALUE), bottomId = number(p, "bottomId", Long.MAX_VALUE);
        long topRank = number(p, "topDateRank", Long.MIN_VALUE), topId = number(p, "topId", Long.MIN_VALUE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) {
            long rank = parse(item.get("date_rank").getAsString()), id = item.get("id").getAsLong();
            if ((type == null || type.equals(item.get("type").getAsString()))
                    && (rank < bottomRank || rank == bottomRank && id < bottomId)
                    && (rank > topRank || rank == topRank && id > topId)) {
                item.addProperty("rank", rank);
                found.add(item);
            }
        }
        found.sort((a, b) -> a.get("rank").getAsLong() != b.get("rank").getAsLong()
                ? Long.compare(b.get("rank").getAsLong(), a.get("rank").getAsLong())
                : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        int size = (int) number(p, "size", PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (JsonObject item : found.subList(0, Math.min(size, found.size()))) {
            item.remove("rank");
            page.add(item);
        }
        return json("result", "ok", "root_url", url() + "/", "store_items", page, "finishLoading", found.size() <= size);
    }

    private JsonObject demoProject(File zip) {
        String stem = stem(zip.getName());
        String date = format(zip.lastModified());
        JsonObject item = json("id", 1000000000L + (stem.hashCode() & 0x7fffffffL), "title", stem,
                "type", TYPE_DEMO_PROJECTS, "project", "projects/" + zip.getName(), "photos", new JsonArray(),
                "date_created", date, "date_rank", date);
        JsonArray thumbnails = new JsonArray();
        for (String e : new String[] {".png", ".jpg"}) {
            if (new File(zip.getParentFile(), stem + e).isFile()) thumbnails.add("projects/" + stem + e);
        }
        item.add("thumbnails", thumbnails);
        if (new File(zip.getParentFile(), stem + ".mp4").isFile()) item.addProperty("video", "projects/" + stem + ".mp4");
        return item;
    }

    /** GalleZo upload: the photos go to store/<id>/ beside item.json, which lists them for latest. */
    private synchronized JsonObject upload(Map<String, String> p, List<Part> files) throws IOException {
        String uid = p.get("uid");
        List<Part> photos = new ArrayList<>();
        for (Part part : files) if (part.name.equals("photos")) photos.add(part);
        String type = p.get("type");
        if (uid == null || photos.isEmpty() || type == null || !type.matches("-?\\d+")) return result("error");
        File store = new File(data, "store");
        long id = 1;
        for (File f : list(store)) if (f.getName().matches("\\d+")) id = Math.max(id, Long.parseLong(f.getName()) + 1);
        File dir = new File(store, "" + id);
        dir.mkdirs();
        JsonArray urls = new JsonArray();
        for (int i = 0; i < photos.size(); i++) {
            String name = i + "_" + safe(photos.get(i).filename);
            Files.write(new File(dir, name).toPath(), photos.get(i).content);
            urls.add("store/" + id + "/" + name);
        }
        String now = format(new Date().getTime());
        File userFile = new File(data, "users/" + safe(uid) + ".json");
        JsonObject user = userFile.isFile() ? read(userFile).getAsJsonObject() : new JsonObject();
        user.addProperty("sid", uid);
        JsonObject item = json("id", id, "title", p.get("title"), "type", Integer.parseInt(type), "coins", p.get("coins"),
                "user", user, "photos", urls, "thumbnails", urls, "date_created", now, "date_rank", now);
        write(new File(dir, "item.json"), item);
        return json("result", "ok", "store_item", item);
    }


    /** The URL of a file of the folder on this server. */
    private String fileUrl(String folder, File f) throws UnsupportedEncodingException {
        return url() + "/" + folder + "/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
    }

    /** The stored files themselves, only from music/, store/, projects/ and instagram/. */
    private void serveStored(HttpExchange ex, String path) throws IOException {
        File file = new File(data, path).getCanonicalFile();
        String[] segments = path.split("/");
        boolean inside = segments.length > 2 && FILE_FOLDERS.contains(segments[1])
                && file.getPath().startsWith(new File(data, segments[1]).getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        sendFile(ex, file, type == null ? "application/octet-stream" : type);
    }


    /** A file part of a multipart request. */
    private static class Part {
        final String name, filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    /** Query, url-encoded form and multipart fields into params; multipart files into files. */
    private static void readParams(HttpExchange ex, Map<String, String> params, List<Part> files) throws IOException {
        form(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] b = new byte[body.length + 2]; // "\r\n" first, so every boundary follows one
            b[0] = '\r';
            b[1] = '\n';
            System.arraycopy(body, 0, b, 2, body.length);
            for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
                int start = pos + delim.length;
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
                if (next < 0) break;
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
                Matcher name = NAME.matcher(head), filename = FILENAME.matcher(head);
                if (name.find()) {
                    if (filename.find()) files.add(new Part(name.group(1), filename.group(1), content));
                    else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    private static void form(String raw, Map<String, String> params) throws IOException {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JsonObject result(String result) {
        return json("result", result);
    }

    /** A JSON object of the given keys and values. */
    private static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }


    private static JsonElement read(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static void write(File f, JsonObject o) throws IOException {
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static long number(Map<String, String> p, String key, long otherwise) {
        return p.containsKey(key) ? Long.parseLong(p.get(key)) : otherwise;
    }

    private static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        return s.isEmpty() ? "file" : s;
    }

    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** The date format of the app's models (User, StoreItem). */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String format(long millis) {
        return dateFormat().format(new Date(millis));
    }

    private static long parse(String date) throws ParseException {
        return dateFormat().parse(date).getTime();
    }
}
