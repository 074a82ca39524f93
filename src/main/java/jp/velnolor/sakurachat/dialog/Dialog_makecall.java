/*
 * Shows an alert with an image, the call rules, the last call time and the current point balance,
 * both read from the arguments, plus a button that opens Page_point to buy points.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.page.Page_point;

public class Dialog_makecall extends DialogFragment {

    private AlertDialog.Builder alert;
    private Context mContext;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("さくらチャット");

        mContext = getContext();

        // Inflated with no parent because setView below attaches the layout to the alert.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_makecall, null);
        ImageView img = (ImageView) layout.findViewById(R.id.img);
        TextView text1 = (TextView) layout.findViewById(R.id.text1);
        TextView text2 = (TextView) layout.findViewById(R.id.text2);
        TextView text3 = (TextView) layout.findViewById(R.id.text3);
        Button button1 = (Button) layout.findViewById(R.id.button1);

        int id = R.drawable.sakura;
        img.setImageResource(id);

        text1.setText("電話は1日1回だけ無料で利用可能です。ポイントを購入すれば1コール200ポイントで電話をかけられます。＊）ポイントは3秒以上の接続で消費されます。");

        // Bundle.getLong returns 0 when a key is missing, so a missing "before" shows the epoch
        // start and a missing "point" shows 0.
        Long before = getArguments().getLong("before");
        Long point = getArguments().getLong("point");

        // 日付のフォーマット
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);

        // 日付の計算/表示
        Long beforeMillis = before * 1000;
        // before is in seconds and Date takes milliseconds, so a value of 90 becomes 90000.
        Date oneDate = new Date( beforeMillis );
        // Formatted as yyyy/MM/dd HH:mm:ss in the device's default time zone.
        text2.setText("最終通話日 : " + df.format(oneDate.getTime()));
        text3.setText("現在のポイント : " + point+"ポイント");
        button1.setText("ポイント購入");
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //購入ページへ
                Intent intent = new Intent(getActivity(), Page_point.class);
                // The purchase page opens on top, and this dialog is not dismissed.
                startActivity(intent);

            }
        });

        alert.setView(layout);
        return alert.create();

    }

}
