/*
 * Stand-in for the app's backend server (the member, timeline, chat upload, point and time
 * scripts the app calls), which can't be had. Only the JDK: com.sun.net.httpserver and ImageIO.
 * State lives in memory, uploaded files in a temp folder. Paths and reply formats follow
 * Constant / Class_point / the app's literal addresses and what the app parses.
 * Run alone: java -cp <classes> backend.BackendServer [port]   (default port 8080)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Each request is read in full, its path is stripped of leading slashes and its query decoded, and
 * route() then runs under one shared lock, so the member map, post list, point map and both
 * sequence counters only change one request at a time. Members are created on first use by
 * android_id and take a number from a shared counter on creation and on each field or picture
 * change; list sorts on these numbers (or on great-circle distance for orderby=geo). List and
 * timeline replies are JSON objects whose "datas" array holds at most PAGE rows from the offset
 * on. Stored files are served by name from their folder, and images are scaled down to JPEG when a
 * size is asked for.
 */
public class BackendServer implements AutoCloseable {

    static final int PAGE = 15;
    /** Member fields set.php keeps (as the app sends them). */
    static final List<String> FIELDS = Arrays.asList("fcm_id", "nickname", "sex", "country", "year", "msg",
            "status", "del", "length", "blood_type", "income", "sake", "tabako", "taike", "holiday");
    /** search_sex ids (Class_additional.sex: "1" male, "2" female) and the labels members hold. */
    static final Map<String, List<String>> SEX = new HashMap<>();
    /** search_country codes (Class_country) and the area labels members may hold. */
    static final Map<String, List<String>> COUNTRY = new HashMap<>();

    static {
        SEX.put("1", Arrays.asList("男性", "男", "male", "man"));
        SEX.put("2", Arrays.asList("女性", "女", "female", "woman"));
        COUNTRY.put("AU", Arrays.asList("オーストラリア", "豪州", "Australia"));
        COUNTRY.put("CA", Arrays.asList("カナダ", "Canada"));
        COUNTRY.put("CN", Arrays.asList("中国", "中華人民共和国", "China"));
        COUNTRY.put("IN", Arrays.asList("インド", "India"));
        COUNTRY.put("ID", Arrays.asList("インドネシア", "Indonesia"));
        COUNTRY.put("JP", Arrays.asList("日本", "Japan"));
        COUNTRY.put("KR", Arrays.asList("韓国", "大韓民国", "Korea", "South Korea"));
        COUNTRY.put("TW", Arrays.asList("台湾", "Taiwan"));
        COUNTRY.put("GB", Arrays.asList("イギリス", "英国", "United Kingdom", "UK", "Great Britain"));
        COUNTRY.put("US", Arrays.asList("アメリカ", "アメリカ合衆国", "米国", "United States", "USA", "America"));
    }

    static final class Member {
        final String id;
        final Map<String, String> fields = new HashMap<>();
        byte[] picture;
        Double lat, lon;
        String pref = "", ip = "";
        long created, updated, seqCreate, seqUpdate;

        Member(String id) { this.id = id; }

        String get(String k) { String v = fields.get(k); return v == null ? "" : v; }
    }

    static final class Post {
        long id;
        String from, msg, img = "", mp3 = "", mp4 = "";
        long time;
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply text(String s) { return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

        static Reply json(String s) { return new Reply(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }

        static Reply notFound() { return new Reply(404, "text/plain; charset=UTF-8", "NG".getBytes(StandardCharsets.UTF_8)); }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dir, chatDir, timelineDir;
    private final Object lock = new Object();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Integer> points = new HashMap<>();
    private long seq, postSeq;

    private BackendServer(int port) throws IOException {
        dir = Files.createTempDirectory("backend");
        chatDir = Files.createDirectories(dir.resolve("images_chat"));
        timelineDir = Files.createDirectories(dir.resolve("timeline"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend server: " + e, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseQuery(rawQuery);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null || host.isEmpty() ? baseUrl() : "http://" + host + "/";
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (lock) {
                r = route(path, rawQuery, q, body, ctype, base, ip);
            }
        } catch (RuntimeException e) {
            r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private Reply route(String path, String rawQuery, Map<String, String> q, byte[] body, String ctype,
                        String base, String ip) {
        switch (path) {
            case "member/set.php": return setMember(q, body, ip);
            case "member/list.php": return list(q, base);
            case "member/details.php": return details(q);
            case "member/img.php": return memberImage(q);
            case "member/geo.php": return geo(q);
            case "app/timeline.php": return timeline(q, base);
            case "app/set_timeline.01.php": return postTimeline(q, body, ctype);
            case "app/del_timeline.php": return delTimeline(q);
            case "app/del_timeline_all.php": return delAllTimeline(q);
            case "app/set_chat.php": return setChat(body, ctype);
            case "app/chat_img.php": return chatImage(q);
            case "app/now.php": return Reply.text(String.valueOf(System.currentTimeMillis() / 1000L));
            case "app/ip.php": return Reply.text(ip);
            case "point/now.php": return Reply.text(String.valueOf(points.getOrDefault(q.get("android_id"), 0)));
            case "point/add.php": return point(q, 1);
            case "point/remove.php": return point(q, -1);
            default:
                if (path.startsWith("app/images_chat/")) return file(chatDir, path.substring(16), 0);
                if (path.startsWith("app/timeline/")) return file(timelineDir, path.substring(13),
                        rawQuery != null && rawQuery.contains("small") ? 300 : 0);
                return Reply.notFound();
        }
    }

    // ---------------------------------------------------------------- members

    private Member member(String id) {
        return members.computeIfAbsent(id, k -> {
            Member m = new Member(k);
            m.created = System.currentTimeMillis();
            m.seqCreate = ++seq;
            m.updated = m.created;
            m.seqUpdate = m.seqCreate;
            return m;
        });
    }

    private Reply setMember(Map<String, String> q, byte[] body, String ip) {
        String id = q.get("android_id");
        if (id == null || id.isEmpty()) return Reply.text("NG");
        Member m = member(id);
        m.ip = ip;
        boolean changed = false;
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (FIELDS.contains(e.getKey())) {
                m.fields.put(e.getKey(), e.getValue());
                changed = true;
            }
        }
        if (q.size() == 1 && body.length > 0) {
            m.picture = body;
            changed = true;
        }
        if (changed) {
            m.updated = System.currentTimeMillis();
            m.seqUpdate = ++seq;
        }
        return Reply.text("OK");
    }

    private Reply geo(Map<String, String> q) {
        String id = q.get("android_id");
        if (id == null || id.isEmpty()) return Reply.text("NG");
        Member m = member(id);
        try {
            double lon = Double.parseDouble(q.getOrDefault("longitude", ""));
            double lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            m.lon = lon;
            m.lat = lat;
        } catch (NumberFormatException ignored) {
        }
        if (q.containsKey("pref")) m.pref = q.get("pref");
        return Reply.text("OK");
    }

    private static boolean matches(String value, String code, Map<String, List<String>> labels) {
        if (value.equalsIgnoreCase(code)) return true;
        List<String> l = labels.get(code.toUpperCase(Locale.ROOT));
        if (l == null) return false;
        for (String s : l) if (s.equalsIgnoreCase(value.trim())) return true;
        return false;
    }

    private Reply list(Map<String, String> q, String base) {
        String from = q.getOrDefault("from", "");
        String orderby = q.getOrDefault("orderby", "");
        String country = q.getOrDefault("search_country", "").trim();
        String sex = q.getOrDefault("search_sex", "").trim();
        int offset = parseInt(q.get("offset"));
        List<Member> found = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.id.equals(from) || !"1".equals(m.get("status")) || "1".equals(m.get("del"))) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase("ALL") && !matches(m.get("country"), country, COUNTRY)) continue;
            if (!sex.isEmpty() && !sex.equals("0") && !matches(m.get("sex"), sex, SEX)) continue;
            found.add(m);
        }
        Member me = members.get(from);
        StringBuilder sb = new StringBuilder("{\"datas\":[");
        if ("geo".equals(orderby)) {
            if (me == null || me.lat == null) {
                if (offset == 0) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String k : new String[]{"android_id", "picture_url", "nickname", "msg", "country", "pref",
                            "sex", "year", "createtime", "updatetime", "dist"}) row.put(k, "");
                    row.put("error_flag", "1");
                    row.put("error_code", 2);
                    json(sb, row);
                }
                return Reply.json(sb.append("]}").toString());
            }
            found.removeIf(m -> m.lat == null);
            found.sort(Comparator.comparingDouble(m -> km(me, m)));
        } else if ("update".equals(orderby)) {
            found.sort(Comparator.comparingLong((Member m) -> m.seqUpdate).reversed());
        } else {
            found.sort(Comparator.comparingLong((Member m) -> m.seqCreate).reversed());
        }
        int n = 0;
        for (int i = Math.max(offset, 0); i < found.size() && n < PAGE; i++, n++) {
            Member m = found.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("android_id", m.id);
            row.put("picture_url", imageUrl(base, m.id, "small"));
            row.put("nickname", m.get("nickname"));
            row.put("msg", m.get("msg"));
            row.put("country", m.get("country"));
            row.put("pref", m.pref);
            row.put("sex", m.get("sex"));
            row.put("year", m.get("year"));
            row.put("createtime", time(m.created));
            row.put("updatetime", time(m.updated));
            row.put("dist", "geo".equals(orderby) ? String.format(Locale.ROOT, "%.1f", km(me, m)) : "");
            row.put("error_flag", "0");
            row.put("error_code", 0);
            if (n > 0) sb.append(',');
            json(sb, row);
        }
        return Reply.json(sb.append("]}").toString());
    }

    private Reply details(Map<String, String> q) {
        Member m = members.get(q.getOrDefault("android_id", ""));
        StringBuilder sb = new StringBuilder("{\"datas\":[");
        if (m != null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("android_id", m.id);
            row.put("fcm_id", m.get("fcm_id"));
            row.put("ip", m.ip);
            row.put("picture", m.picture != null ? "1" : "0");
            row.put("nickname", m.get("nickname"));
            row.put("msg", m.get("msg"));
            row.put("pref", m.pref);
            row.put("sex", m.get("sex"));
            row.put("year", m.get("year"));
            row.put("length", m.get("length"));
            row.put("bloodtype", m.get("blood_type"));
            row.put("income", m.get("income"));
            row.put("sake", m.get("sake"));
            row.put("tabako", m.get("tabako"));
            row.put("taike", m.get("taike"));
            row.put("holiday", m.get("holiday"));
            row.put("updatetime", time(m.updated));
            row.put("createtime", time(m.created));
            json(sb, row);
        }
        return Reply.json(sb.append("]}").toString());
    }

    private Reply memberImage(Map<String, String> q) {
        Member m = members.get(q.getOrDefault("android_id", ""));
        int max = "big".equals(q.get("size")) ? 800 : 200;
        if (m != null && m.picture != null) {
            byte[] scaled = scale(m.picture, max);
            return new Reply(200, "image/jpeg", scaled != null ? scaled : m.picture);
        }
        BufferedImage img = new BufferedImage(max / 2, max / 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xC8, 0xC8, 0xC8));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return new Reply(200, "image/jpeg", jpeg(img));
    }

    static String imageUrl(String base, String id, String size) {
        return base + "member/img.php?size=" + size + "&android_id=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    static double km(Member a, Member b) {
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double dp = p2 - p1, dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---------------------------------------------------------------- timeline

    private Reply timeline(Map<String, String> q, String base) {
        int offset = Math.max(parseInt(q.get("offset")), 0);
        List<Post> sorted = new ArrayList<>(posts);
        sorted.sort(Comparator.comparingLong((Post p) -> p.id).reversed());
        StringBuilder sb = new StringBuilder("{\"datas\":[");
        int n = 0;
        for (int i = offset; i < sorted.size() && n < PAGE; i++, n++) {
            Post p = sorted.get(i);
            Member m = members.get(p.from);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(p.id));
            row.put("android_id", p.from);
            row.put("msg", p.msg);
            row.put("nickname", m == null ? "" : m.get("nickname"));
            row.put("pref", m == null ? "" : m.pref);
            row.put("sex", m == null ? "" : m.get("sex"));
            row.put("year", m == null ? "" : m.get("year"));
            row.put("createtime", time(p.time));
            row.put("member_img_path", m != null && m.picture != null ? imageUrl(base, p.from, "small") : "");
            row.put("path_img", p.img.isEmpty() ? "" : base + "app/timeline/" + p.img);
            row.put("path_mp3", p.mp3.isEmpty() ? "" : base + "app/timeline/" + p.mp3);
            row.put("path_mp4", p.mp4.isEmpty() ? "" : base + "app/timeline/" + p.mp4);
            if (n > 0) sb.append(',');
            json(sb, row);
        }
        return Reply.json(sb.append("]}").toString());
    }

    private Reply postTimeline(Map<String, String> q, byte[] body, String ctype) {
        Map<String, String> fields = new HashMap<>(q);
        List<Part> parts = parseBody(body, ctype, fields);
        String from = fields.getOrDefault("from", "");
        if (from.isEmpty()) return Reply.text("NG");
        Post p = new Post();
        p.id = ++postSeq;
        p.from = from;
        p.msg = fields.getOrDefault("msg", "");
        p.time = System.currentTimeMillis();
        for (Part part : parts) {
            if (part.filename == null || safeName(part.filename).isEmpty()) continue;
            String name = p.id + "_" + safeName(part.filename);
            String ext = ext(part.filename), type = part.type == null ? "" : part.type;
            if (ext.equals("mp3") || type.startsWith("audio/")) p.mp3 = name;
            else if (ext.equals("mp4") || type.startsWith("video/")) p.mp4 = name;
            else p.img = name;
            write(timelineDir.resolve(name), part.data);
        }
        posts.add(p);
        return Reply.text("OK");
    }

    private Reply delTimeline(Map<String, String> q) {
        String id = q.getOrDefault("id", ""), owner = q.getOrDefault("android_id", "");
        List<Post> gone = posts.stream().filter(p -> String.valueOf(p.id).equals(id) && p.from.equals(owner))
                .collect(Collectors.toList());
        removePosts(gone);
        return Reply.text(gone.isEmpty() ? "NG" : "OK");
    }

    private Reply delAllTimeline(Map<String, String> q) {
        String owner = q.getOrDefault("android_id", "");
        removePosts(posts.stream().filter(p -> p.from.equals(owner)).collect(Collectors.toList()));
        return Reply.text("OK");
    }

    private void removePosts(List<Post> gone) {
        posts.removeAll(gone);
        for (Post p : gone) {
            for (String f : new String[]{p.img, p.mp3, p.mp4}) {
                if (!f.isEmpty()) timelineDir.resolve(f).toFile().delete();
            }
        }
    }

    // ---------------------------------------------------------------- chat, points, files

    private Reply setChat(byte[] body, String ctype) {
        for (Part part : parseBody(body, ctype, new HashMap<>())) {
            if (part.filename != null && !safeName(part.filename).isEmpty()) {
                write(chatDir.resolve(safeName(part.filename)), part.data);
            }
        }
        return Reply.text("OK");
    }

    private Reply chatImage(Map<String, String> q) {
        int size = parseInt(q.get("size"));
        return file(chatDir, q.getOrDefault("id", ""), size);
    }

    private Reply point(Map<String, String> q, int sign) {
        String id = q.getOrDefault("android_id", "");
        int now = points.getOrDefault(id, 0) + sign * parseInt(q.get("point"));
        points.put(id, now);
        return Reply.text(String.valueOf(now));
    }

    private Reply file(Path folder, String name, int max) {
        if (name.isEmpty() || !name.equals(safeName(name))) return Reply.notFound();
        Path p = folder.resolve(name);
        if (!Files.isRegularFile(p)) return Reply.notFound();
        try {
            byte[] data = Files.readAllBytes(p);
            String ext = ext(name);
            if (max > 0 && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png"))) {
                byte[] scaled = scale(data, max);
                if (scaled != null) return new Reply(200, "image/jpeg", scaled);
            }
            String type = switch (ext) {
                case "jpg", "jpeg" -> "image/jpeg";
                case "png" -> "image/png";
                case "mp3" -> "audio/mpeg";
                case "mp4" -> "video/mp4";
                default -> "application/octet-stream";
            };
            return new Reply(200, type, data);
        } catch (IOException e) {
            return Reply.notFound();
        }
    }

    private static void write(Path p, byte[] data) {
        try {
            Files.write(p, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Last path segment of an uploaded name; "" for names that could leave the folder. */
    static String safeName(String name) {
        String s = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return s.equals(".") || s.equals("..") ? "" : s;
    }

    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- images

    /** The picture scaled to fit max x max (never enlarged) as JPEG, or null if it can't be decoded. */
    static byte[] scale(byte[] data, int max) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return jpeg(out);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", bo);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- parsing and JSON

    static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis));
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void json(StringBuilder sb, Map<String, Object> row) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            quote(sb, e.getKey());
            sb.append(':');
            if (e.getValue() instanceof Number) sb.append(e.getValue());
            else quote(sb, e.getValue() == null ? "" : e.getValue().toString());
        }
        sb.append('}');
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    /** One part of a multipart body: name, optional filename and type, and its bytes. */
    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    /**
     * Parts of a multipart/form-data body; plain fields (and url-encoded form bodies) go into
     * fields. Any other body gives no parts.
     */
    static List<Part> parseBody(byte[] body, String ctype, Map<String, String> fields) {
        List<Part> parts = new ArrayList<>();
        if (ctype == null) return parts;
        String lower = ctype.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            fields.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            return parts;
        }
        String boundary = param(ctype, "boundary");
        if (!lower.startsWith("multipart/") || boundary == null || boundary.isEmpty()) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLine(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int dataStart = hdrEnd + 4;
            if (hdrEnd < 0 || hdrEnd > end) {
                hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                dataStart = hdrEnd + 2;
            }
            if (hdrEnd >= 0 && hdrEnd <= end) {
                Part p = new Part();
                for (String line : new String(body, start, hdrEnd - start, StandardCharsets.UTF_8).split("\r?\n")) {
                    int c = line.indexOf(':');
                    if (c < 0) continue;
                    String h = line.substring(0, c).trim().toLowerCase(Locale.ROOT), v = line.substring(c + 1).trim();
                    if (h.equals("content-disposition")) {
                        p.name = param(v, "name");
                        p.filename = param(v, "filename");
                    } else if (h.equals("content-type")) {
                        p.type = v.toLowerCase(Locale.ROOT);
                    }
                }
                p.data = Arrays.copyOfRange(body, Math.min(dataStart, end), end);
                if (p.filename == null && p.name != null) fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                else parts.add(p);
            }
            pos = next;
        }
        return parts;
    }

    /** Value of key=value or key="value" in a header value (parameters split by ';'). */
    static String param(String header, String key) {
        for (String seg : header.split(";")) {
            int i = seg.indexOf('=');
            if (i < 0 || !seg.substring(0, i).trim().equalsIgnoreCase(key)) continue;
            String v = seg.substring(i + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    static int skipLine(byte[] b, int i) {
        while (i < b.length && b[i] != '\n') i++;
        return Math.min(i + 1, b.length);
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
