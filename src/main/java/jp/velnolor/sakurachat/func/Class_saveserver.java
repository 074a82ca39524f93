/*
 * Runs a POST to mUrl on a background thread and passes the response text to the callback in
 * onPostExecute. Subclasses shape the request through two hooks: contentType sets the header, and
 * send writes the body after connect. setUrl must be called before execute, because the execute
 * parameters are ignored.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an empty POST to mUrl like SaveServer, and hands the response body to the callback on the
 * main thread. On any failure the callback still runs, with "".
 */
public class Class_saveserver extends AsyncTask<String, Void, String> {

    public interface Callback {
        void onResult(String result);
    }

    /**
     * Must be set before execute. A null or malformed value makes new URL throw
     * MalformedURLException, which is an IOException, so the callback receives "".
     */
    public String mUrl;
    public Context mContext;
    private Callback mCallback;

    public Class_saveserver(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setUrl(String url) {
        mUrl = url;
        Log.d("Class_saveserver", "" + mUrl);
    }

    @Override
    protected String doInBackground(String... params) {
        // バックグラウンド処理
        StringBuilder result = new StringBuilder();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(mUrl).openConnection();
            // A 3 s limit applies to both connecting and reading. When either runs out, the
            // request ends in the IOException path.
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Android");
            con.setRequestProperty("Content-Type", contentType());
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();
            // The body is written after connect and before the response is read, so the subclass
            // hook runs at this point.
            send(con);

            InputStream is = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // readLine strips line breaks, so a body of 10, a newline, then 20 reaches the
            // callback as 1020.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught. It covers timeouts, HTTP error status in getInputStream,
            // and a missing file in a subclass's send.
            return "";
        } finally {
            if (con != null) {
                // The connection is closed on both the success path and the failure path.
                con.disconnect();
            }
        }
        return result.toString();
    }

    // 本文の種類 (Class_saveserver2 は multipart)
    protected String contentType() {
        return "application/octet-stream";
    }

    // 本文を書く (ここでは空)
    protected void send(HttpURLConnection con) throws IOException {
    }

    @Override
    protected void onPostExecute(String result) {
        // 結果を返す (メインスレッド)
        mCallback.onResult(result);
    }
}
