// Stand-in for the app's remote servers (the *.example hosts): one loopback HTTP server answering every endpoint from stubs/server/data.
package stubs.server;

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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Start with {@link #start()} (returns the base URL, e.g. http://127.0.0.1:PORT; set it as the system
 * property jijian.server so the app's OkHttpPool sends its requests here) and end with {@link #stop()}.
 * Lists come from the JSON files in the data folder, filtered and paged by the request's fields;
 * URLs in the answers are built from the request's Host. Packages are zipped on request from
 * data/packages/FOLDER, fonts are copies of a system font.
 */
public final class StandInServer {

    /** The SMS code the stand-in "sends" to every phone that passed the captcha step. */
    public static final String SMS_CODE = "1234";
    /** errno of the test-template list for a missing or unknown token (the app logs out on it). */
    static final int ERR_TOKEN = 40015;

    private static final String SYSTEM_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static ExecutorService executor;
    private static File dataDir;
    // Phones that passed /app/auth/gee_next, and tokens handed out by the login endpoints.
    private static final Set<String> smsPhones = ConcurrentHashMap.newKeySet();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private StandInServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            dataDir = findDataDir();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            smsPhones.clear();
            tokens.clear();
        }
    }

    /** stubs/server/data from the working directory (the project root) or from above this class's build folder. */
    private static File findDataDir() throws IOException {
        File dir = new File("stubs/server/data");
        if (dir.isDirectory()) {
            return dir;
        }
        try {
            File f = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) {
                if (new File(f, "stubs/server/data").isDirectory()) {
                    return new File(f, "stubs/server/data");
                }
            }
        } catch (Exception ignored) {
        }
        throw new IOException("stubs/server/data not found");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                String body = new String(raw, StandardCharsets.UTF_8);
                JsonObject answer = api(path, body, exchange, base);
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            byte[] file = file(path);
            if (file == null) {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(path), file);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- JSON endpoints ------------------------------------------------------------------------

    /** The answer of a JSON endpoint, or null when path is none (then it is served as a file). */
    private static JsonObject api(String path, String body, HttpExchange exchange, String base) throws Exception {
        JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String sign = exchange.getRequestHeaders().getFirst("sign");
        boolean signedPath = path.startsWith("/app/");
        if (sign != null || signedPath) {
            String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
            if (sign == null || timestamp == null || !sign.equals(md5(path + body + timestamp))) {
                return error(40100, "签名错误");
            }
        }
        switch (path) {
            case "/demo/licence/list":
                // No licence is ever granted.
                return error(40301, "没有可用的License");
            case "/source/typeface/list":
                return typefaces(req, base);
            case "/source/category/list":
                return categories(req);
            case "/source/sources/list":
                return sources(req, base);
            case "/app/auth/gee_next":
                return geeNext(req);
            case "/app/auth/check_sms":
                return checkSms(req);
            case "/app/auth/login":
                return uidLogin(req);
            case "/app/test-template/list":
                return testTemplates(req, base);
            default:
                return null;
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("errno", 0);
        o.addProperty("errormsg", "");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(int errno, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errno", errno);
        o.addProperty("errormsg", message);
        o.add("data", new JsonArray());
        return o;
    }

    /** data = {list, current_page, per_page, total} for the page asked by page / page_size (default 1 / 20). */
    private static JsonObject page(JsonObject req, JsonArray all) {
        int perPage = intField(req, "page_size", 20);
        int current = intField(req, "page", 1);
        JsonArray list = new JsonArray();
        long from = (long) (current - 1) * perPage;
        for (int i = 0; i < all.size(); i++) {
            if (i >= from && i < from + perPage) {
                list.add(all.get(i));
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("current_page", current);
        data.addProperty("per_page", perPage);
        data.addProperty("total", all.size());
        return ok(data);
    }

    private static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intField(JsonObject o, String name, int def) {
        String v = field(o, name);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** typefaces.json: [{id, name, file}] -> {id, name, url = BASE/fonts/FILE}. */
    private static JsonObject typefaces(JsonObject req, String base) throws IOException {
        JsonArray all = new JsonArray();
        for (JsonElement e : readJson("typefaces.json").getAsJsonArray()) {
            JsonObject font = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", field(font, "id"));
            item.addProperty("name", field(font, "name"));
            item.addProperty("url", base + "/fonts/" + field(font, "file"));
            all.add(item);
        }
        return page(req, all);
    }

    /** categories.json: {TYPE: [{id, name, vajra?}]}; a request's vajra keeps the categories marked with it. */
    private static JsonObject categories(JsonObject req) throws IOException {
        String type = field(req, "type");
        String vajra = field(req, "vajra");
        JsonElement forType = type == null ? null : readJson("categories.json").getAsJsonObject().get(type);
        JsonArray all = new JsonArray();
        if (forType != null) {
            for (JsonElement e : forType.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if (vajra == null || vajra.equals(field(c, "vajra"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", field(c, "id"));
                    item.addProperty("name", field(c, "name"));
                    item.addProperty("type", type);
                    all.add(item);
                }
            }
        }
        return page(req, all);
    }

    private static String categoryName(String type, String id) throws IOException {
        JsonElement forType = readJson("categories.json").getAsJsonObject().get(type);
        if (forType != null) {
            for (JsonElement e : forType.getAsJsonArray()) {
                if (id.equals(field(e.getAsJsonObject(), "id"))) {
                    return field(e.getAsJsonObject(), "name");
                }
            }
        }
        return "";
    }

    /**
     * sources.json: [{id, type, category_id, name, package, cover, demo_video?, duration?, image_num?, text_num?}]
     * filtered by the request's type and category_id (when given). url = BASE/packages/PACKAGE/NAME.zip,
     * cover_image and demo_video = BASE/media/FILE.
     */
    private static JsonObject sources(JsonObject req, String base) throws IOException {
        String type = field(req, "type");
        String categoryId = field(req, "category_id");
        JsonArray all = new JsonArray();
        for (JsonElement e : readJson("sources.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if (!String.valueOf(type).equals(field(s, "type"))
                    || (categoryId != null && !categoryId.equals(field(s, "category_id")))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", field(s, "id"));
            item.addProperty("type", type);
            item.addProperty("category_id", field(s, "category_id"));
            item.addProperty("category_name", categoryName(type, field(s, "category_id")));
            item.addProperty("name", field(s, "name"));
            item.addProperty("cover_image", base + "/media/" + field(s, "cover"));
            item.addProperty("url", base + "/packages/" + field(s, "package") + "/" + field(s, "name") + ".zip");
            if (field(s, "demo_video") != null) {
                item.addProperty("demo_video", base + "/media/" + field(s, "demo_video"));
            }
            for (String key : Arrays.asList("duration", "image_num", "text_num")) {
                if (field(s, key) != null) {
                    item.addProperty(key, field(s, key));
                }
            }
            item.addProperty("sort", String.valueOf(all.size() + 1));
            all.add(item);
        }
        return page(req, all);
    }

    /**
     * The captcha result must hold geetest_validate = md5(geetest_challenge) and geetest_seccode =
     * validate + "|jordan" (as the app's GeeTestHelper makes it); then a phone of 11 digits starting
     * with 1 is "sent" SMS_CODE.
     */
    private static JsonObject geeNext(JsonObject req) throws Exception {
        String challenge = field(req, "geetest_challenge");
        String validate = field(req, "geetest_validate");
        if (challenge == null || !md5(challenge).equals(validate) || !(validate + "|jordan").equals(field(req, "geetest_seccode"))) {
            return error(40005, "人机验证失败");
        }
        String phone = field(req, "tel_phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return error(40001, "手机号格式错误");
        }
        smsPhones.add(phone);
        return ok(new JsonObject());
    }

    private static JsonObject checkSms(JsonObject req) {
        String phone = field(req, "tel_phone");
        if (phone == null || !smsPhones.contains(phone)) {
            return error(40002, "请先获取验证码");
        }
        if (!SMS_CODE.equals(field(req, "code"))) {
            return error(40003, "验证码错误");
        }
        return token();
    }

    private static JsonObject uidLogin(JsonObject req) {
        String uid = field(req, "uid");
        if (uid == null || uid.trim().isEmpty()) {
            return error(40004, "UID不能为空");
        }
        return token();
    }

    private static JsonObject token() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return ok(data);
    }

    /** test-templates.json: [{name, package, cover, demo_video, image_num, text_num, duration_sec}], for a known token only. */
    private static JsonObject testTemplates(JsonObject req, String base) throws IOException {
        String token = field(req, "token");
        if (token == null || !tokens.contains(token)) {
            // data keeps the shape of the list answer (an object): the app reads both into one bean.
            JsonObject expired = error(ERR_TOKEN, "登录已失效，请重新登录");
            expired.add("data", new JsonObject());
            return expired;
        }
        JsonArray all = new JsonArray();
        for (JsonElement e : readJson("test-templates.json").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("template_name", field(t, "name"));
            item.addProperty("template_url", base + "/packages/" + field(t, "package") + "/" + field(t, "name") + ".zip");
            item.addProperty("template_cover_image", base + "/media/" + field(t, "cover"));
            item.addProperty("template_demo_video", base + "/media/" + field(t, "demo_video"));
            item.addProperty("image_num", field(t, "image_num"));
            item.addProperty("text_num", field(t, "text_num"));
            item.addProperty("duration_sec", intField(t, "duration_sec", 0));
            all.add(item);
        }
        return page(req, all);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JsonElement readJson(String name) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    // ---- files ---------------------------------------------------------------------------------

    /** Bytes served at path, or null: packages zipped on request, fonts, media, and the app's fixed URLs (aliases.json). */
    private static byte[] file(String path) throws IOException {
        String[] parts = path.split("/");
        // /packages/FOLDER/NAME.zip: data/packages/FOLDER zipped under the top folder NAME.
        if (parts.length == 4 && "packages".equals(parts[1]) && parts[3].endsWith(".zip")) {
            File folder = new File(dataDir, "packages/" + parts[2]);
            String name = parts[3].substring(0, parts[3].length() - 4);
            return inside(new File(dataDir, "packages"), folder) && folder.isDirectory() && !name.isEmpty() ? zip(folder, name) : null;
        }
        // /fonts/FILE: a copy of the system font under every name typefaces.json lists.
        if (parts.length == 3 && "fonts".equals(parts[1])) {
            for (JsonElement e : readJson("typefaces.json").getAsJsonArray()) {
                if (parts[2].equals(field(e.getAsJsonObject(), "file"))) {
                    return Files.readAllBytes(new File(SYSTEM_FONT).toPath());
                }
            }
            return null;
        }
        File media = new File(dataDir, "media");
        File target;
        if (path.startsWith("/media/")) {
            target = new File(media, path.substring("/media/".length()));
        } else {
            JsonElement alias = readJson("aliases.json").getAsJsonObject().get(path);
            if (alias == null) {
                return null;
            }
            target = new File(media, alias.getAsString());
        }
        return inside(media, target) && target.isFile() ? Files.readAllBytes(target.toPath()) : null;
    }

    private static boolean inside(File dir, File f) throws IOException {
        return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    private static byte[] zip(File folder, String top) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            addToZip(zip, folder, top + "/");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".otf")) return "font/otf";
        return "application/octet-stream";
    }
}
