/*
 * Runs the app's helper classes under Robolectric against a recording HTTP server that each test
 * starts on a free loopback port. The server's address goes into the "sakurachat.server" system
 * property, which the address helpers are expected to read, so every request lands in the requests
 * list. Tests inspect what was sent with only(), Req.query() and parseMultipart(). The server
 * answers "1700000000" for paths ending in now.php and "OK" for every other path. tearDown clears
 * the property and stops the server, so each test starts from its own port and an empty list.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.velnolor.sakurachat.func.Class_circletransform;
import jp.velnolor.sakurachat.func.Class_incall;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_ngword;
import jp.velnolor.sakurachat.func.Class_point;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Class_saveserver2;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.func.SaveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The core helpers every job goes through: server addresses, the local profile/history tables,
 * the HTTP helpers and their callbacks, the circle crop and the NG-word check. HTTP goes to a
 * small recording server of this test, so the bytes on the wire can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreHelpersTest {

    /** One request as the recording server saw it. */
    static class Req {
        /**
         * Filled by the handler in setUp: rawQuery is still percent-encoded, and contentType is
         * the first Content-Type header or null.
         */
        String method, path, rawQuery, contentType;
        byte[] body;
        boolean mainThreadReply;

        /**
         * Decodes the raw query into name/value pairs in the order they were sent, so a repeated
         * name keeps its last value; each pair must contain '=', since it is split at the first
         * one.
         */
        Map<String, String> query() throws Exception {
            Map<String, String> m = new LinkedHashMap<>();
            // A URI without '?' has a null raw query, which gives an empty map rather than an
            // error.
            if (rawQuery == null) return m;
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                // URLDecoder turns '+' into a space, so the helpers must encode a literal '+' as
                // %2B for it to come back unchanged.
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            return m;
        }
    }

    private HttpServer server;
    /**
     * The handler adds on the server's thread while the test thread iterates, so a copy-on-write
     * list lets the two run without locking.
     */
    private final List<Req> requests = new CopyOnWriteArrayList<>();
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back at 109; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Mapping "/" sends every path to this one handler, so any address the helpers build is
        // recorded.
        server.createContext("/", exchange -> {
            Req r = new Req();
            URI uri = exchange.getRequestURI();
            r.method = exchange.getRequestMethod();
            r.path = uri.getPath();
            r.rawQuery = uri.getRawQuery();
            r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The body is read in full before replying, so the recorded bytes are exactly what the
            // client wrote.
            try (InputStream in = exchange.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            requests.add(r);
            // A numeric body for now.php gives time-reading code something it can parse; the call
            // test expects this exact value to be stored back.
            byte[] reply = (r.path.endsWith("now.php") ? "1700000000" : "OK").getBytes(StandardCharsets.UTF_8);
            // The exact content length lets the client read the reply to its end without waiting
            // for the connection to close.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // base ends in "/" because the helpers append relative paths such as "member/list.php"
        // directly after it.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("sakurachat.server", base);
        // Every expected "dev_me" in the URLs and bodies below comes from this device id.
        TestSupport.setAndroidId("dev_me");
    }

    @After
    public void tearDown() {
        System.clearProperty("sakurachat.server");
        // A test that stops the server itself sets the field to null, and this check skips
        // stopping it a second time.
        if (server != null) server.stop(0);
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Waits up to 10 s, because the helpers answer asynchronously; on timeout the test fails
        // instead of hanging.
        assertTrue("timed out", TestSupport.waitFor(cond, 10000));
    }

    /**
     * Returns the only request made to path and fails if there were none or more than one, which
     * catches duplicate sends.
     */
    private Req only(String path) {
        Req found = null;
        for (Req r : requests) {
            if (r.path.equals(path)) {
                assertEquals("one request to " + path, null, found);
                found = r;
            }
        }
        assertTrue("no request to " + path, found != null);
        return found;
    }

    // ---- addresses ----

    @Test
    public void addressesFollowTheServerSettingEncodeValuesAndSendNullAsEmpty() throws Exception {
        Constant c = new Constant();
        Map<String, String> map = new HashMap<>();
        map.put("from", "dev_me");
        map.put("search_country", null);
        map.put("msg", "こんにちは & a+b=c 100%");
        String url = c.getMemberUrl(map);
        assertTrue(url, url.startsWith(base + "member/list.php?"));

        // The real request carries the same values back after decoding, Japanese and reserved
        // characters included, and a null value as an empty one.
        final AtomicReference<String> result = new AtomicReference<>();
        // The callback stores the reply body, and waitFor polls until it is set.
        Class_saveserver s = new Class_saveserver(context, result::set);
        s.setUrl(url);
        s.execute();
        waitFor(() -> result.get() != null);
        Map<String, String> q = only("/member/list.php").query();
        assertEquals("dev_me", q.get("from"));
        assertEquals("", q.get("search_country"));
        assertEquals("こんにちは & a+b=c 100%", q.get("msg"));
        assertEquals(3, q.size());

        Map<String, String> img = new HashMap<>();
        img.put("android_id", "x y");
        img.put("size", "small");
        assertTrue(c.getImageMember(img).startsWith(base + "member/img.php?"));
        // A space must appear as %20 here; a '+' would also decode as a space at 77, but this
        // check pins the exact form.
        assertTrue(c.getImageMember(img).contains("android_id=x%20y"));
        assertEquals(base + "app/now.php", c.getNow());

        // The first commit's literal paths take the same host.
        assertEquals(base + "app/images_chat/", new Class_item_app().get_path_ChatData());
        assertEquals(base + "app/timeline/", new Class_item_app().get_path_TimelineData());
        System.clearProperty("sakurachat.server");
        // With the property gone, the same Constant instance gives the default host, so the
        // address is read on each call and not cached.
        assertEquals("http://127.0.0.1:8080/app/now.php", c.getNow());
    }

    @Test
    public void pointAddressesNameThisDeviceAndAnUnsetIdIsEmptyNotNull() throws Exception {
        Class_point p = new Class_point(context);
        // The device id comes from the context, which is why Class_point takes one.
        assertEquals(base + "point/now.php?android_id=dev_me", p.getNowPoint());
        assertEquals(base + "point/add.php?android_id=dev_me&point=1000", p.addPoint(1000));
        // An unknown SKU gives a null amount: sent as empty, not as "null".
        assertEquals(base + "point/add.php?android_id=dev_me&point=", p.addPoint(null));

        // Clearing the id checks that a missing id turns into an empty parameter, not into the
        // text "null".
        TestSupport.setAndroidId(null);
        assertEquals("", new Constant().getAndroidID(context));
        assertEquals(base + "point/now.php?android_id=", new Class_point(context).getNowPoint());
    }

    // ---- local tables ----

    @Test
    public void profileNullReadsAsEmptyOrZeroAndValuesRoundTrip() {
        Class_sqlite sql = new Class_sqlite(context);
        // Fresh rows are NULL: Spinner.setSelection and .equals must get 0, trim() must get "".
        assertEquals(Integer.valueOf(0), sql.getSqlInt("sex"));
        assertEquals("", sql.getSqlString("nickname"));
        // A key with no column still reads as 0, not as an exception or null.
        assertEquals(0L, sql.getSqlLong("no_such_key"));
        // equals(1) on a fresh profile shows notification starts at 1, unlike the other int
        // fields, which start at 0.
        assertTrue(sql.getSqlInt("notification").equals(1));

        // A non-numeric string stored in an int field reads back as 0.
        sql.setSqlProfile("abc", "year");
        assertEquals(Integer.valueOf(0), sql.getSqlInt("year"));
        sql.setSqlProfile(7L, "year");
        assertEquals(Integer.valueOf(7), sql.getSqlInt("year"));
        sql.setSqlProfile(0, "call_status");
        // A new Class_sqlite instance sees the value, so setSqlProfile writes to the database and
        // does not keep it only in memory.
        assertFalse(new Class_sqlite(context).getSqlInt("call_status").equals(1));
        sql.setSqlProfile("1700000000", "call_lastaction");
        assertEquals(1700000000L, sql.getSqlLong("call_lastaction"));
        // Half-width kana and kanji together check that the text column round-trips the string
        // unchanged.
        sql.setSqlProfile("ｻｸﾗ 日本", "nickname");
        assertEquals("ｻｸﾗ 日本", sql.getSqlString("nickname"));
    }

    @Test
    public void chatAndCallHistoryKeepOneRowPerMemberWithTimeInMs() {
        Class_sqlite sql = new Class_sqlite(context);
        long before = System.currentTimeMillis();
        sql.setChat("m1", "Hana", "first");
        sql.setChat("m2", "Ken", "hi");
        // The second setChat for m1 replaces the first row, so the table keeps two rows, not
        // three; the apostrophes check that quoting in the stored message survives.
        sql.setChat("m1", "Hana2", "second 'quoted'");
        // The two m1 calls collapse into one row keyed "m1", and the labels checked below belong
        // to the later one; "solo" has no '_' parts and still gets a row under its full id.
        sql.setCall("m1_2_3", true);
        sql.setCall("m1_1_4", false);
        sql.setCall("solo", true);
        long after = System.currentTimeMillis();

        // Reads through DatabaseHelper directly, to see the raw columns rather than Class_sqlite's
        // getters.
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT nickname,last_msg,createtime FROM chat WHERE android_id='m1'", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Hana2", c.getString(0));
            assertEquals("second 'quoted'", c.getString(1));
            // before and after bracket all the writes, so a createtime in seconds, far below them,
            // fails here.
            assertTrue(c.getLong(2) >= before && c.getLong(2) <= after);
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM chat", null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
        // The row key is the bare android id (history opens the member page with it); sex and
        // year come from the peer id as their labels, the latest call wins.
        try (Cursor c = db.rawQuery("SELECT android_id,sex,year,createtime FROM call ORDER BY android_id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("m1", c.getString(0));
            assertEquals("男性", c.getString(1));
            assertEquals("30歳～34歳", c.getString(2));
            assertTrue(c.getLong(3) >= before && c.getLong(3) <= after);
            c.moveToNext();
            assertEquals("solo", c.getString(0));
        }
    }

    // ---- HTTP helpers ----

    @Test
    public void timelinePostIsOneMultipartBodyWithFieldsImageAndFile() throws Exception {
        File voice = File.createTempFile("rec", ".mp3");
        byte[] voiceBytes = new byte[20000];
        // i*31 with an odd factor cycles through all 256 byte values, so the file contains CR, LF
        // and '-' bytes, and any text conversion of the binary part would show at 291.
        for (int i = 0; i < voiceBytes.length; i++) voiceBytes[i] = (byte) (i * 31);
        Files.write(voice.toPath(), voiceBytes);
        Bitmap bmp = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);

        // As Dialog_timeline sends it (value first, then name).
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicReference<Boolean> onMain = new AtomicReference<>();
        Class_saveserver2 s = new Class_saveserver2(context, r -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            result.set(r);
        });
        s.setUrl(new Constant().getServerUrl() + "app/set_timeline.01.php");
        s.addPost(new Constant().getAndroidID(context), "from");
        // A CRLF followed by "--x" inside a field checks that field text resembling a delimiter
        // line does not split the body into extra parts.
        s.addPost("桜\r\n--x", "msg");
        s.addBitmap(bmp, "image.jpg");
        s.addBinary(voice.getPath(), "movie.mp3");
        s.execute();
        waitFor(() -> result.get() != null);
        assertEquals("OK", result.get());
        // The callback runs on the main looper even though the request itself runs elsewhere.
        assertTrue(onMain.get());

        Req r = only("/app/set_timeline.01.php");
        assertEquals("POST", r.method);
        assertTrue(r.contentType, r.contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the Content-Type header.
        List<String[]> parts = parseMultipart(r.body, r.contentType.substring(r.contentType.indexOf('=') + 1));
        assertEquals(4, parts.size());
        assertTrue(parts.get(0)[0].contains("name=\"from\""));
        assertEquals("dev_me", utf8(parts.get(0)[1]));
        assertTrue(parts.get(1)[0].contains("name=\"msg\""));
        assertEquals("桜\r\n--x", utf8(parts.get(1)[1]));
        assertTrue(parts.get(2)[0].contains("filename=\"image.jpg\""));
        // ISO-8859-1 maps each char back to one byte; 0xFF 0xD8 is the JPEG start-of-image marker,
        // so addBitmap sends the bitmap encoded as JPEG.
        byte[] jpeg = parts.get(2)[1].getBytes(StandardCharsets.ISO_8859_1);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(parts.get(3)[0].contains("filename=\"movie.mp3\""));
        assertArrayEquals(voiceBytes, parts.get(3)[1].getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void callbacksRunOnTheMainThreadAlsoWhenTheRequestFails() throws Exception {
        final List<String> results = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();
        Class_saveserver.Callback cb = r -> { results.add(r); onMain.add(Looper.myLooper() == Looper.getMainLooper()); };

        // Details request without parts: a plain POST with an empty body.
        Class_saveserver2 plain = new Class_saveserver2(context, cb::onResult);
        Map<String, String> m = new HashMap<>();
        m.put("android_id", "m1");
        plain.setUrl(new Constant().getMemberDetailsUrl(m));
        plain.execute();
        waitFor(() -> results.size() == 1);
        assertEquals("OK", results.get(0));
        // With no added parts, the helper still sends a POST, but with an empty body.
        assertEquals(0, only("/member/details.php").body.length);

        // Nothing listens: the progress dialogs are closed by a callback with "".
        server.stop(0);
        server = null;
        Class_saveserver down = new Class_saveserver(context, cb);
        down.setUrl(new Constant().getNow());
        down.execute();
        Class_saveserver2 down2 = new Class_saveserver2(context, cb::onResult);
        down2.setUrl(new Constant().setChat(m));
        // A missing upload file on top of the unreachable server must still end in a single
        // callback.
        down2.addBinary("/no/such/file.mp3", "x.mp3");
        down2.execute();
        Class_saveserver bad = new Class_saveserver(context, cb);
        bad.setUrl(null);
        bad.execute();
        waitFor(() -> results.size() == 4);
        // The first request succeeded before the server stopped; each of the three failures, a
        // refused connection, a missing file and a null URL, reports "".
        assertEquals(java.util.Arrays.asList("OK", "", "", ""), results);
        assertFalse(onMain.contains(false));

        // SaveServer without an address ends with "" too, not a crash in the background.
        SaveServer save = new SaveServer(context);
        save.setUrl(null);
        // Waits up to 10 s for SaveServer's result, so a background failure shows up as a timeout,
        // not as a silent hang.
        assertEquals("", save.execute().get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void outgoingCallDeductsPointsWithinADayAndStoresServerTime() throws Exception {
        Class_sqlite sql = new Class_sqlite(context);
        // 1700000000 − 1699990000 = 10000 s, well inside one day before the server's reply to
        // now.php.
        sql.setSqlProfile("1699990000", "call_lastaction");   // < 1 day before the server's now
        Class_incall incall = new Class_incall(context, new TextView(context), false);
        incall.start();
        // Advances the main looper's clock by 3 s, so work Class_incall has scheduled on it gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> requests.size() >= 3);
        incall.stop();
        assertEquals("dev_me", only("/point/remove.php").query().get("android_id"));
        // The deduction sent is 200 points, the same amount the test at 352 removes.
        assertEquals("200", only("/point/remove.php").query().get("point"));
        // The stored last-action time becomes the server's now.php reply, not the local clock.
        waitFor(() -> sql.getSqlLong("call_lastaction") == 1700000000L);
    }

    @Test
    public void replacementServerAgreesWithTheseAddressesAndTheMultipartBody() throws Exception {
        // Swaps the recording server for the real backend; try-with-resources shuts it down even
        // when an assertion fails.
        try (backend.BackendServer real = TestSupport.startServer()) {
            final List<String> results = new ArrayList<>();
            Class_point p = new Class_point(context);
            for (String url : new String[]{p.addPoint(1000), p.removePoint(200), p.getNowPoint()}) {
                Class_saveserver s = new Class_saveserver(context, results::add);
                s.setUrl(url);
                s.execute();
            }
            waitFor(() -> results.size() == 3);
            // Adding 1000 and then removing 200 leaves 800, which the balance query also returns;
            // the expected order assumes the three replies arrive as sent.
            assertEquals(java.util.Arrays.asList("1000", "800", "800"), results);

            Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Class_saveserver2 post = new Class_saveserver2(context, results::add);
            post.setUrl(new Constant().getServerUrl() + "app/set_timeline.01.php");
            post.addPost("dev_me", "from");
            post.addPost("桜 & 100%", "msg");
            post.addBitmap(bmp, "image.jpg");
            post.execute();
            Map<String, String> q = new HashMap<>();
            q.put("offset", "0");
            q.put("from", "dev_me");
            Class_saveserver list = new Class_saveserver(context, results::add);
            list.setUrl(new Constant().getTimeline(q));
            list.execute();
            waitFor(() -> results.size() == 5);
            // Index 4 is the timeline listing, assuming it answers after the post at index 3; the
            // first row must be the entry just posted.
            org.json.JSONObject row = new org.json.JSONObject(results.get(4)).getJSONArray("datas").getJSONObject(0);
            assertEquals("桜 & 100%", row.getString("msg"));
            // Image paths come back under the backend's own base URL, matching
            // get_path_TimelineData's app/timeline/.
            assertTrue(row.getString("path_img"), row.getString("path_img").startsWith(real.baseUrl() + "app/timeline/"));
        }
    }

    // ---- picture and text rules ----

    @Test
    public void circleCropIsTheCentredSquareTransparentOutsideTheCircle() {
        // 60×40 source: the centred square is min(60, 40) = 40 wide and starts at x = (60 − 40) /
        // 2 = 10, so the green strip at x 0–9 is cut away.
        Bitmap src = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 10; x++) src.setPixel(x, y, Color.GREEN);
        Class_circletransform t = new Class_circletransform();
        Bitmap out = t.transform(src);
        assertEquals(40, out.getWidth());
        assertEquals(40, out.getHeight());
        // The corners lie outside the inscribed circle of radius 20, so they are fully
        // transparent.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(0, Color.alpha(out.getPixel(39, 39)));
        assertEquals(Color.RED, out.getPixel(20, 20));
        // The green strip lies outside the centred square.
        assertEquals(Color.RED, out.getPixel(1, 20));
        // transform recycles its input, so callers must not draw the source bitmap after passing
        // it in.
        assertTrue(src.isRecycled());
        // Equal keys across instances mean an image cache treats every circle crop as the same
        // transformation.
        assertEquals(t.key(), new Class_circletransform().key());
    }

    @Test
    public void ngCheckFindsObsceneWordsInAnyWidthOrKanaAndPassesOrdinaryText() {
        Class_ngword ng = new Class_ngword(context);
        assertTrue(ng.check("今日はセックスの話"));
        // Half-width katakana, hiragana (405), upper case (406) and full-width Latin (407) must
        // all be flagged.
        assertTrue(ng.check("ｾｯｸｽ"));
        assertTrue(ng.check("えっちしよう"));
        assertTrue(ng.check("FUCK you"));
        assertTrue(ng.check("ｆｕｃｋ"));
        assertFalse(ng.check("はじめまして。よろしくお願いします"));
        // Ordinary words that contain a listed word inside them must still pass.
        assertFalse(ng.check("I like cocktails and Essex"));
        assertFalse(ng.check(""));
    }

    /**
     * Turns a part decoded as ISO-8859-1 back into its bytes, then reads those bytes as UTF-8 to
     * recover the sent text.
     */
    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** {headers, content} per part, content as ISO-8859-1 so bytes survive. */
    private static List<String[]> parseMultipart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets and
        // binary content survives.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        assertTrue(s.startsWith(delim + "\r\n"));
        assertTrue(s.endsWith(delim + "--\r\n"));
        List<String[]> parts = new ArrayList<>();
        // Drops the closing "--boundary--\r\n", then splits on "--boundary\r\n"; chunk 0 is the
        // empty text before the first delimiter and is skipped, and -1 keeps empty trailing
        // chunks.
        String[] chunks = s.substring(0, s.length() - (delim + "--\r\n").length()).split(java.util.regex.Pattern.quote(delim + "\r\n"), -1);
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            int h = chunk.indexOf("\r\n\r\n");
            assertTrue(chunk.endsWith("\r\n"));
            // Headers end at the first blank line; the content excludes the CRLF that precedes the
            // next delimiter, so a part holding "ab" arrives as "…\r\n\r\nab\r\n".
            parts.add(new String[]{chunk.substring(0, h), chunk.substring(h + 4, chunk.length() - 2)});
        }
        return parts;
    }
}
