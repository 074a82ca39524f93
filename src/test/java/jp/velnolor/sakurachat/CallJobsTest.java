/*
 * A Robolectric test that drives MainActivity2 against a BackendServer started fresh for every
 * test. Phone objects register as other peers, and their event lists are polled from the test
 * thread through waitFor. setUp seeds the profile that forms the app's peer id, grants
 * permissions, makes every media source playable and installs a one-ringtone media provider. Tests
 * advance the main looper by hand to reach delayed work such as the call charge, and read the
 * tab's private fields by reflection. tearDown destroys the activity, each phone's Peer and the
 * server.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import io.zenlevik.Peer.CallOption;
import io.zenlevik.Peer.DataConnection;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.velnolor.sakurachat.dialog.Dialog_makecall;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.page.Page_MyNotification;
import jp.velnolor.sakurachat.page.Page_MyNotification_call;
import jp.velnolor.sakurachat.page.Page_history_call;
import jp.velnolor.sakurachat.page.Page_member;
import jp.velnolor.sakurachat.page.Page_point;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Voice calls: the app's device runs MainActivity2 with F_Top_Call as its call tab; another
 * phone is a second Peer opened in the same process with its own id, speaking the app's control
 * strings ("reject", "cancel", "end", "inCall") the way F_Top_Call does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * The ANDROID_ID set in setUp. It is the key for the points endpoints and the first part of
     * the app's peer id.
     */
    private static final String ME = "devA";
    /**
     * Must agree with the sex "1" and year "3" stored in setUp, since the tab's peer id is built
     * from those values.
     */
    private static final String ME_PEER = "devA_1_3";     // ANDROID_ID _ sex _ year
    /**
     * Sex 2 and year 3 appear as 女性 and 25歳～29歳 on the incoming card and in the call history.
     */
    private static final String B = "devB_2_3";
    /**
     * A different sex and age from B, so its history row can be told apart, reading 男性 / 35歳～39歳.
     */
    private static final String C = "devC_1_5";

    private BackendServer server;
    private Application app;
    private ActivityController<MainActivity2> main;
    /**
     * Each Phone adds itself here in its constructor, so tearDown destroys every Peer made during
     * a test.
     */
    private final List<Phone> phones = new ArrayList<>();

    /** Another phone: its own Peer, recording what reaches it. */
    private class Phone {
        final Peer peer;
        /**
         * Filled by Peer callbacks and read by waitFor loops on the test thread, hence the
         * synchronized list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Replaced by each incoming call or dial, so after a second call it refers to the newest
         * connection.
         */
        MediaConnection mc;
        DataConnection dc;

        Phone(String id) {
            peer = new Peer(app, id, new PeerOption());
            // Records the caller's peer id and attaches listeners but does not answer; tests call
            // mc.answer when they need a connected call.
            peer.on(Peer.PeerEventEnum.CALL, o -> {
                mc = (MediaConnection) o;
                events.add("CALL " + mc.peer());
                media();
            });
            // The DATA entries recorded through this connection are the control strings the tab
            // sends, such as DATA cancel.
            peer.on(Peer.PeerEventEnum.CONNECTION, o -> {
                dc = (DataConnection) o;
                events.add("CONNECTION");
                data();
            });
            phones.add(this);
        }

        void media() {
            // STREAM arrives once the tab answers with its local stream; MEDIA CLOSE arrives when
            // the tab closes the call.
            mc.on(MediaConnection.MediaEventEnum.STREAM, o -> events.add("STREAM"));
            mc.on(MediaConnection.MediaEventEnum.CLOSE, o -> events.add("MEDIA CLOSE"));
        }

        void data() {
            dc.on(DataConnection.DataEventEnum.OPEN, o -> events.add("OPEN"));
            dc.on(DataConnection.DataEventEnum.DATA, o -> events.add("DATA " + o));
            dc.on(DataConnection.DataEventEnum.CLOSE, o -> events.add("CLOSE"));
        }

        void dial(String to) throws Exception {
            // Cleared first, so later assertions see only this call's events.
            events.clear();
            // A null stream means this phone sends no media.
            mc = peer.call(to, null, new CallOption());
            media();
            dc = peer.connect(to);
            data();
            // Waits for the data channel to open, so sends on dc right after dial reach the tab.
            waitFor(() -> events.contains("OPEN"));
        }

        /** What F_Top_Call does on a control string: close media and data. */
        void hangUp() {
            // Closing both connections is what returns the tab to 待機中 after a control string.
            mc.close();
            dc.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Set before any app code reads ANDROID_ID, so the tab's peer id starts with devA.
        TestSupport.setAndroidId(ME);
        TestSupport.installManifestProviders();
        TestSupport.resetLibraryStatics();
        Class_sqlite sqlite = new Class_sqlite(app);
        sqlite.setSqlProfile("1", "sex");
        sqlite.setSqlProfile("3", "year");
        // With profile values in place before the activity exists, the sex and year form ME_PEER.
        sqlite.setSqlProfile("Aki", "nickname");                         // registered: no Page_step99
        // Both permissions are granted here, so start() begins the local stream without a request.
        // Tests that need a request deny them again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the phone's sounds: every ringtone plays, one internal ringtone is listed
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(Ringtones.class, "media");
    }

    /** The media store of the phone, with one internal ringtone. */
    public static class Ringtones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            // Only internal-storage URIs get the row, so the ringtone list holds exactly one
            // entry.
            if (uri.getPathSegments().contains("internal")) {
                c.addRow(new Object[]{7, "Sakura", "content://media/internal/audio/media", "sakura"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // Ends the activity's lifecycle before the phones and server go. Tests that destroy it
            // themselves set main to null so this is skipped.
            main.pause().stop().destroy();
        }
        for (Phone phone : phones) {
            phone.peer.destroy();
        }
        server.close();
    }

    // ---------------------------------------------------------------- helpers

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Polls for up to 10 s; a condition that stays false fails the test.
        assertTrue(TestSupport.waitFor(cond, 10000));
    }

    private F_Top_Call start() throws Exception {
        // setup() takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity2.class).setup();
        F_Top_Call tab = callTab();
        // Returns only after the tab shows connected. The switched-off test builds the activity
        // itself because it never reaches this state.
        waitFor(() -> text(tab, R.id.textview_peer1).equals("接続状態 : 接続済"));
        return tab;
    }

    private F_Top_Call callTab() {
        // The call tab is found among the activity's fragments even when another page is showing,
        // because every page is kept alive.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof F_Top_Call) return (F_Top_Call) f;
        }
        throw new AssertionError("no call tab");
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from R.id.msg in the toast's view. It returns null when no toast has been
        // shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.msg)).getText().toString();
    }

    private String http(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // Trimmed, so a trailing newline from the server does not break Integer.parseInt in
            // points().
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private int points() throws Exception {
        // Asks the server directly, so a charge is seen only once the app's request has reached
        // it.
        return Integer.parseInt(http("point/now.php?android_id=" + ME));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the named field must be
        // declared in F_Top_Call itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A MediaStream is closed once its dispose() has run (it drops its Peer). */
    private static boolean closed(Object stream) throws Exception {
        return field(stream, "provider") == null;
    }

    private List<String> online(Phone phone) throws Exception {
        List<String> ids = new ArrayList<>();
        // The callback fills ids with every peer id the server lists.
        phone.peer.listAllPeers(o -> {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        });
        // The result of the 2 s wait is not asserted. A check that a peer is absent gets an empty
        // or complete list instead of a failure.
        TestSupport.waitFor(() -> !ids.isEmpty(), 2000);
        return ids;
    }

    /** Taps 発信 and picks the first member of the peer list. */
    private void dialFirst(F_Top_Call tab) throws Exception {
        view(tab, R.id.button_hassin2).performClick();
        // PeerListDialogFragment is a platform DialogFragment, so it is looked up by the tag
        // peerlist in getFragmentManager, not in the support manager.
        waitFor(() -> main.get().getFragmentManager().findFragmentByTag("peerlist") != null
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        // Row 0 is enough here, because each test using this has just one other phone online.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private boolean ringing(F_Top_Call tab) {
        // The incoming-call card being visible is what these tests treat as ringing.
        return view(tab, R.id.cardView).getVisibility() == View.VISIBLE;
    }

    private ShadowVibrator vibrator() {
        // The shadow records whether the vibrator is running and the pattern it was given.
        return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    // ---------------------------------------------------------------- jobs

    /** with calls on, the tab opens its Peer, shows it is connected and asks for the microphone. */
    @Test
    public void goingOnlineShowsConnectedAndAsksForTheMicrophone() throws Exception {
        // Undoes the grant from setUp, so the tab has to ask when it goes online.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        F_Top_Call tab = start();

        assertEquals("待機中", text(tab, R.id.textview_connect2));
        assertEquals("発信", text(tab, R.id.button_hassin2));
        assertEquals("着信可", text(tab, R.id.textview41));
        assertEquals(View.GONE, view(tab, R.id.cardView).getVisibility());
        Phone b = new Phone(B);
        // The server lists the tab's Peer under the id built from ANDROID_ID, sex and year.
        assertTrue(online(b).contains(ME_PEER));

        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(main.get()).getLastRequestedPermission();
        // The tab asks with request code 0, and the results sent below reuse it.
        assertEquals(0, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // granted: the local stream starts; denied: an error toast
        main.get().onRequestPermissionsResult(0, request.requestedPermissions, new int[]{0, 0});
        // The result travels through MainActivity2's forwarding to the tab; 0 is
        // PERMISSION_GRANTED.
        assertNotNull(field(tab, "_localStream"));
        // -1 is PERMISSION_DENIED.
        main.get().onRequestPermissionsResult(0, request.requestedPermissions, new int[]{-1, -1});
        assertEquals("パーミッションがありません", toast());
    }

    /** With the camera allowed but not the microphone the tab still asks; a refused microphone starts no stream. */
    @Test
    public void aMissingMicrophoneIsAskedForAndARefusalStartsNoStream() throws Exception {
        // Only the microphone is refused; the camera keeps the grant from setUp.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        F_Top_Call tab = start();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(main.get()).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(0, request.requestCode);
        // One denied entry is enough for the tab to start no stream.
        main.get().onRequestPermissionsResult(0, request.requestedPermissions, new int[]{0, -1});
        assertNull(field(tab, "_localStream"));
        assertEquals("パーミッションがありません", toast());
    }

    /** 発信 lists the online members but oneself; with 200 points the call goes out at once, and the caller pays. */
    @Test
    public void diallingListsOthersAndCallsWithPoints() throws Exception {
        // 500 points on the server before the call, so the 200-point branch applies.
        http("point/add.php?android_id=" + ME + "&point=500");
        // B is online before the tab starts, so 発信 finds it in the list.
        Phone b = new Phone(B);
        F_Top_Call tab = start();

        view(tab, R.id.button_hassin2).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        // One row, although the tab's own peer is also online: the list leaves out the tab's own
        // peer.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(B, items.getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);

        waitFor(() -> b.events.contains("OPEN"));
        // The media call reaches B before the data connection, and nothing else arrives yet.
        assertEquals(List.of("CALL " + ME_PEER, "CONNECTION", "OPEN"), b.events);
        waitFor(() -> text(tab, R.id.button_hassin2).equals("キャンセル"));
        waitFor(() -> text(tab, R.id.textview_connect2).startsWith("発信中"));
        // Still 500 while dialling, so no charge happens before the call is answered.
        assertEquals(500, points());

        // キャンセル: the other phone hears "cancel" and hangs up; the tab waits again
        view(tab, R.id.button_hassin2).performClick();
        // キャンセル sends cancel on the data connection, and the phone then closes both connections as
        // the tab would.
        waitFor(() -> b.events.contains("DATA cancel"));
        b.hangUp();
        waitFor(() -> text(tab, R.id.textview_connect2).equals("待機中"));
        assertEquals("発信", text(tab, R.id.button_hassin2));

        // dialled again and answered: the caller pays 200 points 3 s into the call
        b.events.clear();
        dialFirst(tab);
        waitFor(() -> b.events.contains("OPEN"));
        // Answering without a stream is enough for the tab to treat the call as connected.
        b.mc.answer(null);
        waitFor(() -> text(tab, R.id.textview_connect2).startsWith("通話中"));
        // Advances the main looper's clock by 3 s, so the tab's delayed charge runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The charge reaches the server asynchronously, so the balance is polled until it is 500 -
        // 200 = 300.
        waitFor(() -> {
            try {
                return points() == 300;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** an incoming call rings as set, answering connects both ends, the callee pays nothing, 切断 ends. */
    @Test
    public void incomingCallRingsAnswersChargesAndHangsUp() throws Exception {
        // Gives the callee points, so an unchanged 500 at the end shows it was not charged.
        http("point/add.php?android_id=" + ME + "&point=500");
        F_Top_Call tab = start();
        // Shows the 最新 page, so the switch to the call page on ringing can be checked.
        main.get().getViewPager().setCurrentItem(0);
        Phone b = new Phone(B);
        b.dial(ME_PEER);

        waitFor(() -> ringing(tab));
        // Ringing moves the pager to position 1, the call tab.
        assertEquals(1, main.get().getViewPager().getCurrentItem());
        assertTrue(text(tab, R.id.textview_connect2).startsWith("着信中"));
        assertEquals("着信しました", text(tab, R.id.card_textview1));
        // The labels come from parts 2 and 3 of B's peer id.
        assertEquals("女性", text(tab, R.id.card_sex));
        assertEquals("25歳～29歳", text(tab, R.id.card_year));
        // The caller's image loads asynchronously, so it is waited for.
        waitFor(() -> ((android.widget.ImageView) view(tab, R.id.card_img)).getDrawable() != null);
        // 発信 is disabled while a call rings.
        assertFalse(view(tab, R.id.button_hassin2).isEnabled());
        assertTrue(vibrator().isVibrating());
        // The exact pattern expected with vibration left at its default, on.
        assertArrayEquals(new long[]{0, 1000, 400, 200, 400, 200}, vibrator().getPattern());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is shown for the ring.
        assertEquals(1, shown.size());
        assertEquals("着信あり", shadowOf(shown.get(0)).getContentTitle());

        // Read before answering, so the callee's last call time can be shown unchanged afterwards.
        long before = new Class_sqlite(app).getSqlLong("call_lastaction");
        view(tab, R.id.card_button1).performClick();                        // 通話
        waitFor(() -> b.events.contains("STREAM"));
        // The timer text is expected to start at 00:00:0 in the call's first seconds.
        waitFor(() -> text(tab, R.id.textview_connect2).startsWith("通話中　00:00:0"));
        assertEquals("切断", text(tab, R.id.button_hassin2));
        assertFalse(ringing(tab));
        assertTrue(view(tab, R.id.button_hassin2).isEnabled());
        assertFalse(vibrator().isVibrating());

        // 3 s into the call: the callee pays nothing and its last call time stays
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // A real sleep gives any background charge request time to finish before the looper is
        // idled again.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The callee's call_lastaction stays as it was.
        assertEquals(before, new Class_sqlite(app).getSqlLong("call_lastaction"));

        view(tab, R.id.button_hassin2).performClick();                      // 切断
        waitFor(() -> b.events.contains("DATA end"));
        b.hangUp();
        waitFor(() -> text(tab, R.id.textview_connect2).equals("待機中"));
        assertEquals("発信", text(tab, R.id.button_hassin2));
        // The callee still has its 500 points after the whole call.
        assertEquals(500, points());
    }

    /** the call history shows one row per party (sex / age, area) and a tap opens the member. */
    @Test
    public void historyListsOnePartyPerRowAndOpensTheMember() throws Exception {
        F_Top_Call tab = start();
        // C calls twice, so a history with one row per party has 2 rows.
        for (String id : new String[]{B, C, C}) {                            // calls that ring and are cancelled
            Phone phone = new Phone(id);
            phone.dial(ME_PEER);
            waitFor(() -> ringing(tab));
            // Cancelling before an answer stops the ringing. Each phone is then destroyed, so the
            // next dial starts from a fresh Peer.
            phone.dc.send("cancel");
            waitFor(() -> !ringing(tab));
            phone.peer.destroy();
        }
        // Built after the calls, so the page reads the rows they stored.
        ActivityController<Page_history_call> page = Robolectric.buildActivity(Page_history_call.class).setup();
        RecyclerView list = page.get().findViewById(R.id.recyclerView);
        // The list is laid out at a fixed 480 x 800 so that view holders exist for the lookups
        // below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the older row: C called last, so it is expected at position 0.
        View row = list.findViewHolderForAdapterPosition(1).itemView;       // older: devB, sex 2, year 3 as labels
        assertEquals("女性 / 25歳～29歳", ((TextView) row.findViewById(R.id.etc1)).getText().toString());
        assertEquals("男性 / 35歳～39歳", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.etc1)).getText().toString());

        long t = SystemClock.uptimeMillis();
        // A tap is sent as raw touch events, a down and then an up 50 ms later.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Page_member.class.getName(), opened.getComponent().getClassName());
        // The extra is the ANDROID_ID part of B's peer id.
        assertEquals("devB", opened.getStringExtra("android_id"));

        // long press: delete this party, the list reloads
        row.performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete and the reload it triggers run on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The view is looked up again after the reload before its count is read.
        assertEquals(1, ((RecyclerView) page.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        page.pause().stop().destroy();
    }

    /** the call notification settings are kept, and a ringing call follows them. */
    @Test
    public void callSettingsAreKeptAndUsedWhenACallRings() throws Exception {
        // The settings page hosts Page_MyNotification_call as one of its fragments.
        ActivityController<Page_MyNotification> page = Robolectric.buildActivity(Page_MyNotification.class).setup();
        Page_MyNotification_call settings = null;
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof Page_MyNotification_call) settings = (Page_MyNotification_call) f;
        }
        assertNotNull(settings);
        Class_sqlite sqlite = new Class_sqlite(app);
        assertEquals("着信設定", text(settings, R.id.notification_call));
        // 50 is the volume shown when none has been stored.
        assertEquals("50", text(settings, R.id.notification_call_volume_yn));

        // Turning the ring off stores 0 and hides the volume and sound controls.
        view(settings, R.id.checkbox_call).performClick();                  // ring off
        assertEquals(Integer.valueOf(0), sqlite.getSqlInt("notification_call"));
        assertEquals(View.GONE, view(settings, R.id.seekbar_call).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.select_sound_button).getVisibility());
        // Tapping the title row turns the ring back on.
        view(settings, R.id.notification_call_title_yn).performClick();     // ring on again
        assertEquals(Integer.valueOf(1), sqlite.getSqlInt("notification_call"));
        assertEquals(View.VISIBLE, view(settings, R.id.select_sound_button).getVisibility());

        SeekBar volume = (SeekBar) view(settings, R.id.seekbar_call);
        volume.setProgress(30);
        // The volume is checked only after onStopTrackingTouch, and setProgress does not call
        // that, so the test calls the listener itself.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals("30", text(settings, R.id.notification_call_volume_yn));
        assertEquals(Integer.valueOf(30), sqlite.getSqlInt("notification_call_sound"));

        // Tapping the vibration label unticks its checkbox and stores 0.
        view(settings, R.id.notification_call_vibration_yn).performClick(); // vibration off
        assertFalse(((CheckBox) view(settings, R.id.checkbox_call_v)).isChecked());
        assertEquals(Integer.valueOf(0), sqlite.getSqlInt("notification_call_vibration"));

        view(settings, R.id.select_sound_button).performClick();             // 選択: the ringtone list
        // Lets the ringtone query finish and the list dialog show.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog sounds = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sakura", sounds.getListView().getAdapter().getItem(0));
        sounds.getListView().performItemClick(null, 0, 0);
        assertEquals("Sakura", text(settings, R.id.select_sound_title_yn));
        // The stored path is the provider's uri column with _id 7 appended.
        assertEquals("content://media/internal/audio/media/7", sqlite.getSqlString("notification_call_sound_path"));
        ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);      // the phone's ring volume is up
        // With the ring stream's volume above zero, 確認 plays a preview.
        view(settings, R.id.select_sound_try_button).performClick();        // 確認: the preview plays
        // mRingtone is a public field on the settings fragment, so no reflection is needed.
        android.media.Ringtone preview = settings.mRingtone;
        assertTrue(preview.isPlaying());
        page.pause().stop().destroy();
        assertFalse(preview.isPlaying());                                    // and stops with the page

        // a call now rings without vibration, with the picked ringtone
        F_Top_Call tab = start();
        Phone b = new Phone(B);
        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        assertFalse(vibrator().isVibrating());
        // The ringtone playing for the call, held in a private field of the tab.
        android.media.Ringtone ring = (android.media.Ringtone) field(tab, "mRingtone");
        assertTrue(ring.isPlaying());

        // the tab goes away while it rings: the ringtone and the blinking card stop with it
        main.pause().stop().destroy();
        // Set to null so tearDown does not destroy the activity a second time.
        main = null;
        // Runs any work still scheduled after the destroy, such as the card's blinking, before the
        // ringtone is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(ring.isPlaying());
    }

    /** the streams handed over are closed when a call ends and when the tab goes away. */
    @Test
    public void streamsAreClosedWhenACallEndsOrTheTabGoesAway() throws Exception {
        http("point/add.php?android_id=" + ME + "&point=500");
        F_Top_Call tab = start();
        // Started in start() because setUp granted both permissions.
        Object local = field(tab, "_localStream");
        assertNotNull(local);
        Phone b = new Phone(B);
        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        view(tab, R.id.card_button1).performClick();
        // field0 is used inside the lambda because field throws checked exceptions.
        waitFor(() -> field0(tab, "_remoteStream") != null);
        Object remote = field(tab, "_remoteStream");
        assertFalse(closed(remote));

        view(tab, R.id.button_hassin2).performClick();                      // 切断
        waitFor(() -> b.events.contains("DATA end"));
        b.hangUp();
        waitFor(() -> text(tab, R.id.textview_connect2).equals("待機中"));
        // The remote stream is closed once the call returns to 待機中.
        assertTrue(closed(remote));

        // a second call, then the tab goes away mid-call: local stream closed, the other end sees CLOSE
        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        view(tab, R.id.card_button1).performClick();
        waitFor(() -> b.events.contains("STREAM"));
        // The local stream outlives the first call and is used again for the second.
        assertFalse(closed(local));
        main.pause().stop().destroy();
        main = null;
        // Destroying the activity closes the local stream by the time destroy returns.
        assertTrue(closed(local));
        waitFor(() -> b.events.contains("MEDIA CLOSE") && b.events.contains("CLOSE"));
        // The tab's Peer is no longer listed by the server.
        assertFalse(online(b).contains(ME_PEER));
    }

    // ---------------------------------------------------------------- rules of the call flow

    /** Below 200 points the free call of the day decides; without it Dialog_makecall offers points. */
    @Test
    public void pointAndFreeCallBranchesAndTheCallersToasts() throws Exception {
        // No points are added, so the balance is 0.
        Phone b = new Phone(B);
        F_Top_Call tab = start();
        Class_sqlite sqlite = new Class_sqlite(app);
        long last = sqlite.getSqlLong("call_lastaction");                   // an hour ago, 0 points

        dialFirst(tab);
        // Dialog_makecall is shown from the tab's child manager with an empty tag.
        waitFor(() -> tab.getChildFragmentManager().findFragmentByTag("") instanceof Dialog_makecall);
        android.app.Dialog offer = ((Dialog_makecall) tab.getChildFragmentManager().findFragmentByTag("")).getDialog();
        // call_lastaction is stored in seconds, so it is multiplied by 1000 before
        // SimpleDateFormat formats it.
        String day = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.JAPANESE).format(last * 1000);
        assertEquals("最終通話日 : " + day, ((TextView) offer.findViewById(R.id.text2)).getText().toString());
        assertEquals("現在のポイント : 0ポイント", ((TextView) offer.findViewById(R.id.text3)).getText().toString());
        offer.findViewById(R.id.button1).performClick();                    // ポイント購入
        assertEquals(Page_point.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Choosing ポイント購入 opens Page_point, and no call reaches B.
        assertTrue(b.events.isEmpty());
        assertEquals("待機中", text(tab, R.id.textview_connect2));

        // the free call of the day: last call more than a day ago; the other phone rejects
        sqlite.setSqlProfile(System.currentTimeMillis() / 1000 - 86400 - 60, "call_lastaction");
        // call_lastaction now lies 86400 + 60 s in the past, so the day's free call applies
        // despite the zero balance.
        dialFirst(tab);
        waitFor(() -> b.events.contains("OPEN") && text(tab, R.id.button_hassin2).equals("キャンセル"));
        // reject from the callee is expected to produce the 拒否されました toast and a return to 待機中.
        b.dc.send("reject");
        waitFor(() -> "拒否されました".equals(toast()));
        assertEquals("待機中", text(tab, R.id.textview_connect2));
        waitFor(() -> b.events.contains("CLOSE"));

        // exactly 200 points within the day: the call goes out; the other phone is busy
        http("point/add.php?android_id=" + ME + "&point=200");
        // Last call 60 s ago, so no free call. The 200 points just added are enough, so the limit
        // is inclusive.
        sqlite.setSqlProfile(System.currentTimeMillis() / 1000 - 60, "call_lastaction");
        b.events.clear();
        dialFirst(tab);
        waitFor(() -> b.events.contains("OPEN") && text(tab, R.id.button_hassin2).equals("キャンセル"));
        // inCall from the callee is expected to produce 話中です and reset the button to 発信.
        b.dc.send("inCall");
        waitFor(() -> "話中です".equals(toast()));
        assertEquals("発信", text(tab, R.id.button_hassin2));
        // The tab closes the data connection after the busy reply.
        waitFor(() -> b.events.contains("CLOSE"));
    }

    /** The callee: 拒否, a cancelled call, a call ended by the other phone, and the other phone going away. */
    @Test
    public void rejectCancelEndAndRemoteCloseReturnToWaiting() throws Exception {
        F_Top_Call tab = start();
        Phone b = new Phone(B);

        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        // 拒否 sends reject, but the card stays until the caller closes.
        view(tab, R.id.card_button2).performClick();                        // 拒否
        waitFor(() -> b.events.contains("DATA reject"));
        assertTrue(ringing(tab));                                           // until the caller closes
        b.hangUp();
        waitFor(() -> !ringing(tab));
        assertEquals("待機中", text(tab, R.id.textview_connect2));
        assertTrue(view(tab, R.id.button_hassin2).isEnabled());
        assertFalse(vibrator().isVibrating());

        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        // A cancel from the caller ends the ringing with a toast.
        b.dc.send("cancel");
        waitFor(() -> "通話がキャンセルされました".equals(toast()));
        assertFalse(ringing(tab));
        assertEquals("発信", text(tab, R.id.button_hassin2));
        waitFor(() -> b.events.contains("MEDIA CLOSE") && b.events.contains("CLOSE"));

        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        view(tab, R.id.card_button1).performClick();
        waitFor(() -> b.events.contains("STREAM") && text(tab, R.id.button_hassin2).equals("切断"));
        // Read before the other phone ends the call, to show that ending leaves it unchanged.
        long last = new Class_sqlite(app).getSqlLong("call_lastaction");
        b.dc.send("end");
        waitFor(() -> "通話終了しました".equals(toast()));
        assertEquals("待機中", text(tab, R.id.textview_connect2));
        waitFor(() -> b.events.contains("MEDIA CLOSE") && b.events.contains("CLOSE"));
        // Advances the looper 4 s after an answered call that lasted less than 3 s, then sleeps so
        // that any request could land.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(0, points());                                          // under 3 s: nothing charged
        assertEquals(last, new Class_sqlite(app).getSqlLong("call_lastaction"));

        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        view(tab, R.id.card_button1).performClick();
        waitFor(() -> text(tab, R.id.button_hassin2).equals("切断"));
        // No control string is sent; losing the other Peer alone has to return the tab to waiting.
        b.peer.destroy();                                                   // the other phone goes away
        waitFor(() -> text(tab, R.id.textview_connect2).equals("待機中"));
        assertEquals("発信", text(tab, R.id.button_hassin2));
    }

    /** A second caller while ringing or in a call hears "inCall"; the first call goes on. */
    @Test
    public void secondCallerWhileBusyHearsInCall() throws Exception {
        F_Top_Call tab = start();
        Phone b = new Phone(B);
        Phone c = new Phone(C);

        b.dial(ME_PEER);
        waitFor(() -> ringing(tab));
        // A second caller while the first is still ringing.
        c.dial(ME_PEER);
        waitFor(() -> c.events.contains("DATA inCall"));
        c.hangUp();
        // Lets the tab handle C's close before the first call's state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ringing(tab));
        assertTrue(text(tab, R.id.textview_connect2).startsWith("着信中"));

        view(tab, R.id.card_button1).performClick();
        waitFor(() -> b.events.contains("STREAM") && text(tab, R.id.button_hassin2).equals("切断"));
        c.dial(ME_PEER);
        waitFor(() -> c.events.contains("DATA inCall"));
        c.hangUp();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("切断", text(tab, R.id.button_hassin2));
        // B's data connection stayed open while C was turned away.
        assertFalse(b.events.contains("CLOSE"));

        view(tab, R.id.button_hassin2).performClick();                      // 切断 still reaches B
        waitFor(() -> b.events.contains("DATA end"));
    }

    /** With calls switched off the tab stays offline; the switch takes effect when the tab is made again. */
    @Test
    public void switchedOffTheTabStaysOfflineUntilMadeAgain() throws Exception {
        Class_sqlite sqlite = new Class_sqlite(app);
        // Stored before the activity is built, because the tab reads it when it is made.
        sqlite.setSqlProfile(0, "call_status");
        Phone b = new Phone(B);
        main = Robolectric.buildActivity(MainActivity2.class).setup();
        F_Top_Call tab = callTab();
        // Only idles; start() would wait for a connected state that never comes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("利用不可", text(tab, R.id.textview_peer1));
        assertEquals("着信拒否", text(tab, R.id.textview41));
        assertFalse(online(b).contains(ME_PEER));
        view(tab, R.id.button_hassin2).performClick();
        // Tapping 発信 while calls are off gives this toast and opens no list.
        assertEquals("着信不可になっています", toast());

        ((Switch) view(tab, R.id.switcher4)).setChecked(true);
        // The switch stores 1 as soon as it changes.
        assertEquals(Integer.valueOf(1), sqlite.getSqlInt("call_status"));
        assertEquals("着信可", text(tab, R.id.textview41));
        view(tab, R.id.button_hassin2).performClick();
        // The tab still has no Peer until it is made again, so 発信 reports an invalid id.
        assertEquals("[Error]PeerIDが無効です", toast());

        main.pause().stop().destroy();
        // B is destroyed so that no other phone is online when the tab is made again.
        b.peer.destroy();
        tab = start();                                                      // made again: online, nobody else
        view(tab, R.id.button_hassin2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An empty online list gives this toast instead of the list dialog.
        assertEquals("オンラインのメンバーは、現在、誰もおりません", toast());
    }

    /**
     * Wraps field's checked exceptions in an AssertionError, so it can be called inside waitFor
     * lambdas.
     */
    private static Object field0(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
