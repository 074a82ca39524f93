/*
 * Shows a long toast built from the class_toast layout, with an icon chosen by a keyword and a
 * message text, placed at screen centre and shifted 100 pixels upward.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.velnolor.sakurachat.R;

public class Class_toast {

    public Context mContext;

    public Class_toast(Context context) {
        mContext = context;
    }
    public void exec(String img , String text) {
        Toast toast = new Toast(mContext);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.class_toast, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.img);
        // Only "error" picks the error icon, while "bell" and any other string get the bell icon.
        // A null img throws NullPointerException, because Java's string switch cannot take null.
        switch (img) {
            case "error":
                imageView.setImageResource(R.drawable.error);
                break;
            case "bell":
                imageView.setImageResource(R.drawable.bell);
                break;
            default:
                imageView.setImageResource(R.drawable.bell);
                break;
        }

        TextView textView = (TextView) layout.findViewById(R.id.msg);
        textView.setText(text);

        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.setGravity(Gravity.CENTER, 0, -100);

        toast.show();
    }
}
