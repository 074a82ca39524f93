/*
 * Tests the recording screen Page_rec and its tabs under Robolectric: voice recording in
 * Page_rec_open, video capture through the camera app's intent in Page_rec_video, and the list in
 * Page_rec_list with play, rename, delete and choose. setUp opens the app's PICTURES external
 * files directory and the writable DatabaseHelper database. Tests seed files and voice rows
 * directly, open the page, and read list rows through row, which switches to the list tab and lays
 * out the RecyclerView so its holders exist. CameraMedia answers the media uri the camera returns
 * with a file path. The last test follows a chosen recording from the chat dialog through upload
 * to a local BackendServer and the Firebase database.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import jp.velnolor.sakurachat.dialog.Dialog_play;
import jp.velnolor.sakurachat.dialog.Dialog_chat;
import jp.velnolor.sakurachat.func.Class_item_chat;
import jp.velnolor.sakurachat.page.Page_rec;
import jp.velnolor.sakurachat.page.Page_rec_list;
import jp.velnolor.sakurachat.page.Page_rec_open;
import jp.velnolor.sakurachat.page.Page_rec_video;
import jp.velnolor.sakurachat.page.Page_rec_video_player;

/** The recording screen: record voice, record video through the camera app, the list (play, rename, delete, choose), the upload spinner. */
@RunWith(RobolectricTestRunner.class)
public class RecJobsTest {

    /**
     * The directory where the page writes recordings and where tests expect sakura<N> files.
     */
    private File dir;
    private SQLiteDatabase db;

    /** The camera app's side of MediaStore: its content uri resolves to the file it wrote (the host has no MediaStore). */
    public static class CameraMedia extends ContentProvider {
        /**
         * Static, so each test sets it before a capture result arrives. A null value gives a row
         * with no path.
         */
        static String data;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The cursor's columns are whatever projection the caller asks for, but each row has
            // one value, so only a one-column query fits.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{data});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The same database the pages read, so rows seeded or counted here are the ones the list
        // shows.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File f, int bytes) throws IOException {
        // Creates missing parent directories, then writes the given number of zero bytes, which is
        // all the size checks need.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    /** A recording saved earlier: its file and its row. */
    private File seed(String name, String type, long size, int time, long createtime) throws IOException {
        // The file always holds 100 bytes. The list shows the size column, not the file length:
        // for example, 1572864 is shown as 1.50 Mb.
        File f = write(new File(dir, name), 100);
        ContentValues v = new ContentValues();
        v.put("path", f.getAbsolutePath());
        v.put("type", type);
        v.put("size", size);
        v.put("time", time);
        v.put("createtime", createtime);
        db.insert("voice", null, v);
        return f;
    }

    private Page_rec open() {
        Page_rec a = Robolectric.buildActivity(Page_rec.class).setup().get();
        // Idling after setup lets the pager attach its fragments before tab looks them up.
        idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(Page_rec a, Class<T> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of that class, or fails the test if the pager
            // has not created it.
            if (cls.isInstance(f)) return (T) f;
        }
        throw new AssertionError(cls.getSimpleName());
    }

    private static View row(Page_rec a, int position) {
        // Pager position 2 is the list tab. In these tests the recordings begin at adapter
        // position 1.
        a.getViewPager().setCurrentItem(2);
        idle();
        RecyclerView rv = tab(a, Page_rec_list.class).recyclerView;
        // Without a measure and layout pass, findViewHolderForAdapterPosition returns null. The
        // fixed 1080x4000 size is tall enough to bind every row these tests use.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId identifies which drawable resource the row's icon was built from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    private int rows() {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM voice", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        return ((TextView) t.getView().findViewById(R.id.msg)).getText().toString();
    }

    private static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** First tap asks for the storage and microphone permissions; once granted it records, the second tap keeps sakura1.mp3 and the list shows it. */
    @Test
    public void recordVoiceAfterPermissionIsKeptAndListed() throws Exception {
        Page_rec a = open();
        Page_rec_open rec = tab(a, Page_rec_open.class);
        rec.fab.performClick();
        // The first tap, with nothing granted, only requests permissions, and index 1 of that
        // request is the microphone.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[1]);
        assertNull(rec.mRecorder);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The activity's callback forwards to the recording tab, which starts recording to
        // sakura1.mp3 once both permissions are granted.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowMediaRecorder recorder = shadowOf(rec.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(new File(dir, "sakura1.mp3").getAbsolutePath(), recorder.getOutputPath());

        write(new File(rec.path), 3000);      // what the microphone wrote (the host's recorder writes nothing)
        // Waiting just over a second makes the recorded time read 00:00:01 in the list.
        Thread.sleep(1100);
        // The second tap stops and releases the recorder, saves the row, toasts the path and
        // switches to the list tab.
        rec.fab.performClick();
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("録音完了", rec.tv.getText().toString());
        assertEquals("保存しました" + rec.path, toastText());
        assertEquals(2, a.getViewPager().getCurrentItem());

        View r = row(a, 1);
        assertEquals("sakura1.mp3", text(r, R.id.file));
        assertEquals("00:00:01 / 2.00 Kb", text(r, R.id.rec));
        assertEquals(R.drawable.mic_disp, icon(r));
    }

    /** Storage alone is not enough; a refused microphone or a cancelled dialog starts no recorder, and the stop tap saves nothing. */
    @Test
    public void refusedOrCancelledPermissionRecordsNothing() throws Exception {
        // Only storage is granted, so every tap still asks for the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page_rec a = open();
        Page_rec_open rec = tab(a, Page_rec_open.class);
        // The first answer refuses the microphone and the second is empty, as from a cancelled
        // dialog. In both cases the following tap is treated as a stop and saves no row.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}}) {
            rec.fab.performClick();
            ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answer);
            assertNull(rec.mRecorder);
            rec.fab.performClick();
            idle();
            assertEquals(0, rows());
        }
    }

    /** The camera app's video is moved to sakura<N>.mp4 and listed with no length. */
    @Test
    public void recordVideoThroughCameraAppIsMovedAndListed() throws Exception {
        Page_rec a = open();
        Page_rec_video video = tab(a, Page_rec_video.class);
        video.getView().findViewById(R.id.fab).performClick();
        // The video tab does not record itself: it starts ACTION_VIDEO_CAPTURE for a result.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

        File shot = write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4"), 5000);
        CameraMedia.data = shot.getAbsolutePath();
        Robolectric.buildContentProvider(CameraMedia.class).create("media");
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        idle();

        File moved = new File(dir, "sakura1.mp4");
        // The file is moved, not copied: the camera's file is gone and sakura1.mp4 has its full
        // 5000 bytes.
        assertFalse(shot.exists());
        assertEquals(5000, moved.length());
        assertEquals(2, a.getViewPager().getCurrentItem());
        View r = row(a, 1);
        assertEquals("sakura1.mp4", text(r, R.id.file));
        // Video rows show "-" where voice rows show a time.
        assertEquals("- / 4.00 Kb", text(r, R.id.rec));
        assertEquals(R.drawable.video_disp, icon(r));
    }

    /** A capture whose uri gives no file keeps nothing; a page recreated while the camera app is in front still keeps the video. */
    @Test
    public void videoWithoutPathKeepsNothingAndRecreatedPageKeepsTheVideo() throws Exception {
        // The controller is kept so the page can be recreated partway through the test.
        ActivityController<Page_rec> c = Robolectric.buildActivity(Page_rec.class).setup();
        idle();
        Robolectric.buildContentProvider(CameraMedia.class).create("media");
        Uri media = Uri.parse("content://media/external/video/media/7");
        tab(c.get(), Page_rec_video.class).getView().findViewById(R.id.fab).performClick();
        Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // A uri that resolves to no path makes the page keep nothing.
        CameraMedia.data = null;
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(media));
        idle();
        assertEquals(0, rows());

        tab(c.get(), Page_rec_video.class).getView().findViewById(R.id.fab).performClick();
        // The request code is kept so the result can be delivered to the recreated activity
        // through callOnActivityResult.
        int code = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        CameraMedia.data = write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_2.mp4"), 5000).getAbsolutePath();
        c.recreate();
        idle();
        shadowOf(c.get()).callOnActivityResult(code, Activity.RESULT_OK, new Intent().setData(media));
        idle();
        // The failed capture added no row, so this video is also numbered 1.
        assertEquals(5000, new File(dir, "sakura1.mp4").length());
        assertEquals(1, rows());
    }

    /** Newest first; a voice row plays in Dialog_play until closed, a video row opens the player with its file. */
    @Test
    public void listNewestFirstAndPlaysVoiceAndVideo() throws Exception {
        File voice = seed("sakura1.mp3", "voice", 1572864, 65, 1700000000L);
        File movie = seed("sakura2.mp4", "video", 1500, 0, 1700000100L);
        Page_rec a = open();

        assertEquals("sakura2.mp4", text(row(a, 1), R.id.file));
        View v = row(a, 2);
        assertEquals("sakura1.mp3", text(v, R.id.file));
        assertEquals("00:01:05 / 1.50 Mb", text(v, R.id.rec));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1700000000000L), text(v, R.id.createtime));

        // Registers a 65000 ms duration for the voice file, so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        v.performClick();
        idle();
        // Dialog_play is shown under the tag dialog_playback. Its negative button releases the
        // player (state END) and removes the fragment.
        Dialog_play play = (Dialog_play) a.getSupportFragmentManager().findFragmentByTag("dialog_playback");
        ShadowMediaPlayer player = shadowOf(play.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), player.getDataSource());
        ((AlertDialog) play.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog_playback"));

        // A video row does not play in the dialog: it starts Page_rec_video_player with the file's
        // path.
        row(a, 1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Page_rec_video_player.class.getName(), started.getComponent().getClassName());
        Page_rec_video_player p = Robolectric.buildActivity(Page_rec_video_player.class, started).setup().get();
        assertEquals(movie.getAbsolutePath(), shadowOf(p.videoView).getVideoPath());
    }

    /** Rename moves the file and updates row and table together; delete removes both; choose hands "PATH" back. */
    @Test
    public void renameDeleteAndChoose() throws Exception {
        File first = seed("sakura1.mp3", "voice", 1500, 3, 1700000000L);
        seed("sakura2.mp3", "voice", 1500, 3, 1700000100L);
        Page_rec a = open();

        // In a row, iv2 renames, iv1 deletes and iv3 chooses. Row 2 is the older sakura1.mp3.
        row(a, 2).findViewById(R.id.iv2).performClick();
        AlertDialog d = lastDialog();
        ((EditText) d.findViewById(R.id.new_name)).setText("  memo ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File memo = new File(dir, "memo.mp3");
        assertTrue(memo.exists());
        assertFalse(first.exists());
        assertEquals("memo.mp3", text(row(a, 2), R.id.file));
        // The renamed row is found by its createtime, and its path column must hold the new path.
        try (Cursor c = db.rawQuery("SELECT path FROM voice WHERE createtime=1700000000", null)) {
            c.moveToFirst();
            assertEquals(memo.getAbsolutePath(), c.getString(0));
        }

        row(a, 1).findViewById(R.id.iv1).performClick();
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("削除しました", toastText());
        assertFalse(new File(dir, "sakura2.mp3").exists());
        assertEquals(1, rows());
        // The adapter reports one more item than the table has rows, which matches recordings
        // starting at position 1.
        assertEquals(2, tab(a, Page_rec_list.class).chatmemberAdapter.getItemCount());

        // the row that moved up to position 1 now acts on its own file
        row(a, 1).findViewById(R.id.iv3).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Choosing finishes the page with RESULT_OK and the file's path in the PATH extra.
        assertEquals(memo.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("PATH"));
    }

    /** A rename onto an existing name only warns; "No" on delete keeps everything. */
    @Test
    public void renameOntoExistingNameAndDeclinedDeleteChangeNothing() throws Exception {
        File f = seed("sakura1.mp3", "voice", 1500, 3, 1700000000L);
        // taken.mp3 already exists with 10 bytes. Its length is checked afterwards to show the
        // rename did not overwrite it.
        write(new File(dir, "taken.mp3"), 10);
        Page_rec a = open();

        row(a, 1).findViewById(R.id.iv2).performClick();
        AlertDialog d = lastDialog();
        ((EditText) d.findViewById(R.id.new_name)).setText("taken");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ファイル名が重複しています", toastText());
        assertTrue(f.exists());
        assertEquals(10, new File(dir, "taken.mp3").length());
        assertEquals("sakura1.mp3", text(row(a, 1), R.id.file));

        row(a, 1).findViewById(R.id.iv1).performClick();
        // The negative button on the delete prompt leaves both the file and its row.
        lastDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(f.exists());
        assertEquals(1, rows());
        assertEquals("sakura1.mp3", text(row(a, 1), R.id.file));

        // the file is gone (removed outside the app): the move fails, so list and table keep the old path
        assertTrue(f.delete());
        row(a, 1).findViewById(R.id.iv2).performClick();
        d = lastDialog();
        ((EditText) d.findViewById(R.id.new_name)).setText("memo");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("sakura1.mp3", text(row(a, 1), R.id.file));
        try (Cursor c = db.rawQuery("SELECT path FROM voice", null)) {
            c.moveToFirst();
            assertEquals(f.getAbsolutePath(), c.getString(0));
        }
    }

    /** Voice and video share one sequence, and numbers of deleted recordings are not given again. */
    @Test
    public void numberingFollowsTheSharedSequence() throws Exception {
        // The files stay on disk while their rows are deleted, so the numbers 1 and 2 have been
        // used but no rows remain.
        seed("sakura1.mp3", "voice", 1500, 3, 1700000000L);
        seed("sakura2.mp4", "video", 1500, 0, 1700000100L);
        db.delete("voice", null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Page_rec a = open();

        Page_rec_video video = tab(a, Page_rec_video.class);
        video.getView().findViewById(R.id.fab).performClick();
        // Opening the capture names the file 3. The voice tab below is also given 3, so naming a
        // capture does not by itself move the sequence on.
        assertEquals("sakura3.mp4", video.file.getName());

        Page_rec_open rec = tab(a, Page_rec_open.class);
        rec.fab.performClick();
        assertEquals("sakura3.mp3", new File(rec.path).getName());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(rec.mRecorder).getState());
    }

    /** The chat opens the screen, the chosen recording comes back as "PATH", and sending shows the spinner until the file is on the server. */
    @Test
    public void chosenRecordingIsSentWithTheChatUnderTheSpinner() throws Exception {
        // seed writes 100 bytes, so the file is rewritten with 3000 bytes, the size checked on the
        // server at the end.
        write(seed("sakura1.mp3", "voice", 3000, 2, 1700000000L), 3000);
        try (BackendServer server = TestSupport.startServer()) {
            TestSupport.setAndroidId("rec_me");
            // A bare AppCompatActivity hosts the dialog fragment in place of the chat screen.
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Dialog_chat chat = new Dialog_chat();
            Bundle args = new Bundle();
            args.putString("to_name", "Hana");
            args.putString("to_android_id", "rec_hana");
            chat.setArguments(args);
            chat.show(host.getSupportFragmentManager(), "chat");
            idle();

            chat.add_voice.performClick();
            // add_voice opens Page_rec for a result. The chosen row's RESULT_OK and PATH are then
            // delivered back to the host.
            Intent toRec = shadowOf(host).getNextStartedActivityForResult().intent;
            Page_rec a = Robolectric.buildActivity(Page_rec.class, toRec).setup().get();
            idle();
            row(a, 1).findViewById(R.id.iv3).performClick();
            shadowOf(host).receiveResult(toRec, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            idle();
            assertEquals("sakura1.mp3", chat.add_voice_txt.getText().toString());
            assertEquals(View.VISIBLE, chat.add_voice_txt.getVisibility());

            chat.msg.setText("聞いてね");
            chat.button.performClick();
            // The spinner titled 登録中 stays up while sending, and its closing marks the end of the
            // upload.
            ProgressDialog spinner = chat.dialog_saving.progressDialog;
            assertTrue(spinner.isShowing());
            assertEquals("登録中", shadowOf(spinner).getTitle().toString());
            assertTrue(TestSupport.waitFor(() -> !spinner.isShowing(), 10000));

            String[] sent = new String[1];
            // Messages for this chat are stored under the key made of the receiver's and sender's
            // ids joined by an underscore. The listener records the voice field of the first
            // message it sees.
            FirebaseDatabase.getInstance().getReference().child("rec_hana_rec_me").addChildEventListener(new ChildEventListener() {
                @Override public void onChildAdded(DataSnapshot s, String p) { sent[0] = s.getValue(Class_item_chat.class).getVoice(); }
                @Override public void onChildChanged(DataSnapshot s, String p) { }
                @Override public void onChildRemoved(DataSnapshot s) { }
                @Override public void onChildMoved(DataSnapshot s, String p) { }
                @Override public void onCancelled(DatabaseError e) { }
            });
            assertTrue(TestSupport.waitFor(() -> sent[0] != null, 5000));
            assertTrue(sent[0].endsWith(".mp3"));
            // The voice field holds the uploaded file's name under app/images_chat. It must serve
            // the full 3000 bytes written at the start.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "app/images_chat/" + sent[0]).openConnection();
            try (InputStream in = c.getInputStream()) {
                assertEquals(3000, in.readAllBytes().length);
            }
        }
    }
}
