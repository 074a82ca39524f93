/*
 * Robolectric tests that drive the chat screens against a backend server started in-process for
 * each test, acting as two phones in turn. setUp must run first: it starts the server, prepares
 * the runtime, makes two device ids unique to the test and registers both members over raw HTTP,
 * giving B a prefecture and a 640×480 picture. Each test calls `as` before acting as a phone,
 * drives activities, dialogs and menus through Robolectric shadows, and polls with `waitFor` for
 * work done by the server or in the background. Results are read back from views, toasts, the
 * started-intent queue, the server's files and the local SQLite tables, which both phones share.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import jp.velnolor.sakurachat.dialog.Dialog_chat;
import jp.velnolor.sakurachat.dialog.Dialog_fragment_kinou;
import jp.velnolor.sakurachat.func.Class_chatroom;
import jp.velnolor.sakurachat.func.Class_saveserver2;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.func.MyFirebaseMessagingService;
import jp.velnolor.sakurachat.page.Page_MyNotification;
import jp.velnolor.sakurachat.page.Page_chat;
import jp.velnolor.sakurachat.page.Page_crop;
import jp.velnolor.sakurachat.page.Page_history_chat;
import jp.velnolor.sakurachat.page.Page_history_favorite;
import jp.velnolor.sakurachat.page.Page_member;
import jp.velnolor.sakurachat.page.Page_member_image;
import jp.velnolor.sakurachat.page.Page_rec;

/**
 * Member profile, chat with images and voice, chat/favourite histories, chat notification
 * settings, the chat push, the chat image viewer and the free-call explanation. Two devices ("Taro" A and
 * "Hanako" B, registered on the replacement server) share this process: the device id is switched
 * before each device acts, as each phone would have its own. Room ids are new in every test, because the
 * in-process Firebase tree lives as long as the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {

    /**
     * Created fresh in setUp and closed in tearDown; `base` is its root URL and is prefixed to
     * every path passed to `http`.
     */
    private BackendServer server;
    private String base, A, B;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        base = server.baseUrl();
        TestSupport.installManifestProviders();
        TestSupport.resetLibraryStatics();
        ctx = RuntimeEnvironment.getApplication();
        // nanoTime in base 36 gives a suffix that changes from test to test, so both ids and the
        // room name built from them are new each time; A starts with "a" and B with "b", so A
        // sorts first.
        String t = Long.toString(System.nanoTime(), 36);
        A = "a" + t;
        B = "b" + t;
        // Query values are URL-encoded as UTF-8 so the Japanese text survives; the empty body
        // still turns the call into a POST.
        http("member/set.php?android_id=" + A + "&status=1&nickname=Taro&sex=" + enc("男性") + "&year=" + enc("30代")
                + "&msg=" + enc("はじめまして"), new byte[0]);
        http("member/set.php?android_id=" + B + "&status=1&nickname=Hanako&sex=" + enc("女性") + "&year=" + enc("20代")
                + "&msg=" + enc("よろしく") + "&holiday=" + enc("土日"), new byte[0]);
        // B's prefecture is later shown as pref__ on the profile page and copied into the
        // favourite's area column.
        http("member/geo.php?android_id=" + B + "&pref=" + enc("東京都"), new byte[0]);
        // Posting a 640×480 JPEG to set.php gives B the big picture whose width of 640 the profile
        // test checks.
        http("member/set.php?android_id=" + B, jpeg(640, 480));
    }

    @After
    public void tearDown() {
        server.close();
    }

    // ------------------------------------------------------------------ helpers

    private static String enc(String s) throws Exception {
        // UTF-8 is named explicitly, so the result does not depend on the platform charset; a
        // space becomes "+".
        return URLEncoder.encode(s, "UTF-8");
    }

    /** GET (body null) or POST to the server; null when it answers other than 200. */
    private byte[] http(String path, byte[] body) throws Exception {
        // Any non-null body, even an empty one, switches the request to POST through setDoOutput;
        // a null body leaves it a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        // Non-200 answers return null before the stream is read, because getInputStream throws for
        // error codes; callers using the result then fail on the null.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        // Every pixel is set to one colour before ImageIO encodes it as JPEG; tests compare only
        // the width afterwards.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xE91E63);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The test fails with "timed out" if the condition is still false after 10000 ms.
        assertTrue("timed out", TestSupport.waitFor(cond, 10000));
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so work posted by a click (dialogs,
        // fragment commits) is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This phone is now device id (with that nickname in its profile). */
    private void as(String id, String nickname) {
        // Both phones use one local database, so the profile nickname is rewritten on each switch
        // along with the device id.
        TestSupport.setAndroidId(id);
        new Class_sqlite(ctx).setSqlProfile(nickname, "nickname");
    }

    private SQLiteDatabase db() {
        // Opens a new helper and writable database on every call; the cursors below are closed,
        // the databases are not.
        return new DatabaseHelper(ctx).getWritableDatabase();
    }

    private boolean exists(String table, String id) {
        // The table name is pasted into the SQL while the id is bound as a parameter; true when at
        // least one row matches.
        try (Cursor c = db().rawQuery("SELECT * FROM " + table + " WHERE android_id = ?", new String[]{id})) {
            return c.getCount() > 0;
        }
    }

    private String col(String table, String id, String column) {
        // Returns the first matching row's value, or null when no row has that id.
        try (Cursor c = db().rawQuery("SELECT " + column + " FROM " + table + " WHERE android_id = ?", new String[]{id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String toast() {
        // Reads the text from the toast's custom view (R.id.msg), so only toasts built with that
        // layout can be read this way.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    private Page_chat openChat(String to) throws Exception {
        // setup() takes the page through create, start and resume; the toolbar text is filled in
        // once the partner's profile has loaded.
        Page_chat p = Robolectric.buildActivity(Page_chat.class,
                new Intent(ctx, Page_chat.class).putExtra("android_id", to)).setup().get();
        waitFor(() -> !text(p, R.id.logo_text).isEmpty());
        return p;
    }

    private static List<View> rows(Page_chat p) {
        // Rows are the direct children of the layout, top first; the tests expect the newest
        // message at index 0.
        LinearLayout l = p.findViewById(R.id.linerlayout);
        List<View> r = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) r.add(l.getChildAt(i));
        return r;
    }

    private static List<String> msgs(Page_chat p) {
        List<String> r = new ArrayList<>();
        for (View v : rows(p)) r.add(text(v, R.id.msg));
        return r;
    }

    /** The attachment (1) or voice (2) view of a row: their ids are replaced by the row counter. */
    private static ImageView part(View row, int index) {
        // Goes to the parent of the message text and takes a child by position, since the ids
        // cannot be used for lookup.
        return (ImageView) ((ViewGroup) row.findViewById(R.id.msg).getParent()).getChildAt(index);
    }

    private static Dialog_chat openDialog(Page_chat p) {
        // The fab shows Dialog_chat under the tag "pop"; idling lets the fragment transaction
        // commit before the lookup.
        p.findViewById(R.id.fab).performClick();
        idle();
        return (Dialog_chat) p.getSupportFragmentManager().findFragmentByTag("pop");
    }

    private static Dialog_chat send(Page_chat p, String text) {
        Dialog_chat d = openDialog(p);
        // Returns without waiting; callers wait until the dialog is no longer added, which marks
        // the send as finished.
        d.msg.setText(text);
        d.button.performClick();
        return d;
    }

    private Notification push(String from, String nickname, String body) {
        // Calls onMessageReceived directly with a data-only message and returns the notification
        // posted with id 1, or null when the service posted none.
        MyFirebaseMessagingService svc = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "さくらチャット");
        data.put("body", body);
        data.put("nickname", nickname);
        data.put("android_id", from);
        svc.onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static void tap(View v) {
        // Sends a real touch down and, 50 ms later, an up at (1,1), so handlers that listen for
        // touch events see a tap, which performClick would not give them.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String startedMember(Activity a) {
        // Takes the next started intent from the queue, checks that it opens Page_member and
        // returns the member id it carries.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Page_member.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("android_id");
    }

    // ------------------------------------------------------------------ jobs

    /** details and big picture from the server, favourite and talk buttons, blocked state and unblock. */
    @Test
    public void memberProfileShowsTheMemberAndItsButtonsWorkAndBlockCanBeLifted() throws Exception {
        // Phone A opens B's profile; every field is filled from what setUp stored on the server.
        as(A, "Taro");
        Page_member p = Robolectric.buildActivity(Page_member.class,
                new Intent(ctx, Page_member.class).putExtra("android_id", B)).setup().get();
        // The nickname arrives asynchronously, so all later checks wait for it first.
        waitFor(() -> text(p, R.id.nickname__).equals("Hanako"));
        assertEquals("Hanako", ((CollapsingToolbarLayout) p.findViewById(R.id.collapsingToolbarLayout)).getTitle());
        assertEquals("よろしく", text(p, R.id.msg__));
        assertEquals("女性", text(p, R.id.sex__));
        assertEquals("20代", text(p, R.id.year__));
        assertEquals("東京都", text(p, R.id.pref__));
        assertEquals("土日", text(p, R.id.holiday__));
        assertEquals(View.GONE, p.findViewById(R.id.length).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.block_status).getVisibility());
        ImageView big = p.findViewById(R.id.topbigimage);
        waitFor(() -> big.getDrawable() instanceof BitmapDrawable);
        // 640 is the width of the JPEG uploaded in setUp, so the picture is shown at the size the
        // server sent.
        assertEquals(640, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());

        // Remembers the toast count so the next check shows that button1 only asks for
        // confirmation and says nothing yet.
        int shown = ShadowToast.shownToastCount();
        p.findViewById(R.id.button1).performClick();
        assertEquals(shown, ShadowToast.shownToastCount());   // nothing said before the choice
        confirm();
        assertEquals(ctx.getString(R.string.chatmenu_10_), toast());
        // After confirming, the favourite row takes the nickname, the prefecture as area and the
        // profile message as last_msg.
        assertEquals("Hanako", col("favorite", B, "nickname"));
        assertEquals("東京都", col("favorite", B, "area"));
        assertEquals("よろしく", col("favorite", B, "last_msg"));

        assertTrue(p.findViewById(R.id.button2).isEnabled());
        p.findViewById(R.id.button2).performClick();
        // The talk button starts Page_chat for the profile's member id.
        Intent talk = shadowOf(p).getNextStartedActivity();
        assertEquals(Page_chat.class.getName(), talk.getComponent().getClassName());
        assertEquals(B, talk.getStringExtra("android_id"));

        // blocked before (as the chat menu does): talk is off, the status button offers to lift it
        ContentValues cv = new ContentValues();
        // A row in the block table is all it takes to mark B as blocked; a new profile page is
        // built so it reads that state.
        cv.put("android_id", B);
        db().insert("block", null, cv);
        Page_member q = Robolectric.buildActivity(Page_member.class,
                new Intent(ctx, Page_member.class).putExtra("android_id", B)).setup().get();
        waitFor(() -> text(q, R.id.nickname__).equals("Hanako"));
        assertFalse(q.findViewById(R.id.button2).isEnabled());
        assertEquals(ctx.getString(R.string.blocked), text(q, R.id.block_status));
        q.findViewById(R.id.block_status).performClick();
        confirm();
        assertFalse(exists("block", B));
        // Lifting the block deletes the row, writes cancel_block into B's chat history row and
        // shows the same text as a toast.
        assertEquals(ctx.getString(R.string.cancel_block), col("chat", B, "last_msg"));
        assertEquals(ctx.getString(R.string.cancel_block), toast());
    }

    /** toolbar, rows newest on top, own right with trash, the other's new message live, delete, reload. */
    @Test
    public void chatShowsTheRoomLiveNewestOnTopAndOwnMessagesCanBeDeleted() throws Exception {
        // B sends first, so A's page opens on a room that already holds one message.
        as(B, "Hanako");
        Page_chat b = openChat(A);
        Dialog_chat first = send(b, "こんにちは");
        // The dialog is removed once the send has finished.
        waitFor(() -> !first.isAdded());

        as(A, "Taro");
        Page_chat a = openChat(B);
        assertEquals("Hanako", text(a, R.id.logo_text));
        waitFor(() -> ((ImageView) a.findViewById(R.id.logo)).getDrawable() != null);
        waitFor(() -> rows(a).size() == 1);
        View other = rows(a).get(0);
        // Rows from the other phone have no trash view; only one's own rows do.
        assertNull(other.findViewById(R.id.gomibako));
        // The header is the nickname, an ideographic space, then the time as HH:MM.
        assertTrue(text(other, R.id.nickname).matches("Hanako　\\d\\d:\\d\\d"));
        assertEquals("", text(a, R.id.attension));

        // the other phone writes while this page stays open
        as(B, "Hanako");
        Dialog_chat second = send(b, "二通目です");
        as(A, "Taro");
        // A's page gains the new row with no reload, through its live listener on the room.
        waitFor(() -> !second.isAdded() && rows(a).size() == 2);
        assertEquals("二通目です", msgs(a).get(0));

        Dialog_chat mine = send(a, "はじめまして");
        waitFor(() -> !mine.isAdded() && rows(a).size() == 3);
        View own = rows(a).get(0);
        assertEquals("はじめまして", text(own, R.id.msg));
        assertTrue(text(own, R.id.nickname).startsWith("Taro　"));
        // Deleting one's own row takes the trash click plus confirmation; the row count drops from
        // 3 to 2 and the order of the rest is kept.
        own.findViewById(R.id.gomibako).performClick();
        confirm();
        waitFor(() -> rows(a).size() == 2);
        assertEquals(List.of("二通目です", "こんにちは"), msgs(a));

        // The reload menu item must rebuild the same two rows in the same order, with no
        // duplicates.
        shadowOf(a).clickMenuItem(R.id.chatmenu_30);
        waitFor(() -> rows(a).size() == 2);
        idle();
        assertEquals(List.of("二通目です", "こんにちは"), msgs(a));
        // pull to refresh (the layout's own listener)
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(a.findViewById(R.id.swipe_container))).onRefresh();
        waitFor(() -> rows(a).size() == 2);
        idle();
        assertEquals(List.of("二通目です", "こんにちは"), msgs(a));
    }

    /** a closed chat page stops listening to its room. */
    @Test
    public void closedChatNoLongerListensToTheRoom() throws Exception {
        as(A, "Taro");
        ActivityController<Page_chat> closed = Robolectric.buildActivity(Page_chat.class,
                new Intent(ctx, Page_chat.class).putExtra("android_id", B)).setup();
        // The page is torn down before B writes; after B's row appears and the looper idles, the
        // closed page must still show no rows.
        closed.pause().stop().destroy();
        as(B, "Hanako");
        Page_chat b = openChat(A);
        Dialog_chat d = send(b, "こんにちは");
        waitFor(() -> !d.isAdded() && rows(b).size() == 1);
        idle();
        assertEquals(0, rows(closed.get()).size());
    }

    /** message with a cropped photo and a recording: stored on the server, shown on both phones, history row. */
    @Test
    public void sendUploadsPhotoAndVoiceShowsOnBothPhonesAndRefusesAnEmptyMessage() throws Exception {
        as(A, "Taro");
        Page_chat a = openChat(B);
        Dialog_chat d = openDialog(a);
        // The dialog title is the partner's nickname followed by chatdirect_plus1.
        assertEquals("Hanako" + ctx.getString(R.string.chatdirect_plus1), d.textview.getText().toString());

        // Sending with no text gives the chatdirect_err1 toast and adds no row.
        d.button.performClick();
        assertEquals(ctx.getString(R.string.chatdirect_err1), toast());
        idle();
        assertTrue(rows(a).isEmpty());

        // Both files go in the app's external pictures folder: a 400×300 JPEG for the crop result
        // and arbitrary bytes as the recording, later compared byte for byte with the server's
        // copy.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(dir, "crop.jpg");
        Files.write(photo.toPath(), jpeg(400, 300));
        File voice = new File(dir, "sakura1.mp3");
        byte[] sound = "ID3 recorded voice".getBytes("UTF-8");
        Files.write(voice.toPath(), sound);

        ShadowActivity sa = shadowOf(a);
        // camera: "allow" on the permission request opens the camera app at once
        TestSupport.installCameraApp();
        d.add_picture.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Dialog_chat.REQUEST_CAMERA_PERMISSION, sa.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(Dialog_chat.REQUEST_CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sa.getNextStartedActivityForResult().intent.getAction());

        // Gallery path: choice 1 starts GET_CONTENT; the chosen Uri is passed on as a string to
        // Page_crop, and the crop result's saved_uri fills the dialog's bitmap.
        d.add_picture.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals(Page_crop.class.getName(), crop.getComponent().getClassName());
        assertEquals("content://media/external/images/media/7", crop.getStringExtra("original_uri"));
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("saved_uri", Uri.fromFile(photo)));
        assertNotNull(d.bitmap);   // (the host's MediaStore gives a 100 px stand-in picture for any Uri)

        // The voice button starts Page_rec; the PATH it returns makes the file name visible under
        // the button.
        d.add_voice.performClick();
        Intent rec = sa.getNextStartedActivityForResult().intent;
        assertEquals(Page_rec.class.getName(), rec.getComponent().getClassName());
        sa.receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("PATH", voice.getPath()));
        assertEquals(View.VISIBLE, d.add_voice_txt.getVisibility());
        assertEquals("sakura1.mp3", d.add_voice_txt.getText().toString());

        d.msg.setText("写真と声です");
        d.button.performClick();
        waitFor(() -> !d.isAdded() && rows(a).size() == 1);
        View own = rows(a).get(0);
        assertEquals("写真と声です", text(own, R.id.msg));
        // Child 2 (voice) is visible at once; child 1 (attachment) gets its drawable only after
        // the image has loaded.
        assertEquals(View.VISIBLE, part(own, 2).getVisibility());
        waitFor(() -> part(own, 1).getDrawable() != null);

        // The names stored for the sent row are 36 characters of hex digits and hyphens plus .jpg
        // or .mp3, as a UUID string would be.
        String img = a.map_image.get(a.i), mp3 = a.map_voice.get(a.i);
        assertTrue(img.matches("[0-9a-f-]{36}\\.jpg"));
        assertTrue(mp3.matches("[0-9a-f-]{36}\\.mp3"));
        // The server's image has the same width as the dialog's bitmap, and the voice file comes
        // back unchanged.
        assertEquals(d.bitmap.getWidth(), ImageIO.read(new java.io.ByteArrayInputStream(http("app/images_chat/" + img, null))).getWidth());
        assertArrayEquals(sound, http("app/images_chat/" + mp3, null));
        // The history row stores a fixed sentence built from the partner's name, not the message
        // text.
        assertEquals("Hanakoさんへメッセージを送信しました", col("chat", B, "last_msg"));
        assertEquals("Hanako", col("chat", B, "nickname"));

        // On B's phone the same message appears without a trash view, and its attachment loads
        // too.
        as(B, "Hanako");
        Page_chat b = openChat(A);
        waitFor(() -> rows(b).size() == 1);
        View there = rows(b).get(0);
        assertNull(there.findViewById(R.id.gomibako));
        assertEquals("写真と声です", text(there, R.id.msg));
        waitFor(() -> part(there, 1).getDrawable() != null);
    }

    /** the chat menu adds the partner to favourites and blocks the partner. */
    @Test
    public void chatMenuAddsFavouriteAndBlocks() throws Exception {
        as(A, "Taro");
        Page_chat a = openChat(B);
        // The favourite is filled from the partner's profile as setUp stored it: nickname, sex,
        // year, prefecture as area and the message.
        shadowOf(a).clickMenuItem(R.id.chatmenu_10);
        confirm();
        assertEquals(ctx.getString(R.string.chatmenu_10_), toast());
        assertEquals("Hanako", col("favorite", B, "nickname"));
        assertEquals("女性", col("favorite", B, "sex"));
        assertEquals("20代", col("favorite", B, "year"));
        assertEquals("東京都", col("favorite", B, "area"));
        assertEquals("よろしく", col("favorite", B, "last_msg"));

        // Blocking adds the block row, writes do_block into the chat history and shows it as a
        // toast.
        shadowOf(a).clickMenuItem(R.id.chatmenu_20);
        confirm();
        assertTrue(exists("block", B));
        assertEquals(ctx.getString(R.string.do_block), col("chat", B, "last_msg"));
        assertEquals(ctx.getString(R.string.do_block), toast());

        // A profile page opened afterwards shows the blocked state, with the talk button off.
        Page_member p = Robolectric.buildActivity(Page_member.class,
                new Intent(ctx, Page_member.class).putExtra("android_id", B)).setup().get();
        assertFalse(p.findViewById(R.id.button2).isEnabled());
        assertEquals(ctx.getString(R.string.blocked), text(p, R.id.block_status));
    }

    /** chat history and favourites: rows from the local tables, tap, long-press delete, pull to refresh. */
    @Test
    public void historiesListLocalRowsOpenMembersDeleteAndRefresh() throws Exception {
        as(A, "Taro");
        Class_sqlite s = new Class_sqlite(ctx);
        // The 5 ms pause keeps the two rows' times apart, so Carol, written second, is listed
        // first.
        s.setChat(B, "Hanako", "こんにちは");
        Thread.sleep(5);
        s.setChat("c9", "Carol", "やあ");

        Page_history_chat h = Robolectric.setupActivity(Page_history_chat.class);
        RecyclerView rv = h.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getChildCount() == 2);
        View top = rv.getChildAt(0);
        assertEquals("Carol", text(top, R.id.name));
        assertEquals("やあ", text(top, R.id.msg));
        assertTrue(text(top, R.id.etc1).matches("\\d\\d:\\d\\d"));
        View second = rv.getChildAt(1);
        assertEquals("Hanako", text(second, R.id.name));
        waitFor(() -> ((ImageView) second.findViewById(R.id.image)).getDrawable() != null);
        // Tapping Hanako's row opens her profile.
        tap(second);
        assertEquals(B, startedMember(h));
        // A long press and confirmation remove Carol's row from the list and from the chat table.
        top.performLongClick();
        confirm();
        waitFor(() -> rv.getChildCount() == 1);
        assertFalse(exists("chat", "c9"));
        // A row written after the page loaded appears only after onRefresh, and it goes on top as
        // the newest.
        s.setChat("d9", "Dan", "おはよう");
        h.onRefresh();
        waitFor(() -> rv.getChildCount() == 2 && text(rv.getChildAt(0), R.id.name).equals("Dan"));

        // The favourite row is inserted directly with every column the list shows.
        ContentValues cv = new ContentValues();
        cv.put("android_id", B);
        cv.put("nickname", "Hanako");
        cv.put("last_msg", "よろしく");
        cv.put("createtime", System.currentTimeMillis());
        cv.put("year", "20代");
        cv.put("area", "東京都");
        cv.put("sex", "女性");
        db().insert("favorite", null, cv);
        Page_history_favorite f = Robolectric.setupActivity(Page_history_favorite.class);
        RecyclerView fv = f.findViewById(R.id.recyclerView);
        waitFor(() -> fv.getChildCount() == 1);
        View fav = fv.getChildAt(0);
        assertEquals("Hanako", text(fav, R.id.name));
        // etc1 joins sex and year with " / "; etc2 is the area.
        assertEquals("女性 / 20代", text(fav, R.id.etc1));
        assertEquals("東京都", text(fav, R.id.etc2));
        assertEquals("よろしく", text(fav, R.id.msg));
        tap(fav);
        assertEquals(B, startedMember(f));
        // Keeps the adapter shown before the delete; the list then gets a new adapter, and the old
        // one's database has to be closed.
        Page_history_favorite.Adapter shown = f.chatmemberAdapter;
        fav.performLongClick();
        confirm();
        waitFor(() -> fv.getChildCount() == 0);
        assertFalse(exists("favorite", B));
        assertFalse(shown.db.isOpen());                  // the replaced adapter's database is closed
    }

    /** the chat tab keeps on/off, vibration and volume in the profile, and shows them again. */
    @Test
    public void notificationSettingsAreKept() throws Exception {
        // the phone's ringtone plays (the call tab beside this one opens it)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The chat tab's views are added after setup, so the test waits for the checkbox to
        // appear.
        Page_MyNotification p = Robolectric.setupActivity(Page_MyNotification.class);
        waitFor(() -> p.findViewById(R.id.checkbox_title) != null);
        TabLayout tabs = p.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("チャット", tabs.getTabAt(0).getText().toString());
        assertEquals("コール", tabs.getTabAt(1).getText().toString());
        CheckBox on = p.findViewById(R.id.checkbox_title);
        SeekBar bar = p.findViewById(R.id.seekbar);
        // Defaults: notifications on and volume 50.
        assertTrue(on.isChecked());
        assertEquals(50, bar.getProgress());

        Class_sqlite s = new Class_sqlite(ctx);
        // Unchecking stores "0", changes the title text and hides the volume bar; clicking the
        // title text switches it all back.
        on.performClick();
        assertEquals("0", s.getSqlString("notification"));
        assertEquals(ctx.getString(R.string.notification_title_n), text(p, R.id.notification_title_yn));
        assertEquals(View.GONE, bar.getVisibility());
        p.findViewById(R.id.notification_title_yn).performClick();
        assertEquals("1", s.getSqlString("notification"));
        assertTrue(on.isChecked());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Clicking the vibration row stores "0" for vibration.
        p.findViewById(R.id.notification_vibration_yn).performClick();
        assertEquals("0", s.getSqlString("notification_vibration"));
        // setProgress updates the label at once, but the volume is stored only in
        // onStopTrackingTouch, which is called by hand because setProgress does not call it.
        bar.setProgress(80);
        assertEquals("80", text(p, R.id.notification_volume_yn));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(80, (int) s.getSqlInt("notification_sound"));

        // A new page reads the stored values back: vibration off and volume 80.
        Page_MyNotification again = Robolectric.setupActivity(Page_MyNotification.class);
        waitFor(() -> again.findViewById(R.id.checkbox_v) != null);
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_v)).isChecked());
        assertEquals(80, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
    }

    /** an incoming chat push writes the history row, shows the sender's picture, and opens the chat. */
    @Test
    public void chatPushWritesHistoryNotifiesAndOpensTheChat() throws Exception {
        as(A, "Taro");
        // B's push arrives on A's phone and writes B's chat history row with the body and
        // nickname.
        Notification n = push(B, "Hanako", "元気？");
        assertEquals("元気？", col("chat", B, "last_msg"));
        assertEquals("Hanako", col("chat", B, "nickname"));

        // The custom RemoteViews are inflated into a throwaway parent so their texts and picture
        // can be read.
        View v = n.contentView.apply(ctx, new FrameLayout(ctx));
        assertEquals("さくらチャット&トーク", text(v, R.id.name));
        assertEquals("元気？", text(v, R.id.msg));
        Bitmap pic = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The sender's picture is 150 px wide with a transparent corner pixel.
        assertEquals(150, pic.getWidth());
        assertEquals(Color.TRANSPARENT, pic.getPixel(0, 0));
        // on API 26+ the channel carries sound and vibration
        NotificationChannel ch = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("sakura");
        // The "sakura" channel carries the app's raw notification sound and the vibration pattern
        // given.
        assertEquals(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification), ch.getSound());
        assertArrayEquals(new long[]{0, 1000, 500, 1000}, ch.getVibrationPattern());

        // The tap intent opens Page_chat, and building the page from it loads the sender's
        // nickname.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Page_chat.class.getName(), open.getComponent().getClassName());
        Page_chat chat = Robolectric.buildActivity(Page_chat.class, open).setup().get();
        waitFor(() -> text(chat, R.id.logo_text).equals("Hanako"));
    }

    /** the chat image viewer shows an uploaded chat image, 300 px from the server. */
    @Test
    public void chatImageViewerShowsTheUploadedImage() throws Exception {
        as(A, "Taro");
        // A 600×400 bitmap is uploaded with a chat message through Class_saveserver2; the callback
        // stores the reply, and the test waits for it.
        Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        Map<String, String> to = new HashMap<>();
        to.put("to", B);
        to.put("from", A);
        to.put("msg", "画像");
        String[] reply = new String[1];
        Class_saveserver2 up = new Class_saveserver2(ctx, r -> reply[0] = r);
        up.setUrl(new Constant().setChat(to));
        up.addBitmap(bmp, "view-" + A + ".jpg");
        up.execute();
        waitFor(() -> reply[0] != null);

        // The viewer asks for the file by name, and the server returns it 300 px wide, although
        // 600 px were uploaded.
        Page_member_image p = Robolectric.buildActivity(Page_member_image.class,
                new Intent(ctx, Page_member_image.class).putExtra("filename", "view-" + A + ".jpg")).setup().get();
        ImageView img = p.findViewById(R.id.topbigimage);
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    /** the call tab's button opens the free-call explanation, which closes on OK. */
    @Test
    public void freeCallExplanationOpensAndCloses() throws Exception {
        as(A, "Taro");
        ActivityController<MainActivity2> host = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 main = host.get();
        // F_Top_Call is looked up among the hosted fragments; if it is absent, the click below
        // fails on null.
        F_Top_Call call = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof F_Top_Call) call = (F_Top_Call) f;
        }
        call.getView().findViewById(R.id.button2).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog shows textview1_2 rendered as HTML and compared as plain text.
        assertEquals(Html.fromHtml(ctx.getString(R.string.textview1_2)).toString(),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // After OK the dialog is hidden and no "kinou" fragment is left.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("kinou"));
        host.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ rules

    /** Both phones name the room alike: the two ids sorted as strings (upper case before lower, "10" before "9"). */
    @Test
    public void roomIsBothIdsSortedAsStrings() {
        // Each case gives two ids and the expected room. Strings compare by character code, so
        // "Z9" comes before "a1" and "10" before "9" (since "1" < "9"); A comes before B because
        // "a" < "b".
        String[][] cases = {{B, A, A + "_" + B}, {"a1", "Z9", "Z9_a1"}, {"9", "10", "10_9"}};
        for (String[] c : cases) {
            // Each pair is given in both orders, and both objects must name the same room.
            Class_chatroom one = new Class_chatroom(), other = new Class_chatroom();
            one.setAndroidid(c[0]);
            one.setAndroidid(c[1]);
            other.setAndroidid(c[1]);
            other.setAndroidid(c[0]);
            assertEquals(c[2], one.getRoom());
            assertEquals(c[2], other.getRoom());
        }
    }

    /** A blocked sender's push is dropped (no row, no notification); another sender still gets through. */
    @Test
    public void pushFromABlockedSenderIsDropped() throws Exception {
        as(A, "Taro");
        ContentValues cv = new ContentValues();
        cv.put("android_id", B);
        db().insert("block", null, cv);
        // A row in the block table makes B's push post nothing and write no history; Carol's push
        // still posts and writes her row.
        assertNull(push(B, "Hanako", "見ないで"));
        assertFalse(exists("chat", B));
        assertNotNull(push("c9", "Carol", "やあ"));
        assertEquals("やあ", col("chat", "c9", "last_msg"));
    }

    /** Sound and vibration of the push follow the chat settings; the notification volume is put back. */
    @Test
    public void pushSoundAndVibrationFollowTheSettings() throws Exception {
        as(A, "Taro");
        Class_sqlite s = new Class_sqlite(ctx);
        // Sound and vibration are switched off and the notification volume is set to 3 before the
        // push.
        s.setSqlProfile("0", "notification");
        s.setSqlProfile("0", "notification_vibration");
        android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, 3, 0);
        assertNotNull(push(B, "Hanako", "静かに"));
        NotificationChannel ch = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("sakura");
        // With the settings off, the channel has no app sound and no pattern, shouldVibrate is
        // still true, and the volume is 3 again after the push.
        assertFalse(String.valueOf(ch.getSound()).startsWith("android.resource://"));
        assertNull(ch.getVibrationPattern());
        assertTrue(ch.shouldVibrate());
        assertEquals(3, am.getStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION));
    }
}
