// Stand-in for the app's servers (upload, processing, config, event log, compositions, sticker
// collection, image hosts), which can't be had here. With -Dnorvenia.server=http://127.0.0.1:PORT the
// app asks it for https://host/path as /host/path (com.norvenia.photolab.BuildConfig.server).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers the app's HTTP calls from one local server: a single handler routes each request by its
 * path to upload, processing, config, event log, the compositions API, sticker zips or plain file
 * serving. Uploaded images and processing results live in memory under /files/ names, and replies
 * point back at them, so a processing call only finds images posted earlier to this same instance.
 * Users, documents, likes and reports are kept in maps that last as long as the object, and
 * nothing is written to disk. Files and the config come from the DATA folder and are read again on
 * each request. Requests are handled one at a time, so two requests never touch the maps at once.
 */
public class StandInServer {
    /** The data folder: files served under /host/path, the config and the sticker collection. */
    public static final File DATA = new File(System.getProperty("norvenia.standin.data", "stubs/standin/data"));
    /**
     * The most documents one feed page returns; page() cuts each listing at this many.
     */
    private static final int PAGE = 10;
    /** The emotions that the processing server tells; the others are offered as alternatives. */
    private static final List<String> EMOTIONS = java.util.Arrays.asList("happy", "sad", "surprised", "angry", "neutral");

    private final HttpServer http;
    private final String base;
    /** Files posted to the upload server, and results the processing server made, by name. */
    private final Map<String, byte[]> stored = new HashMap<>();
    /** Each batch of events that the event log received. */
    public final List<String> events = new ArrayList<>();
    /**
     * Signed-in users keyed by the random token that auth hands out; the Access-Token header is
     * looked up here.
     */
    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    /**
     * Maps a provider_token to the token it got first, so signing in again with the same provider
     * token returns the same user.
     */
    private final Map<String, String> tokensBySignIn = new HashMap<>();
    /**
     * Documents by id in creation order; feed() reverses this order to list the newest first.
     */
    private final LinkedHashMap<Long, JsonObject> docs = new LinkedHashMap<>();
    /**
     * The uids that like each document; create() registers an empty set for every document, and
     * view() and feed() rely on it being there. Being a set, liking twice counts once.
     */
    private final Map<Long, Set<Integer>> likes = new HashMap<>();
    /**
     * Abuse reports as "id: text" lines, in arrival order.
     */
    public final List<String> reports = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so a deleted document's id is never reused.
     */
    private long nextDoc = 1;
    private int nextUser = 1;

    /**
     * Binds to the loopback address only; with port 0 the system picks one, and base reads the
     * port actually bound.
     */
    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        // Without an argument the server listens on port 8080.
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("stand-in server at " + s.base() + "; start the app with -Dnorvenia.server=" + s.base());
    }

    /**
     * Returns this, so construction and start chain as in main.
     */
    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address to give the app as the system property norvenia.server. */
    public String base() {
        return base;
    }

    /**
     * Synchronized, so one request runs at a time and the shared maps and counters need no other
     * locking. Routes are tried in order: a POST to any path ending in /upload.php is an upload
     * even under /files/, and any path ending in /conf.json gets the one config file whatever its
     * host. Any exception becomes a 500 whose body is the exception's text.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/upload.php") && method.equals("POST")) {
                upload(ex);
            } else if (path.startsWith("/files/")) {
                // Cuts the seven characters of "/files/" to leave the stored name that store()
                // made.
                byte[] b = stored.get(path.substring(7));
                send(ex, b == null ? 404 : 200, contentType(path), b == null ? new byte[0] : b);
            } else if (path.startsWith("/ope.example/")) {
                process(ex);
            } else if (path.endsWith("/conf.json")) {
                config(ex, path, query);
            } else if (path.startsWith("/eventlog.example/")) {
                // Appends the raw query string, still URL-encoded, or null when the request has
                // none.
                events.add(ex.getRequestURI().getRawQuery());
                System.out.println("event log: " + ex.getRequestURI().getRawQuery());
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.contains("/api/v1/")) {
                // Passes the part after /api/v1/, e.g. /h/api/v1/doc/3/like gives doc/3/like.
                api(ex, method, path.substring(path.indexOf("/api/v1/") + 8), query);
            } else if (path.endsWith("/preview.zip")) {
                previewZip(ex, path);
            } else {
                file(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    // upload: multipart part "image" is stored, its URL answered as plain text
    private void upload(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // The boundary is everything after boundary= in Content-Type; a request without that
        // header throws and is answered 500.
        byte[] image = part(body, type.substring(type.indexOf("boundary=") + 9), "image");
        if (image == null) {
            send(ex, 400, "text/plain", "no image".getBytes("UTF-8"));
            return;
        }
        // Stored under a .jpg name whatever the part holds; the reply body is the full URL under
        // base.
        send(ex, 200, "text/plain", store(image, ".jpg").getBytes("UTF-8"));
    }

    private String store(byte[] data, String ext) {
        // A random UUID name, so two uploads of the same bytes get two entries.
        String name = UUID.randomUUID() + ext;
        stored.put(name, data);
        return base + "/files/" + name;
    }

    private static byte[] part(byte[] body, String boundary, String name) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so binary image bytes survive the string
        // split unchanged.
        String s = new String(body, "ISO-8859-1");
        for (String p : s.split("--" + Pattern.quote(boundary))) {
            // Headers end at the first blank line; head > 0 skips the empty piece before the first
            // boundary and the closing "--" piece, which have none.
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
                // Drops the CRLF before the next boundary, which belongs to the delimiter and not
                // to the content.
                String content = p.substring(head + 4, p.endsWith("\r\n") ? p.length() - 2 : p.length());
                return content.getBytes("ISO-8859-1");
            }
        }
        return null;
    }

    // processing: the image_process_call document; the result is a copy of the first image
    private void process(HttpExchange ex) throws IOException {
        String doc = new String(read(ex.getRequestBody()), "UTF-8");
        // Group 1 holds the tag's attributes, such as rectf, and group 2 the URL; only the first
        // image_url is examined.
        Matcher url = Pattern.compile("<image_url([^>]*)>([^<]*)</image_url>").matcher(doc);
        Matcher template = Pattern.compile("template_name=([^;<]+);").matcher(doc);
        String error = null;
        byte[] image = null;
        if (!url.find()) {
            error = "image_url_not_found";
        } else {
            String u = url.group(2).trim();
            // Only URLs this instance handed out count; skipping base plus the seven characters of
            // /files/ leaves the stored name.
            image = u.startsWith(base + "/files/") ? stored.get(u.substring(base.length() + 7)) : null;
            if (image == null) {
                error = "image_url_not_found";
            } else if (url.group(1).contains("rectf=") && !validRect(url.group(1).replaceAll(".*rectf=\"\\(([^)]*)\\)\".*", "$1"))) {
                error = "invalid_rectangle";
            }
        }
        // Checks run in this order, so only the first failure is reported; a document without
        // template_name= skips the template check, and knownTemplates() rereads conf.json on each
        // call.
        if (error == null && template.find() && !knownTemplates().contains(template.group(1).trim())) {
            error = "no_such_template";
        }
        // Reached only with a stored image, so flat() never gets null.
        if (error == null && flat(image)) {
            error = "no_face";
        }
        // the emotion the user chose instead ("Wrong?"): the app puts its name after the images
        Matcher chosen = Pattern.compile("</image_url>([^<]*)<result_size>").matcher(doc);
        // The text between the first </image_url> and <result_size>, lower-cased; when it names
        // one of EMOTIONS it wins over the computed reading, e.g. Sad gives sad.
        String asked = chosen.find() ? chosen.group(1).trim().toLowerCase(Locale.US) : "";
        // emotion is null only when no image was found, and then error is set, so the OK branch
        // never calls title(null).
        String emotion = image == null ? null : EMOTIONS.contains(asked) ? asked : emotionOf(image);
        // An error is still sent with status 200, its underscores turned into spaces for the
        // description, e.g. no face; on success the first image is stored again under a new name
        // as the result.
        String reply = error != null
                ? "<image_process_response><status>Error</status><err_code>" + error + "</err_code><description>" + error.replace('_', ' ') + "</description></image_process_response>"
                : "<image_process_response><status>OK</status><result_url>" + store(image, ".jpg") + "</result_url>"
                + "<emotion id=\"" + emotion + "\" name=\"" + title(emotion) + "\" multi_faces=\"0\">" + alternatives(emotion) + "</emotion></image_process_response>";
        send(ex, 200, "text/xml", reply.getBytes("UTF-8"));
    }

    /** The other emotions, as the alternative names that the user may choose instead. */
    private static String alternatives(String emotion) {
        StringBuilder names = new StringBuilder();
        for (String other : EMOTIONS) {
            // For happy this gives four elements, Sad, Surprised, Angry and Neutral, in list
            // order.
            if (!other.equals(emotion)) names.append("<alternative_name>").append(title(other)).append("</alternative_name>");
        }
        return names.toString();
    }

    private static String title(String emotion) {
        // Upper-cases only the first letter, e.g. surprised gives Surprised; an empty name would
        // throw.
        return Character.toUpperCase(emotion.charAt(0)) + emotion.substring(1);
    }

    /** True for an image of one flat colour: nothing in it to find a face in. */
    private static boolean flat(byte[] image) throws IOException {
        java.awt.image.BufferedImage pixels = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
        // Bytes that ImageIO cannot decode give false, so such an upload never reports no_face.
        if (pixels == null) return false;
        int first = pixels.getRGB(0, 0);
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                // Returns at the first pixel that differs from the top-left one.
                if (pixels.getRGB(x, y) != first) return false;
            }
        }
        return true;
    }

    private static boolean validRect(String rect) {
        String[] v = rect.split(",");
        // Expects four comma-separated numbers; fewer, or text that is not a number, throws and
        // the request is answered 500.
        float l = Float.parseFloat(v[0]), t = Float.parseFloat(v[1]), r = Float.parseFloat(v[2]), b = Float.parseFloat(v[3]);
        // Edges must lie in 0..1 with left before right and top before bottom: (0.1,0.2,0.9,0.8)
        // passes, (0.5,0,0.4,1) fails because 0.5 is not below 0.4.
        return l >= 0 && t >= 0 && r <= 1 && b <= 1 && l < r && t < b;
    }

    /** Template names that the processing server knows: the legacy ids of the effects in data/conf.json. */
    private static Set<String> knownTemplates() throws IOException {
        Set<String> names = new HashSet<>();
        JsonObject conf = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, "conf.json").toPath()), "UTF-8")).getAsJsonObject();
        for (JsonElement effect : conf.getAsJsonArray("effects")) {
            // Each effect must carry a legacy_id, or the call throws.
            names.add(effect.getAsJsonObject().get("legacy_id").getAsString());
        }
        return names;
    }

    /** The plainest emotion reading: one of the names, chosen by the image's bytes. */
    private static String emotionOf(byte[] image) {
        int sum = 0;
        // Adds the bytes as unsigned values 0..255, e.g. bytes 1, 2 and 255 sum to 258.
        for (byte b : image) sum += b & 0xff;
        // 258 % 5 is 3, which picks angry; the same bytes always give the same emotion.
        return EMOTIONS.get(sum % EMOTIONS.size());
    }

    // config: HEAD gives config_id; GET answers the file (gzip on request), 304 when current
    private void config(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        File f = new File(DATA, "conf.json");
        byte[] body = Files.readAllBytes(f.toPath());
        // The id is the first 12 hex digits of the file's SHA-1, so it changes when the file's
        // content does.
        String id = sha1(body).substring(0, 12);
        ex.getResponseHeaders().set("config_id", id);
        if (ex.getRequestMethod().equals("HEAD")) {
            // HEAD carries only the config_id header; send() writes no body for HEAD.
            send(ex, 200, "application/json", null);
        } else if (id.equals(query.get("config_id"))) {
            // The client sends the id it holds as the config_id query parameter; a match means its
            // copy is current.
            send(ex, 304, "application/json", null);
        } else {
            String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (enc != null && enc.contains("gzip")) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                // The stream is closed before toByteArray so the gzip trailer is written into z.
                try (GZIPOutputStream g = new GZIPOutputStream(z)) {
                    g.write(body);
                }
                // Set only when compressed, so a client that did not ask for gzip gets plain JSON.
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                body = z.toByteArray();
            }
            send(ex, 200, "application/json", body);
        }
    }

    // sticker previews: a zip of the group's PNGs
    private void previewZip(HttpExchange ex, String path) throws IOException {
        // Index 3 is the third segment after the leading empty piece, e.g.
        // /cdn.example/stickers/cats/preview.zip gives cats.
        String group = path.split("/")[3];
        File dir = new File(DATA, "cdn.example/stickers/" + group + "/1000");
        // listFiles gives null for a missing folder, answered 404; an empty folder gives an empty
        // zip.
        File[] pngs = dir.listFiles();
        if (pngs == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File png : pngs) {
                // Entries take only the file name, so the zip is flat.
                zip.putNextEntry(new ZipEntry(png.getName()));
                zip.write(Files.readAllBytes(png.toPath()));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", out.toByteArray());
    }

    // any other file: data/<host>/<path>, with Last-Modified and If-Modified-Since
    private void file(HttpExchange ex, String path) throws IOException {
        // The decoded path is resolved under DATA, so /host/a%20b.png maps to DATA/host/a b.png.
        File f = new File(DATA, URLDecoder.decode(path, "UTF-8"));
        if (!f.isFile() || path.contains("..")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Truncated to whole seconds because the HTTP date carries no milliseconds: 12345789
        // becomes 12345000, so a client echoing Last-Modified back compares equal and gets 304.
        long modified = f.lastModified() / 1000 * 1000;
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        // The ETag is the quoted hex SHA-1 of the content.
        ex.getResponseHeaders().set("ETag", "\"" + sha1(Files.readAllBytes(f.toPath())) + "\"");
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            // Not modified since the client's date gives 304 with no body; an unparseable date
            // falls through to a full 200.
            if (since != null && http.parse(since).getTime() >= modified) {
                send(ex, 304, contentType(path), null);
                return;
            }
        } catch (java.text.ParseException ignored) {
        }
        send(ex, 200, contentType(path), Files.readAllBytes(f.toPath()));
    }

    // compositions: users, documents, likes and reports in memory
    private void api(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        // POST bodies are read as URL-encoded form fields; other methods get an empty form, so its
        // lookups give null.
        Map<String, String> form = method.equals("POST") ? form(new String(read(ex.getRequestBody()), "UTF-8")) : new HashMap<String, String>();
        // A missing header becomes the string "null" through String.valueOf, which matches no
        // issued UUID token, so me is null.
        JsonObject me = usersByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("Access-Token")));
        // Segments of the path after /api/v1/, e.g. doc/3/like gives doc, 3 and like.
        String[] p = path.split("/");
        // auth needs no token: an unknown provider_token creates a user with the next uid and the
        // name User plus that uid, e.g. User 1, while a known one returns its earlier token and
        // user.
        if (path.equals("auth")) {
            String token = tokensBySignIn.get(form.get("provider_token"));
            if (token == null) {
                token = UUID.randomUUID().toString();
                JsonObject user = new JsonObject();
                user.addProperty("uid", nextUser++);
                user.addProperty("provider", form.get("provider"));
                user.addProperty("provider_client_id", form.get("provider_token"));
                user.addProperty("name", "User " + user.get("uid"));
                user.add("liked", new JsonArray());
                tokensBySignIn.put(form.get("provider_token"), token);
                usersByToken.put(token, user);
            }
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            result.add("me", usersByToken.get(token));
            json(ex, 200, result);
        } else if (path.equals("feed") || path.equals("feed/best") || path.equals("feed/trending") || path.equals("feed/recent")) {
            // The bare feed lists in recent order; p[1] picks best, trending or recent for the
            // other three paths.
            JsonArray page = page(feed(p.length > 1 ? p[1] : "recent", null), query.get("offset_id"), me);
            // The bare feed path wraps the page in an object typed recent; the named feeds answer
            // with the array itself.
            if (path.equals("feed")) {
                JsonObject first = new JsonObject();
                first.addProperty("type", "recent");
                first.add("feed", page);
                json(ex, 200, first);
            } else {
                json(ex, 200, page);
            }
        } else if (me == null && (path.startsWith("me") || method.equals("POST") || method.equals("DELETE"))) {
            json(ex, 401, error("not authorized"));
        } else if (path.equals("me")) {
            json(ex, 200, me);
        } else if (path.equals("me/feed") || (p[0].equals("user") && p.length == 3)) {
            // user/<uid>/<anything> with exactly three segments lists that uid's documents, e.g.
            // user/2/feed gives uid 2; a non-numeric uid throws and gets 500.
            int uid = path.equals("me/feed") ? me.get("uid").getAsInt() : Integer.parseInt(p[1]);
            json(ex, 200, page(feed("recent", uid), query.get("offset_id"), me));
        } else if (path.equals("doc") && method.equals("POST")) {
            // The form field data holds the NewDoc JSON; the reply is the stored document as
            // view() shows it to its creator.
            json(ex, 200, view(create(JsonParser.parseString(form.get("data")).getAsJsonObject(), me), me));
        } else if (p[0].equals("doc") && docs.containsKey(Long.parseLong(p[1]))) {
            long id = Long.parseLong(p[1]);
            JsonObject doc = docs.get(id);
            if (p.length == 2 && method.equals("GET")) {
                json(ex, 200, view(doc, me));
            } else if (p.length == 2 && method.equals("DELETE")) {
                // Only the user whose uid created the document may delete it; anyone else gets
                // 403.
                if (doc.getAsJsonObject("user").get("id").getAsInt() != me.get("uid").getAsInt()) {
                    json(ex, 403, error("not the owner"));
                    return;
                }
                docs.remove(id);
                send(ex, 200, "application/json", new byte[0]);
            } else if (p.length == 2) {
                json(ex, 405, error("method not allowed"));
            } else if (p[2].equals("like") || p[2].equals("unlike")) {
                Set<Integer> who = likes.get(id);
                // Like adds and unlike removes the caller's uid, so repeating either leaves the
                // set unchanged.
                if (p[2].equals("like")) who.add(me.get("uid").getAsInt()); else who.remove(me.get("uid").getAsInt());
                send(ex, 200, "application/json", new byte[0]);
            } else if (p[2].equals("abuse")) {
                // Stored as id, colon and text, e.g. 3: spam.
                reports.add(id + ": " + form.get("text"));
                send(ex, 200, "application/json", new byte[0]);
            } else {
                json(ex, 404, error("unknown call"));
            }
        } else {
            json(ex, 404, error("not found"));
        }
    }

    /** A posted NewDoc (camelCase content fields) becomes a Doc in the API's snake_case. */
    private JsonObject create(JsonObject newDoc, JsonObject me) {
        JsonObject doc = new JsonObject();
        // Post-increment, so the first document gets id 1.
        long id = nextDoc++;
        doc.addProperty("id", id);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Server local time to the second, with no zone in the text.
        doc.addProperty("created_at", f.format(new Date()));
        doc.add("steps", newDoc.has("steps") ? newDoc.get("steps") : new JsonArray());
        JsonArray content = new JsonArray();
        if (newDoc.has("content")) {
            for (JsonElement e : newDoc.getAsJsonArray("content")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                // originalUrl is moved to original_url; without it the item's url doubles as the
                // original.
                c.add("original_url", c.has("originalUrl") ? c.remove("originalUrl") : c.get("url"));
                // Measured from url, not from the original; null when url is not stored here.
                c.add("original_size", size(c.get("url")));
                content.add(c);
            }
        }
        doc.add("content", content);
        // The first content item doubles as the preview; with no content the field is left out.
        if (content.size() > 0) doc.add("content_preview", content.get(0));
        doc.add("result_url", newDoc.get("result_url"));
        doc.add("result_size", size(newDoc.get("result_url")));
        JsonObject user = new JsonObject();
        user.add("id", me.get("uid"));
        user.add("name", me.get("name"));
        doc.add("user", user);
        docs.put(id, doc);
        // Every document gets its empty like set here, which view() and feed() read without a null
        // check.
        likes.put(id, new HashSet<Integer>());
        return doc;
    }

    /** {width, height} of an image that this server stores, or null. */
    private JsonObject size(JsonElement url) {
        // Anything not under base/files/, or not stored, gives b null.
        byte[] b = url == null || url.isJsonNull() || !url.getAsString().startsWith(base + "/files/") ? null
                : stored.get(url.getAsString().substring(base.length() + 7));
        try {
            java.awt.image.BufferedImage image = b == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(b));
            // Bytes that ImageIO cannot decode give null, the same as a foreign URL.
            if (image == null) return null;
            JsonObject size = new JsonObject();
            size.addProperty("width", image.getWidth());
            size.addProperty("height", image.getHeight());
            return size;
        } catch (IOException e) {
            return null;
        }
    }

    private List<JsonObject> feed(String kind, Integer uid) {
        // docs keeps creation order, so after reversing the newest comes first.
        List<JsonObject> list = new ArrayList<>(docs.values());
        java.util.Collections.reverse(list);
        if (uid != null) {
            // The uid filter takes precedence: a user's feed stays newest first and ignores kind.
            list.removeIf(d -> d.getAsJsonObject("user").get("id").getAsInt() != uid);
        } else if (kind.equals("best") || kind.equals("trending")) {
            // Most likes first; List.sort is stable, so documents with equal counts keep newest
            // first.
            list.sort((a, b) -> likes.get(b.get("id").getAsLong()).size() - likes.get(a.get("id").getAsLong()).size());
        }
        return list;
    }

    /** The documents after the one with offset_id, PAGE at most. */
    private JsonArray page(List<JsonObject> list, String offsetId, JsonObject me) {
        int from = 0;
        for (int i = 0; offsetId != null && i < list.size(); i++) {
            // from becomes the index after the matching id, e.g. ids 9, 8, 7 with offset_id 8
            // start at 7; an unknown or absent offset_id starts at the top.
            if (list.get(i).get("id").getAsString().equals(offsetId)) from = i + 1;
        }
        JsonArray out = new JsonArray();
        // At most PAGE entries, each shown as the caller sees it.
        for (int i = from; i < Math.min(list.size(), from + PAGE); i++) out.add(view(list.get(i), me));
        return out;
    }

    private JsonObject view(JsonObject doc, JsonObject me) {
        // Works on a copy, so the like count and the caller's flags never get into the stored
        // document.
        JsonObject v = doc.deepCopy();
        Set<Integer> who = likes.get(doc.get("id").getAsLong());
        v.addProperty("likes", who.size());
        JsonObject mine = new JsonObject();
        // Without a caller both flags are false.
        mine.addProperty("liked", me != null && who.contains(me.get("uid").getAsInt()));
        // Compares JSON numbers, so an owner id 3 equals uid 3.
        mine.addProperty("is_owner", me != null && doc.getAsJsonObject("user").get("id").equals(me.get("uid")));
        v.add("me", mine);
        return v;
    }

    private static JsonObject error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("error", text);
        return e;
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", new Gson().toJson(body).getBytes("UTF-8"));
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        // A null query, as for a URL without one, gives an empty map.
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            // Pairs without = or with an empty key are dropped, and URLDecoder turns + into a
            // space, e.g. a=1&b&c=x+y gives a=1 and c=x y.
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static String contentType(String path) {
        // Chosen by extension only; anything else, .zip included, is application/octet-stream.
        return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                : path.endsWith(".json") ? "application/json" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // No body for null, HEAD or 304; -1 tells HttpServer none follows, while an empty array
        // gives length 0, which HttpServer sends as chunked encoding with no data.
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD") || code == 304;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        // Closing the exchange ends it even when no body stream was opened.
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at the end of the stream, where read gives -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            // Each digest byte as two lowercase hex digits, 40 characters in all.
            for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
