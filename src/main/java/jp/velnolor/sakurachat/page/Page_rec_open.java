/*
 * Records microphone audio from a floating button that toggles between start and stop, then files
 * the finished recording in the local database. On Android 6 and later, a start press checks
 * storage and microphone permissions. It then either calls onStartRecord at once or asks for the
 * permissions, and onRequestPermissionsResult makes the call once both are granted. onStartRecord
 * names the output file from the database's key sequence and keeps the live MediaRecorder in a
 * field. onStopRecord reads that field, inserts a row of type voice with duration and size,
 * informs the shared listener and moves the activity's pager to page 2. The chronometer and status
 * text follow recFlg, not whether the recorder actually started.
 */
package jp.velnolor.sakurachat.page;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.listeners.onChangeRec;

public class Page_rec_open extends Fragment {

    /**
     * The writable database is opened in onViewCreated and closed in onDestroyView, so it is
     * usable only while the view exists.
     */
    public DatabaseHelper dbHelper;
    public Context mContext;
    public SQLiteDatabase db;
    public Cursor cursor;
    /**
     * This is static, so one listener set through setListener is shared by every instance. It stays
     * null until set, and the save path checks for that.
     */
    private static onChangeRec mOnChangeRec;

    public FloatingActionButton fab;
    public Button btn1;
    public TextView tv;
    /**
     * Non-null only between a successful prepare/start and the matching stop; onStopRecord and
     * onDestroyView both rely on it being null otherwise.
     */
    public MediaRecorder mRecorder;
    /**
     * Set by onStartRecord and read again by onStopRecord for the row's path and for the file
     * size.
     */
    public String path;
    public MediaPlayer mMediaPlayer;
    /**
     * Wall-clock milliseconds: mStartRec is taken right after start(), and mRecDuration is the gap
     * up to stop().
     */
    private Long mStartRec,mRecDuration;
    public Chronometer mChronometer;
    /**
     * Counts ticks 0, 1, 2 to pick how many dots follow the recording text.
     */
    private int mRecordPromptCount = 0;
    /**
     * Matched in onRequestPermissionsResult to tell this request from others.
     */
    private static final int REQUEST_RECORD_PERMISSIONS = 29;

    /**
     * True while the button is in its stop state; each press flips it.
     */
    public Boolean recFlg = false;
    public final Integer REQUEST_CODE_VOICE_PICKER = 10000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_rec_open, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        dbHelper = new DatabaseHelper(mContext);
        db = dbHelper.getWritableDatabase();

        // 広告
        AdView mAdView;
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        tv = (TextView) view.findViewById(R.id.recording_status_text);
        tv.setText("マイクをクリックで録音開始/終了です");

        fab = view.findViewById(R.id.btnRecord);
        fab.setBackgroundColor(getResources().getColor(R.color.red));
        fab.setImageDrawable(getResources().getDrawable(R.drawable.mic_on));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A press in the recording state ends the recording; the state and icon are reset
                // before saving.
                if (recFlg == true) {
                    recFlg = false;
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.mic_on));
                    mChronometer.stop();
                    tv.setText("録音完了");
                    // Saves only if a recorder is live, so a press after a refused permission or
                    // failed prepare just resets the display.
                    onStopRecord();
                } else {

                    //Marshmallowの権限処理
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Missing either permission asks for both, and the answer comes back
                        // asynchronously to onRequestPermissionsResult, which starts the recorder
                        // itself.
                        if (mContext.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED
                                || mContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {

                            //まだ呼び出し許可を持ってない場合は許可ダイアログを表示する
                            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO};

                            requestPermissions(permissions, REQUEST_RECORD_PERMISSIONS);
                        } else {

                            //既に呼び出し許可がある場合は、
                            Log.d("Home","Already granted access");
                            onStartRecord();

                        }
                    }


                    // The display switches to recording right away, while a permission dialog may
                    // still be open.
                    recFlg = true;
                    fab.setImageDrawable(getResources().getDrawable(R.drawable.mic_off));
                    // Setting the base to the current elapsed time makes the chronometer count up
                    // from zero.
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    mChronometer.start();
                    mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            // 録音中の表示を更新する
                            if (mRecordPromptCount == 0) {
                                tv.setText("録音中.");
                            } else if (mRecordPromptCount == 1) {
                                tv.setText("録音中..");
                            } else if (mRecordPromptCount == 2) {
                                tv.setText("録音中...");
                                mRecordPromptCount = -1;
                            }
                            mRecordPromptCount++;
                        }
                    });

                }
            }
        });
    }

    /**
     * Static, so the one listener is shared by every instance of this page.
     */
    public static void setListener(onChangeRec onChangeRec){
        mOnChangeRec = onChangeRec;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recording still running when the page goes is dropped and the microphone freed.
        if (mRecorder != null) {
            mRecorder.release();
        }
        // Closes the database opened in onViewCreated.
        dbHelper.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_PERMISSIONS: {
                // Both results, storage and microphone, must be granted; a cancelled dialog gives
                // none.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Home","Permission Granted");
                    // Starts the recording that the button press deferred while the dialog was
                    // open.
                    onStartRecord();

                } else {
                    Toast toast = Toast.makeText(mContext,
                            getString(R.string.chatdirect_cannot), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 30);
                    toast.show();
                }
                break;
            }
        }
    }

    public void onStartRecord(){
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder settings, then prepare() before start().
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try {
            path = createMp4File().getAbsolutePath();
        }catch (IOException e){}
        mRecorder.setOutputFile(path);//パスを指定
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//エンコーダを指定
        mRecorder.setAudioChannels(1);
        // Mono AAC at 192 kbps and 44.1 kHz.
        mRecorder.setAudioEncodingBitRate(192000);
        mRecorder.setAudioSamplingRate(44100);
        try {
            mRecorder.prepare();
            mRecorder.start();
            // Timed after start() so the duration covers only actual recording.
            mStartRec = System.currentTimeMillis();
        }catch (IOException e){
            Log.e("", "prepare() failed");
            // Released and nulled on failure so onStopRecord returns early instead of stopping an
            // unprepared recorder.
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void onStopRecord(){
        // Nothing was started (permission refused, or prepare failed), so nothing is stopped or
        // saved.
        if (mRecorder == null) {
            return;
        }
        mRecorder.stop();
        // Elapsed milliseconds. For example, 65400 ms is stored below as time 65 after integer
        // division by 1000.
        mRecDuration = System.currentTimeMillis() - mStartRec;
        mRecorder.release();
        mRecorder = null;

        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("type", "voice");
        values.put("time", mRecDuration/1000);
        // The size is read after stop() and release() so it reflects the finished file.
        values.put("size", new File(path).length());
        // Creation time in whole seconds since the epoch, e.g. 1000000000500 ms is stored as
        // 1000000000.
        values.put("createtime", (new Date().getTime())/1000);
        // The voice table also receives video rows from Page_rec_video; the type column tells them
        // apart.
        db.insert("voice", null, values);

        Class_toast toast = new Class_toast(mContext);
        toast.exec("bell","保存しました" + path);

        // Lets another page refresh its list of recordings.
        if (mOnChangeRec != null) {
            mOnChangeRec.onChangeRecAdd();
        }

        ((Page_rec)getActivity()).getViewPager().setCurrentItem(2);
    }

    /**************************************************
     * 新しい録音ファイル名を作成する
     */
    private File createMp4File() throws IOException {
        // DBからSeqを取得
        Cursor c = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", new String[] { "voice" });

        // sqlite_sequence holds the largest key issued so far for voice, so a stored 7 names the
        // file sakura8. With no row yet, the id stays 0 and the first file is sakura1.
        Integer id = 0;
        if (c.moveToNext()) {
            id = c.getInt(0);
        }
        c.close();
        id++;

        String fileName = "sakura";
        fileName += id;
        fileName += ".mp3";

        // The file goes under the app's own external files directory, in its Pictures subfolder.
        String dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        Log.d("path", ""+dir);
        // Only the path is built here; MediaRecorder creates the file when recording starts.
        return new File(dir,fileName);
    }

}
