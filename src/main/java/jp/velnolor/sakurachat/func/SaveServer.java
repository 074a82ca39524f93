/*
 * Sends a POST to a URL on a background thread through AsyncTask. It can upload a bitmap as a JPEG
 * body, and it returns the response text with the lines joined together. Callers set the URL, and
 * optionally the bitmap and dialog flag, before execute, because doInBackground reads these fields
 * and ignores its params. When the dialog flag is on, a spinner is shown in onPreExecute and
 * dismissed in onPostExecute.
 */
package jp.velnolor.sakurachat.func;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.velnolor.sakurachat.R;

public class SaveServer extends AsyncTask<String, Void, String> {
    public String mUrl;
    public Bitmap mBitmap;
    public Context mContext;
    public ProgressDialog mProgressDialog;
    public Boolean mDialogFlag;
    public Boolean mBitmapFlag;

    public SaveServer(Context context) {
        mContext = context;
        mDialogFlag = false;
        mBitmapFlag = false;
    }

    public void setDialog(Boolean flag) {
        mDialogFlag = flag;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Setting a bitmap also turns on the upload. The flag alone decides whether a body is
        // written.
        mBitmapFlag = true;
    }

    public void setUrl(String url) {
        mUrl = url;
        Log.d("SaveServer" , ""+mUrl);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 通信前にやること(処理を止めるため通信のように時間がかかる処理は書いてはいけない)
        if(mDialogFlag) {
            showDialog(mContext.getString(R.string.saving));
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // バックグラウンド処理(メインスレッドとは別のスレッドで動作する処理)
        StringBuilder result = new StringBuilder();
        HttpURLConnection con = null;

        try {
            URL url = new URL(mUrl);
            con = (HttpURLConnection)url.openConnection();
            // Connecting and reading each time out after 3 seconds. A timeout is an IOException,
            // and the method then returns whatever text was gathered so far.
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            //リクエストのメソッドを指定（デフォルトはGET）
            con.setRequestMethod("POST");
            //リクエストヘッダを指定
            con.setRequestProperty("User-Agent", "Android");
            //リクエストヘッダを指定
            con.setRequestProperty("Content-Type" , "application/octet-stream");
            con.setDoInput(true);   //入力可能
            con.setDoOutput(true);  //出力可能
            con.setUseCaches(false); // キャッシュは使わない
            con.connect();

            if(mBitmapFlag) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();// BitmapをJPGに変換するためのByteArrayOutputStream

                // Quality 100 is the highest JPEG quality, so the body is the full-size encoding.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);// BitmapをJPGに変換
                OutputStream os = new BufferedOutputStream(con.getOutputStream());//ソケットから、サーバーへ向けて出力↓

                os.write(bos.toByteArray());//Bitmap(JPG)バイナリをOutputStreamに書き込む
                os.flush();
            }


            // Without a bitmap, the POST goes out with an empty body.
            InputStream is = con.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = "";
            // readLine drops line terminators, so a multi-line response comes back as one joined
            // string.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // doInBackground()の処理が終わった後に実行する処理
        super.onPostExecute(result);
        if(mDialogFlag) {
            dismissDialog();
        }
    }


    /**
     * プログレスダイアログを表示します。
     * @param message ダイアログに表示するメッセージ
     */
    public void showDialog(String message) {
        mProgressDialog = new ProgressDialog(mContext);
        // プログレススタイルを指定
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // プログレスダイアログのメッセージを指定
        mProgressDialog.setMessage(message);
        // プログレスダイアログ表示
        mProgressDialog.show();
    }

    /**
     * プログレスダイアログを閉じます
     */
    public void dismissDialog() {
        // プログレスダイアログを閉じる
        mProgressDialog.dismiss();
        // Clearing the reference frees the dialog once it is dismissed.
        mProgressDialog = null;
    }


}
