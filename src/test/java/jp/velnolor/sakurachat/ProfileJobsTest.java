/*
 * Drives the registration, profile and information pages end to end under Robolectric against a
 * local BackendServer that setUp starts fresh for each test, with this device reporting ME as its
 * android id. Each test builds real activities, changes their widgets, and then checks three
 * places: toasts and views, the local Class_sqlite store, and what the server returns over HTTP
 * through get, field, listOf and listRow. Server writes finish after the UI call returns, so those
 * checks go through until, which waits up to 10000 for a condition to hold. Two nested shadows,
 * one for MediaStore bitmaps and one for the geocoder, are active only in the tests that name them
 * in @Config.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.page.Page_MyProf2;
import jp.velnolor.sakurachat.page.Page_crop;
import jp.velnolor.sakurachat.page.Page_inq;
import jp.velnolor.sakurachat.page.Page_kiyaku;
import jp.velnolor.sakurachat.page.Page_readme;
import jp.velnolor.sakurachat.page.Page_step99;
import jp.velnolor.sakurachat.page.Page_taikai;
import jp.velnolor.sakurachat.page.Page_unei;

/** Registration, picture, location, profile edit, more profile, readme, info pages, withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * ME is the id this device reports. OTHER is used only as the viewer when reading the member
     * list, because listOf(from) asks for the list as seen by that id.
     */
    static final String ME = "prof-me";
    static final String OTHER = "prof-other";

    BackendServer server;
    Application app;
    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * put back whatever locale the JVM started with.
     */
    Locale savedLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // The country checks rely on this: under Locale.JAPAN the country spinner starts at
        // position 6 and search_country is stored as "JP".
        Locale.setDefault(Locale.JAPAN);
        server = TestSupport.startServer();
        // Set before any activity is built, so every page in the test reads ME as the device id.
        TestSupport.setAndroidId(ME);
        TestSupport.installManifestProviders();
        TestSupport.resetLibraryStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so nothing registered here is seen by the next test.
        server.close();
        Locale.setDefault(savedLocale);
    }


    @Test
    public void firstRegistration_sendsProfileAndAppearsInOthersList() throws Exception {
        // a first run: the main screen opens the registration page
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // started skips the other intents MainActivity2 fires, such as permission requests. A
        // missing "after" extra is what open(null) also produces.
        Intent first = started(main, Page_step99.class);
        assertNull(first.getStringExtra("after"));
        Page_step99 page = Robolectric.buildActivity(Page_step99.class, first).setup().get();
        // the token made on this device reaches the server as fcm_id
        assertTrue(until(() -> field(ME, "fcm_id").length() >= 16));
        String token = field(ME, "fcm_id");
        // the locale's country is selected, kept as the search default and sent
        assertEquals(6, page.country2.getSelectedItemPosition());
        assertEquals("JP", sqlite().getSqlString("search_country"));

        page.nickname2.setText("さくら");
        // Spinner positions are stored locally as ints (sex 2 is read back below) while the server
        // receives the label: sex 2 becomes 女性 and year 3 becomes 25歳～29歳.
        page.sex2.setSelection(2);
        page.year2.setSelection(3);
        page.msg2.setText("よろしくお願いします");
        // With the switch off, call_status is stored as 0 and switch3 is relabelled 利用しない.
        page.switch2.setChecked(false);
        assertTrue(until(() -> "さくら".equals(field(ME, "nickname")) && "女性".equals(field(ME, "sex"))
                && "25歳～29歳".equals(field(ME, "year")) && "よろしくお願いします".equals(field(ME, "msg"))));
        assertEquals(Integer.valueOf(2), sqlite().getSqlInt("sex"));
        assertEquals(Integer.valueOf(0), sqlite().getSqlInt("call_status"));
        assertEquals("利用しない", page.switch3.getText().toString());

        // Profile fields may already be on the server, but ME is not listed before submit.
        assertFalse(listOf(OTHER).contains(ME));   // not registered yet
        page.submit.performClick();
        assertEquals(app.getString(R.string.page_step99_ok), lastToast());
        assertTrue(page.isFinishing());
        // The toast and finish happen at once on submit, but the listing appears only once the
        // server has handled the request, so it is polled.
        assertTrue(until(() -> listOf(OTHER).contains(ME)));
        assertEquals("日本", listRow(OTHER, ME).getString("country"));

        // the token is kept: a reopened page sends the same one
        open(null);
        // The condition never holds, so this simply waits out the 300 allowance, giving the
        // reopened page time to send its token before the comparison.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(token, field(ME, "fcm_id"));
    }

    @Test
    public void termsAndReadmeLinksOpenTheirPages() throws Exception {
        Page_step99 page = open(null);
        // The first ClickableSpan in tokki covers 利用規約 and the second covers アプリ情報, in that order.
        Spanned text = (Spanned) page.tokki.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("利用規約", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals("アプリ情報", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());

        spans[0].onClick(page.tokki);
        // getNextStartedActivity removes the intent it returns, so after the second click the next
        // intent read is the readme page's.
        Intent terms = shadowOf(page).getNextStartedActivity();
        assertEquals(Page_kiyaku.class.getName(), terms.getComponent().getClassName());
        spans[1].onClick(page.tokki);
        assertEquals(Page_readme.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The terms intent captured above is used to build the page it targets.
        Page_kiyaku kiyaku = Robolectric.buildActivity(Page_kiyaku.class, terms).setup().get();
        assertEquals(app.getString(R.string.kiyaku_title), kiyaku.getSupportActionBar().getTitle());
        assertTrue(text(kiyaku, R.id.unei2).contains("禁止"));
    }

    /** Robolectric's MediaStore shadow answers getBitmap with a blank 100x100 bitmap: run the platform's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
            // Shadow.directlyOn bypasses the shadow and runs the real framework method, so the
            // page decodes the JPEG written below instead of receiving a blank bitmap.
            return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, cr), ClassParameter.from(Uri.class, url));
        }
    }

    /**
     * NATIVE graphics mode is needed so Canvas drawing, JPEG compression and decoding work on real
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PlatformGetBitmap.class)
    public void albumPicture_isCroppedSquareAndUploaded() throws Exception {
        Page_step99 page = open(null);
        page.picture2.performClick();
        // Item 1 of the picture dialog is the album; item 0, used in the camera test, is the
        // camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // album
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // the gallery hands back 300x200: red 50 | green 200 | blue 50
        Bitmap src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(src);
        c.drawColor(Color.RED);
        // clipRect intersects with the current clip, so the second call narrows the region to x
        // 50..250. That produces the three bands described above.
        c.clipRect(50, 0, 300, 200);
        c.drawColor(Color.BLUE);
        c.clipRect(50, 0, 250, 200);
        c.drawColor(Color.GREEN);
        File f = File.createTempFile("gallery", ".jpg", app.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // The uri must use the app's crop FileProvider authority so the page and Page_crop can
        // open it through the content resolver.
        Uri picked = FileProvider.getUriForFile(app, "jp.velnolor.sakurachat.crop.fileprovider", f);
        try (OutputStream o = app.getContentResolver().openOutputStream(picked)) {
            src.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        // Delivering the picker result makes the page start Page_crop for a result, with the
        // picked uri passed as original_uri.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent toCrop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Page_crop.class.getName(), toCrop.getComponent().getClassName());
        assertEquals(picked.toString(), toCrop.getStringExtra("original_uri"));

        Page_crop crop = Robolectric.buildActivity(Page_crop.class, toCrop).setup().get();
        // button1 confirms the crop. Its result intent is then delivered back to the profile page,
        // which stores picture as "1" locally and sends it.
        crop.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(page).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals("1", sqlite().getSqlString("picture"));
        assertTrue(until(() -> "1".equals(field(ME, "picture"))));
        // size=big fetches the uploaded image for ME, decoded here with ImageIO.
        BufferedImage onServer = ImageIO.read(new URL(server.baseUrl() + "member/img.php?size=big&android_id=" + ME));
        assertEquals(200, onServer.getWidth());
        assertEquals(200, onServer.getHeight());
        // A 200x200 result cut from the middle of the 300x200 source covers x 50..249, which is
        // all green. Samples at x 3, 100 and 196 on row 100 need green above 200 and red and blue
        // below 60, which leaves room for JPEG error. If the cut started at x 0, the sample at x 3
        // would land in the red band and fail.
        for (int x : new int[]{3, 100, 196}) {
            int rgb = onServer.getRGB(x, 100);
            assertTrue("green at " + x, ((rgb >> 8) & 0xff) > 200 && ((rgb >> 16) & 0xff) < 60 && (rgb & 0xff) < 60);
        }
    }

    /** The device's geocoder (a platform service): every fix is in Shibuya. */
    @Implements(Geocoder.class)
    public static class ShibuyaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates are ignored. The page joins admin area and locality, so the text
            // shown and sent is 東京都渋谷区.
            Address address = new Address(Locale.JAPAN);
            address.setAdminArea("東京都");
            address.setLocality("渋谷区");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShibuyaGeocoder.class)
    public void locationButton_showsKeepsAndSendsTheArea() throws Exception {
        // Granted before the tap, so pref3 requests location updates instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Page_step99 page = open(null);
        // The area label stays hidden until an area is known.
        assertEquals(View.GONE, page.pref2.getVisibility());
        page.pref3.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.66);
        fix.setLongitude(139.70);
        // simulateLocation hands the fix to the registered listeners, and idling the main looper
        // lets the page geocode it and update pref2.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.pref2.getVisibility());
        assertEquals("東京都渋谷区", page.pref2.getText().toString());
        assertTrue(until(() -> "東京都渋谷区".equals(field(ME, "pref"))));
        // one fix per tap: both providers are let go after it
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());

        // a reopened profile shows the kept area
        Page_step99 again = open(null);
        // The stored area is shown straight away when the page opens, with no new fix.
        assertEquals(View.VISIBLE, again.pref2.getVisibility());
        assertEquals("東京都渋谷区", again.pref2.getText().toString());
    }

    @Test
    public void profileEdit_showsStoredValuesAndSendsChanges() throws Exception {
        // Stored values are restored as spinner positions: sex 1, country 9 and year 5 come back
        // as those selections below.
        Class_sqlite sqlite = sqlite();
        sqlite.setSqlProfile("もも", "nickname");
        sqlite.setSqlProfile(1L, "sex");
        sqlite.setSqlProfile(9L, "country");
        sqlite.setSqlProfile(5L, "year");
        sqlite.setSqlProfile("はじめまして", "msg");

        // the main screen's menu opens the profile for editing
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Opening the page from the menu puts it in edit mode: the title is step99_title2 and
        // submit is hidden, because each change is sent as it is made.
        shadowOf(main).clickMenuItem(R.id.menu_step99);
        Page_step99 page = Robolectric.buildActivity(Page_step99.class, started(main, Page_step99.class)).setup().get();
        assertEquals(app.getString(R.string.step99_title2), page.getSupportActionBar().getTitle());
        assertEquals(View.GONE, page.submit.getVisibility());
        assertEquals("もも", page.nickname2.getText().toString());
        assertEquals("はじめまして", page.msg2.getText().toString());
        assertEquals(1, page.sex2.getSelectedItemPosition());
        assertEquals(9, page.country2.getSelectedItemPosition());
        assertEquals(5, page.year2.getSelectedItemPosition());

        page.nickname2.setText("ももこ");
        // Year position 2 goes to the server as 20歳～24歳 and is stored locally as the int 2.
        page.year2.setSelection(2);
        assertTrue(until(() -> "ももこ".equals(field(ME, "nickname")) && "20歳～24歳".equals(field(ME, "year"))));
        assertEquals(Integer.valueOf(2), sqlite.getSqlInt("year"));
        // The home button finishes the page without a submit step.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    @Test
    public void moreProfile_keptAndSent() throws Exception {
        // Each spinner on this page stores its position locally and sends its label once it is
        // selected.
        Page_MyProf2 page = Robolectric.buildActivity(Page_MyProf2.class).setup().get();
        assertEquals(app.getString(R.string.prof2_title), page.getSupportActionBar().getTitle());
        page.length_.setSelection(3);
        page.blood_type_.setSelection(4);
        page.income_.setSelection(2);
        page.sake_.setSelection(1);
        page.tabako_.setSelection(3);
        page.taike_.setSelection(2);
        page.holiday_.setSelection(1);
        // keys and want are parallel arrays: the value at index i is the label the server must
        // show for keys[i]. For example, length_ position 3 gives 160～169cm.
        String[] keys = {"length", "bloodtype", "income", "sake", "tabako", "taike", "holiday"};
        String[] want = {"160～169cm", "AB型", "200～400万円", "飲む", "吸わない", "普通", "土日"};
        assertTrue(until(() -> {
            for (int i = 0; i < keys.length; i++) if (!want[i].equals(field(ME, keys[i]))) return false;
            return true;
        }));

        // A second page instance restores position 3, so the first page's choice was kept locally,
        // not only sent.
        Page_MyProf2 again = Robolectric.buildActivity(Page_MyProf2.class).setup().get();
        assertEquals(3, again.length_.getSelectedItemPosition());
        again.sake_.setSelection(0);   // back to unset: kept as 0, sent as ""
        assertTrue(until(() -> field(ME, "sake").isEmpty()));
        assertEquals(Integer.valueOf(0), sqlite().getSqlInt("sake"));
    }

    @Test
    public void readme_showsDeviceIdAndAddressTheServerSees() throws Exception {
        Page_readme page = Robolectric.buildActivity(Page_readme.class).setup().get();
        // readme1 ends with the version string and readme2 with the device id. readme3 is filled
        // from the server's reply, which gives the loopback address of this in-process connection.
        assertTrue(text(page, R.id.readme1).endsWith("Ver 4.07"));
        assertTrue(text(page, R.id.readme2).endsWith(ME));
        assertTrue(until(() -> "127.0.0.1".equals(text(page, R.id.readme3))));
    }

    @Test
    public void inquiryOpensFormAndInfoPagesShow() throws Exception {
        Page_inq inq = Robolectric.buildActivity(Page_inq.class).setup().get();
        // The inquiry button opens an external https page with ACTION_VIEW rather than an activity
        // inside the app.
        inq.findViewById(R.id.button).performClick();
        Intent form = shadowOf(inq).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString().startsWith("https://"));

        Page_unei unei = Robolectric.buildActivity(Page_unei.class).setup().get();
        assertEquals(app.getString(R.string.unei_title), unei.getSupportActionBar().getTitle());
        assertTrue(text(unei, R.id.unei2).contains("運営"));
    }

    @Test
    public void withdrawal_marksDeletedAndRemovesTimelinePosts() throws Exception {
        get("member/set.php?android_id=" + ME + "&status=1&del=0");
        get("member/set.php?android_id=" + OTHER + "&status=1&del=0");
        get("app/set_timeline.01.php?from=" + ME + "&msg=bye");
        get("app/set_timeline.01.php?from=" + OTHER + "&msg=hello");
        // Seeding registered both members and one timeline post each, so ME is listed and its post
        // appears before withdrawal.
        assertTrue(listOf(OTHER).contains(ME));
        assertTrue(get("app/timeline.php?offset=0").contains(ME));

        Page_taikai page = Robolectric.buildActivity(Page_taikai.class).setup().get();
        // After the tap, ME must leave OTHER's list and ME's post must leave the timeline. OTHER's
        // post and ME's own view of OTHER are untouched.
        page.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.taikai_2), lastToast());
        assertTrue(until(() -> !listOf(OTHER).contains(ME) && !get("app/timeline.php?offset=0").contains(ME)));
        assertTrue(get("app/timeline.php?offset=0").contains("hello"));
        assertTrue(listOf(ME).contains(OTHER));
    }


    @Test
    public void submit_checksEachFieldInOrder() throws Exception {
        Page_step99 page = open(null);
        // Position 0 leaves the country unchosen. idle lets the selection listener run before
        // submit reads the state.
        page.country2.setSelection(0);
        idle();
        page.submit.performClick();
        assertEquals(app.getString(R.string.page_step99_err_nickname1), lastToast());
        // One character fails as too short while two ("あい") pass. Each fix below reveals the next
        // check, which fixes the order: nickname empty, nickname short, sex, country, year,
        // message empty, message short, NG word.
        page.nickname2.setText("あ");
        submitFails(page, R.string.page_step99_err_nickname2);
        page.nickname2.setText("あい");
        submitFails(page, R.string.page_step99_err_sex);
        page.sex2.setSelection(1);
        submitFails(page, R.string.page_step99_err_country);
        page.country2.setSelection(6);
        submitFails(page, R.string.page_step99_err_year);
        page.year2.setSelection(2);
        submitFails(page, R.string.page_step99_err_msg1);
        page.msg2.setText("はい");
        submitFails(page, R.string.page_step99_err_msg2);
        // "はい" is too short for the message. This longer text passes the length check and then
        // fails on its NG word.
        page.msg2.setText("えっちな話");
        submitFails(page, R.string.page_step99_err_msg3);

        page.msg2.setText("映画が好きです");
        page.submit.performClick();
        assertEquals(app.getString(R.string.page_step99_ok), lastToast());
        // Only a submit that passes every check finishes the page and gets ME listed.
        assertTrue(page.isFinishing());
        assertTrue(until(() -> listOf(OTHER).contains(ME)));
    }

    @Test
    public void watchers_lengthRulesAndNgWords() throws Exception {
        Page_step99 page = open(null);
        // one character: toast, nothing kept or sent
        page.nickname2.setText("あ");
        assertEquals(app.getString(R.string.page_step99_err_nickname2), lastToast());
        ShadowToast.reset();
        // the too-short flag is shared with the message field: no second toast on this page
        page.msg2.setText("はい");
        assertNull(ShadowToast.getLatestToast());
        // Neither rejected value was stored locally.
        assertTrue(TextUtils.isEmpty(sqlite().getSqlString("nickname")) && TextUtils.isEmpty(sqlite().getSqlString("msg")));

        // NG word: toast on every edit, neither kept nor sent
        page.msg2.setText("まんこ");
        assertEquals(app.getString(R.string.page_step99_err_msg3), lastToast());
        ShadowToast.reset();
        page.msg2.setText("エッチしよう");
        // A different NG word on the next edit toasts again, so the NG check is not limited to one
        // toast per page.
        assertEquals(app.getString(R.string.page_step99_err_msg3), lastToast());
        assertTrue(TextUtils.isEmpty(sqlite().getSqlString("msg")));

        page.nickname2.setText("あい");
        page.msg2.setText("こんにちは");
        assertTrue(until(() -> "あい".equals(field(ME, "nickname")) && "こんにちは".equals(field(ME, "msg"))));
        assertEquals("こんにちは", sqlite().getSqlString("msg"));
        // The rejected NG text never reached the server.
        assertFalse(get("member/details.php?android_id=" + ME).contains("エッチ"));

        // a fresh page toasts again
        open(null).msg2.setText("a");
        assertEquals(app.getString(R.string.page_step99_err_msg2), lastToast());
    }

    @Test
    public void countryDefault_followsLocaleUntilCountryChosen() throws Exception {
        get("member/set.php?android_id=" + ME + "&status=1");
        Locale.setDefault(Locale.KOREA);
        Page_step99 page = open(null);
        // Under Locale.KOREA the default is position 7, search_country becomes "KR", and the
        // server receives 韓国.
        assertEquals(7, page.country2.getSelectedItemPosition());
        assertEquals("KR", sqlite().getSqlString("search_country"));
        assertTrue(until(() -> "韓国".equals(listRow(OTHER, ME).optString("country"))));

        // once a country is chosen, the locale no longer decides
        page.country2.setSelection(2);
        assertTrue(until(() -> "カナダ".equals(listRow(OTHER, ME).optString("country"))));
        Locale.setDefault(Locale.FRANCE);
        // The stored country (position 2, カナダ) wins over the French locale, and search_country
        // keeps the "KR" written earlier.
        assertEquals(2, open(null).country2.getSelectedItemPosition());
        assertEquals("KR", sqlite().getSqlString("search_country"));

        // a locale not in the list searches everywhere and leaves the choice open
        sqlite().setSqlProfile("0", "country");
        // With the stored country reset to "0" and a locale that has no entry in the list, the
        // spinner stays at 0 and the search covers "ALL".
        assertEquals(0, open(null).country2.getSelectedItemPosition());
        assertEquals("ALL", sqlite().getSqlString("search_country"));
    }

    @Test
    public void camera_photoGoesToCrop_deniedPermissionsToast() throws Exception {
        Page_step99 page = open(null);
        page.pref3.performClick();
        // A result code of -1 is PERMISSION_DENIED, which makes the page show the
        // page_step99_cannot toast.
        page.onRequestPermissionsResult(page.REQUEST_GEO_PERMISSION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(app.getString(R.string.page_step99_cannot), lastToast());
        ShadowToast.reset();
        page.picture2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // camera, not granted
        // Empty grant results, as from a cancelled permission dialog, are also treated as a
        // refusal.
        page.onRequestPermissionsResult(page.REQUEST_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertEquals(app.getString(R.string.page_step99_cannot), lastToast());
        // Drains every intent the page started. None may carry EXTRA_OUTPUT, which shows no camera
        // capture was launched.
        for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; ) assertNull(i.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers an app that handles ACTION_IMAGE_CAPTURE, so the capture intent can resolve.
        TestSupport.installCameraApp();
        page.picture2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shoot = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.velnolor.sakurachat.crop.fileprovider", out.getAuthority());
        // The camera returns no data intent. The page uses the output uri it created itself, which
        // is why original_uri must equal out.
        shadowOf(page).receiveResult(shoot, Activity.RESULT_OK, null);
        Intent toCrop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Page_crop.class.getName(), toCrop.getComponent().getClassName());
        assertEquals(out.toString(), toCrop.getStringExtra("original_uri"));
    }


    /**
     * A null after adds no extra, which is the same intent the main screen sends on a first run.
     */
    Page_step99 open(String after) {
        Intent i = new Intent(app, Page_step99.class);
        if (after != null) i.putExtra("after", after);
        return Robolectric.buildActivity(Page_step99.class, i).setup().get();
    }

    /** The next activity `a` started for cls (the main screen also asks for permissions). */
    static Intent started(Activity a, Class<?> cls) {
        // Removes started intents one by one until one targets cls. Intents skipped along the way
        // are lost, and if none matches, an AssertionError is thrown.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + cls);
    }

    /**
     * A new Class_sqlite on the application context reads the same store the pages write.
     */
    Class_sqlite sqlite() { return new Class_sqlite(app); }

    void submitFails(Page_step99 page, int err) {
        // Runs pending selection and text callbacks first, so submit sees the latest state. A
        // failed check must toast err and leave the page open.
        idle();
        page.submit.performClick();
        assertEquals(app.getString(err), lastToast());
        assertFalse(page.isFinishing());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Every server-side check in this class waits at most 10000 for its condition to hold.
     */
    static boolean until(BooleanSupplier cond) throws InterruptedException { return TestSupport.waitFor(cond, 10000); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String lastToast() {
        // The page's toasts use a custom view, so the text is read from its R.id.msg TextView
        // rather than from the toast's own text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    String get(String path) {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // Returns the whole response body as UTF-8. Any failure is rethrown unchecked so the
            // lambdas passed to until can call it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String field(String id, String key) {
        try {
            JSONArray a = new JSONObject(get("member/details.php?android_id=" + id)).getJSONArray("datas");
            // An empty datas array or a missing key both give "", so a condition polled by until
            // stays false instead of throwing.
            return a.length() == 0 ? "" : a.getJSONObject(0).optString(key, "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks for all countries from offset 0, so a member's presence does not depend on
     * search_country.
     */
    String listOf(String from) { return get("member/list.php?from=" + from + "&search_country=ALL&offset=0"); }

    JSONObject listRow(String from, String id) {
        try {
            JSONArray a = new JSONObject(listOf(from)).getJSONArray("datas");
            for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).getString("android_id"))) return a.getJSONObject(i);
            // An absent id gives an empty object, so optString returns "" while until is still
            // waiting.
            return new JSONObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
