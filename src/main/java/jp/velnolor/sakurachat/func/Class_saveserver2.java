/*
 * Parts are queued by the add methods before execute and written in send on the background thread.
 * All text parts go first, then file parts in the order they were added. mFileNames and mFiles are
 * parallel lists, which each add method keeps in step by appending to both. A bitmap is compressed
 * when it is added, but a path's file is read only when the request runs.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class_saveserver that POSTs text fields and files to mUrl as multipart/form-data, and hands the
 * response body to the callback on the main thread ("" on any failure). Text parts carry their
 * name; every file part is named "file" and carries its file name. Without parts the POST has an
 * empty body.
 */
public class Class_saveserver2 extends Class_saveserver {

    /**
     * Separate from the parent's Callback. The constructor adapts it with a method reference.
     */
    public interface Callback {
        void onResult(String result);
    }

    /**
     * A random boundary made once per instance. The header from contentType and every delimiter in
     * send use the same value.
     */
    private final String mBoundary = "----" + UUID.randomUUID().toString();
    // {name, value} のテキスト
    private List<String[]> mPosts = new ArrayList<>();
    // ファイル名とデータ (Bitmapはその場でJPEGにする)
    private List<String> mFileNames = new ArrayList<>();
    /**
     * Holds byte[] for bitmaps and String paths for files. send tells them apart with instanceof.
     */
    private List<Object> mFiles = new ArrayList<>();

    public Class_saveserver2(Context context, Callback callback) {
        // Evaluating callback::onResult on a null callback throws a NullPointerException here, at
        // construction.
        super(context, callback::onResult);
    }

    /**
     * テキスト (値, 名前の順)
     */
    public void addPost(String value, String name) {
        // Stored as {name, value}, the reverse of the argument order.
        mPosts.add(new String[]{name, value});
    }

    /**
     * 画像 (JPEGで送る)
     */
    public void addBitmap(Bitmap bitmap, String fileName) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bitmap is encoded as JPEG at quality 100 on the calling thread, and any alpha
        // channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        mFileNames.add(fileName);
        mFiles.add(bos.toByteArray());
    }

    /**
     * ファイル (パスの中身を送る)
     */
    public void addBinary(String path, String fileName) {
        mFileNames.add(fileName);
        // Only the path is kept. A file missing at send time throws FileNotFoundException, and the
        // callback receives "".
        mFiles.add(path);
    }

    @Override
    protected String contentType() {
        // With no parts queued, the parent's octet-stream type is used and send writes nothing.
        return isMultipart() ? "multipart/form-data; boundary=" + mBoundary : super.contentType();
    }

    private boolean isMultipart() {
        return !mPosts.isEmpty() || !mFiles.isEmpty();
    }

    @Override
    protected void send(HttpURLConnection con) throws IOException {
        if (!isMultipart()) {
            return;
        }
        OutputStream os = new BufferedOutputStream(con.getOutputStream());
        for (String[] post : mPosts) {
            // Each text part is a boundary line, then a header naming the field, then a blank line
            // and the value.
            os.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + post[0]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            // A null value is sent as an empty field.
            os.write((post[1] == null ? "" : post[1]).getBytes("UTF-8"));
            os.write("\r\n".getBytes("UTF-8"));
        }
        for (int i = 0; i < mFiles.size(); i++) {
            Object file = mFiles.get(i);
            // A bitmap part is labelled image/jpeg, and a path part is labelled
            // application/octet-stream.
            os.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + mFileNames.get(i) + "\"\r\nContent-Type: "
                    + (file instanceof byte[] ? "image/jpeg" : "application/octet-stream")
                    + "\r\n\r\n").getBytes("UTF-8"));
            if (file instanceof byte[]) {
                os.write((byte[]) file);
            } else {
                InputStream in = new FileInputStream((String) file);
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of file, and the loop stops on any value below 1.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                in.close();
            }
            // CRLF closes each part's data before the next boundary.
            os.write("\r\n".getBytes("UTF-8"));
        }
        // The final boundary ends with two dashes, which tells the server no part follows.
        os.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        // Flushes the buffer so that every byte reaches the connection before the parent reads the
        // response. The stream is not closed here.
        os.flush();
    }
}
