/*
 * Lets the user record a video with the device's camera app and files the result in the same voice
 * table as audio recordings. The button starts the capture intent, and onActivityResult receives
 * the video's content Uri. getPath turns that Uri into a file path, and the file is moved to a
 * sakuraN.mp4 name derived from the database's key sequence. A row of type video is then inserted,
 * the shared listener is told, and the activity's pager moves to page 2.
 */
package jp.velnolor.sakurachat.page;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Date;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.listeners.onChangeRec;

public class Page_rec_video extends Fragment {

    public DatabaseHelper dbHelper;
    public Context mContext;
    public SQLiteDatabase db;
    public Cursor cursor;
    /**
     * Static, so one listener set through setListener serves every instance.
     */
    private static onChangeRec mOnChangeRec;

    /**
     * Checked in onActivityResult so only this capture's result is handled.
     */
    private static final int REQUEST_VIDEO_CAPTURED = 4444;
    public File file;
    public Uri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_rec_video, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        dbHelper = new DatabaseHelper(mContext);
        // Opened here and closed in onDestroyView.
        db = dbHelper.getWritableDatabase();

        TextView tv1 = (TextView) view.findViewById(R.id.tv1);
        tv1.setText("録画したデータを送れます");
        TextView tv2 = (TextView) view.findViewById(R.id.tv2);
        tv2.setText(
                "容量が大きいと重くなりダウンロードに負荷がかかります。そうなると、誰にも見てもらえませんので、解像度を落として短めの動画でお願いします^＾。アダルトな動画も厳禁です。"
                );

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setBackgroundColor(getResources().getColor(R.color.red));
        fab.setImageDrawable(getResources().getDrawable(R.drawable.video_white));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                file = createMp4File();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = Uri.parse(file.getPath());
                }

                Intent intent = new Intent();
                // No output location is passed, so the camera app chooses where to save and hands
                // back a content Uri in the result intent.
                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The outcome arrives in onActivityResult with REQUEST_VIDEO_CAPTURED.
                startActivityForResult(intent, REQUEST_VIDEO_CAPTURED);

            }
        });

    }

    public static void setListener(onChangeRec onChangeRec){
        mOnChangeRec = onChangeRec;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dbHelper.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VIDEO_CAPTURED) {

            // The content Uri is turned into a path through the DATA column; without one there is
            // no file to keep. renameTo moves the file to the name chosen on the button press,
            // worked out again from the sequence because the fields are lost if the activity is
            // recreated meanwhile. Where the move fails the row keeps the capture app's file.
            String capturePath = getPath(mContext, data.getData());
            if (capturePath == null) {
                return;
            }
            File captureFile = new File(capturePath);
            File moveFile = createMp4File();
            if (!captureFile.renameTo(moveFile)) {
                moveFile = captureFile;
            }

            ContentValues values = new ContentValues();
            values.put("path", moveFile.getAbsolutePath());
            values.put("type", "video");
            // Length of the file where it ended up, read after the move.
            values.put("size", moveFile.length());
            // Seconds since the epoch; unlike audio rows, no time column is written for video.
            values.put("createtime", (new Date().getTime())/1000);
            db.insert("voice", null, values);

            if (mOnChangeRec != null) {
                mOnChangeRec.onChangeRecAdd();
            }

            // pagerを変更
            ((Page_rec) getActivity()).getViewPager().setCurrentItem(2);

        }
    }

    /**
     * コンテンツURIからファイルパスを取得する
     */
    public static String getPath(Context context, Uri uri) {

        // パスに変換する
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },null,null,null);
        // Reads the DATA column of the first row (null without a row or a value), and the cursor
        // is closed before returning.
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        return path;
    }




    /**************************************************
     * 新しい録画ファイル名を作成する
     */
    private File createMp4File() {
        // DBからSeqを取得
        Cursor c = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", new String[] { "voice" });

        // The same naming as the audio page: the voice table's sequence value plus one, e.g. 7
        // gives sakura8.mp4, and no sequence row gives sakura1.mp4.
        Integer id = 0;
        if (c.moveToNext()) {
            id = c.getInt(0);
        }
        c.close();
        id++;

        String fileName = "sakura";
        fileName += id;
        fileName += ".mp4";

        // The app's external files directory, Pictures subfolder, the same place audio recordings
        // go.
        String path = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        Log.d("path", ""+path);
        return new File(path,fileName);
    }


}
