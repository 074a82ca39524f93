/*
 * Reads the recording item from the arguments that newInstance stores, builds the dialog and
 * starts playback in the same call. The MediaPlayer lives in a field between onCreateDialog and
 * onDismiss. The completion listener changes the message on the shown dialog, and dismissing the
 * dialog releases the player.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;

import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_rec;

/**
 * 録音再生ダイアログ
 * Plays the recording's file with MediaPlayer while it is open; closing it releases the player.
 */
public class Dialog_play extends DialogFragment {

    /**
     * Non-null from onCreateDialog until the dialog is dismissed.
     */
    public MediaPlayer mMediaPlayer;

    public Dialog_play() {
    }

    public static Dialog_play newInstance(Class_item_rec item) {
        Dialog_play dialog = new Dialog_play();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Class_item_rec item = getArguments().getParcelable("item");
        // The duration text comes from Class_disptime only when the recording time is positive; 0
        // or less shows "-".
        String duration = item.getRecordingtime() > 0 ? new Class_disptime().rectime(item.getRecordingtime()) : "-";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(new File(item.getFile()).getName());
        builder.setMessage("再生中 " + duration);
        //閉じる
        builder.setNegativeButton("閉じる", null);
        final AlertDialog dialog = builder.create();

        // 再生する
        mMediaPlayer = new MediaPlayer();
        // The listener captures the dialog built above, so its message changes on screen when
        // playback ends.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.setMessage("再生終了");
            }
        });
        try {
            mMediaPlayer.setDataSource(item.getFile());
            // prepare is synchronous. If setDataSource or prepare throws an IOException, the
            // dialog still shows 再生中 but nothing plays and completion never fires.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e("", "prepare() failed");
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 再生を止めて解放する
        if (mMediaPlayer != null) {
            // Set to null after release, so a second dismiss skips the block.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
