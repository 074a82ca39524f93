/*
 * Shows a fixed 詳細説明 alert whose message is the textview1_2 string resource parsed as HTML, with a
 * single OK button; all of it is built in onCreateDialog.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.velnolor.sakurachat.R;

//onCreateDialogでAlertDialogを返すので、onCreateViewを実装しなくてもいい。
public class Dialog_fragment_kinou extends DialogFragment {
    //DialogFragmentもダイアログ同様、ユーザーの操作を想定しており、Activityのライフサイクルに連動している。

    public Dialog_fragment_kinou() {
    }

    //onCreateDialogメソッドだけをオーバーライドすればいい。
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //savedInstanceState…ダイアログのインスタンスを復元するためのデータ

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //AlertDialogのインスタンスを作る。
        builder.setTitle("詳細説明")
                .setMessage(Html.fromHtml(getString(R.string.textview1_2)))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // This dismiss() belongs to the fragment, so tapping OK removes the fragment
                    // along with the dialog it hosts.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //OKが選択されたらDismiss(閉じる)
                        dismiss();
                    }
                });
        // The built dialog is handed to DialogFragment, which shows it.
        return builder.create();
    }

}
