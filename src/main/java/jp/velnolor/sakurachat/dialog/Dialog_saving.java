/*
 * Wraps a spinner ProgressDialog titled 登録中. showDialog builds and shows a new one, and
 * dismissDialog closes the one from the latest showDialog.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class Dialog_saving {

    public ProgressDialog progressDialog;
    public Context mContext;

    public Dialog_saving(Context context){
        this.mContext = context;
    }

    public void showDialog(){
        progressDialog = new ProgressDialog(mContext);
        //progressDalogのスタイルをスピナーにセット
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //プログレスバーに表示する文字列をセット
        progressDialog.setTitle("登録中");
        //プログレスバーに表示するテキストをセット
        progressDialog.setMessage("サーバへデータを登録中です。");
        //ProgressBarを表示
        progressDialog.show();
    }

    //ダイアログを閉じる
    public void dismissDialog(){
        // progressDialog is null until showDialog has run.
        progressDialog.dismiss();
    }

}
