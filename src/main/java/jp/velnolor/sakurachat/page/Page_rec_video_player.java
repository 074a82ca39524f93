/*
 * Reads the file path from the starting intent and attaches a MediaController, which gives the
 * video play, pause and seek controls. Playback is started from onCreate.
 */
package jp.velnolor.sakurachat.page;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import jp.velnolor.sakurachat.R;

/**
 * 録画再生
 * Plays the video whose absolute path comes in the extra "file".
 */
public class Page_rec_video_player extends AppCompatActivity {

    public VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_rec_video_player);

        //ファイル名を取得
        Intent intent = getIntent();
        String file = intent.getStringExtra("file");

        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(file);
        // VideoView accepts start before it has prepared the file, and playback begins once it is
        // ready.
        videoView.start();
    }
}
