/*
 * Lists the device's ringtones in an AlertDialog and, on a tap, hands the chosen Ringtone and its
 * Uri to the parent fragment through Callback. The RingtoneManager field is created in
 * onCreateDialog and reused in the click listener, so list positions and manager positions must
 * stay aligned.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * 着信音選択ダイアログ
 */
public class Dialog_soundlist extends DialogFragment {

    public RingtoneManager ringtoneManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(),
                android.R.layout.simple_list_item_1);

        ringtoneManager = new RingtoneManager(getContext());
        Cursor cursor = ringtoneManager.getCursor();
        // Rows are added in cursor order, so adapter position n is cursor row n, which is why
        // which can be passed straight to getRingtone and getRingtoneUri.
        while (cursor.moveToNext()) {
            adapter.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("着信音設定");
        //リストアイテム
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Dialog_soundlist.Callback)getParentFragment()).onResult(
                        ringtoneManager.getRingtone(which),
                        ringtoneManager.getRingtoneUri(which)
                );
            }
        });

        return builder.create();
    }

    public interface Callback {
        public void onResult(Ringtone r,Uri u);
    }
}
