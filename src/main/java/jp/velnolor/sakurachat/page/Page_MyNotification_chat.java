/*
 * Builds the chat notification settings page. onViewCreated reads notification,
 * notification_vibration and notification_sound through Class_sqlite, shows them on two checkboxes
 * with on/off labels and a 0 to 100 seekbar, and writes each change back. For each setting, the
 * label and the checkbox update the same key; the main switch shows or hides the volume rows
 * through open() and close(). Unlike the call page, there is no sound choice, and the checkboxes
 * are set only in onViewCreated.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;

public class Page_MyNotification_chat  extends Fragment {

    TextView notification_title;
    TextView notification_title_yn;
    /**
     * Bound to R.id.checkbox_title; the click handlers read it as the current on/off state of chat
     * notifications.
     */
    CheckBox checkbox;
    TextView notification_vibration;
    TextView notification_vibration_yn;
    CheckBox checkbox_v;
    TextView notification_volume;
    TextView notification_volume_yn;
    SeekBar seekbar;

    public Class_sqlite class_sqlite;
    public Constant constant;
    public String android_id;
    public Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout only; all view lookups and stored values are handled in
        // onViewCreated.
        return inflater.inflate(R.layout.page_mynotification_chat, container, false);
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mContext = getContext();
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);


        //通知-------------------------------------------------------
        //通知
        TextView notification = (TextView) view.findViewById(R.id.notification);
        notification.setText(getString(R.string.notification));

        //通知ON
        notification_title = (TextView) view.findViewById(R.id.notification_title);
        notification_title_yn = (TextView) view.findViewById(R.id.notification_title_yn);
        checkbox = (CheckBox) view.findViewById(R.id.checkbox_title);

        //vibration
        notification_vibration = (TextView) view.findViewById(R.id.notification_vibration);
        notification_vibration_yn = (TextView) view.findViewById(R.id.notification_vibration_yn);
        checkbox_v = (CheckBox) view.findViewById(R.id.checkbox_v);


        //音量
        notification_volume = (TextView) view.findViewById(R.id.notification_volume);
        notification_volume_yn = (TextView) view.findViewById(R.id.notification_volume_yn);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);


        //通知--------------------------------------------------------------
        notification_title.setText(getString(R.string.notification_title));

        //通知ＯＮＯＦＦ
        if(class_sqlite.getSqlInt("notification").equals(1)){
            //オン
            checkbox.setChecked(true);
            // Only the on case sets the checkbox. When the stored value is not 1, the box keeps
            // whatever state it has after inflation, and the label handler toggles from that
            // state.
            notification_title_yn.setText(getString(R.string.notification_title_y));
            //通知の詳細選択部分表示
            open();
        } else {
            //オフ
            notification_title_yn.setText(getString(R.string.notification_title_n));

            //通知の詳細選択部分非表示
            close();

        }

        //通知タイトル文字クリック
        notification_title_yn.setOnClickListener(new View.OnClickListener() {
            // The current checkbox state decides the toggle. A checked box is unchecked and "0" is
            // stored; otherwise it is checked and "1" is stored. Label and volume rows follow.
            public void onClick(View view) {

                //チェックが入っていればfalseにする
                if(checkbox.isChecked() == true){

                    class_sqlite.setSqlProfile("0","notification");
                    checkbox.setChecked(false);
                    notification_title_yn.setText(getString(R.string.notification_title_n));

                    //close
                    close();
                } else {
                    //closeである場合

                    class_sqlite.setSqlProfile("1","notification");
                    checkbox.setChecked(true);
                    notification_title_yn.setText(getString(R.string.notification_title_y));

                    //open
                    open();
                }

            }
        });


        //通知タイトルチェックボックスクリック
        checkbox.setOnClickListener(new View.OnClickListener() {
            // The CheckBox has already flipped its state when this listener runs, so isChecked()
            // is the value to store.
            @Override
            public void onClick(View view) {
                //チェック状態を保存する
                if(checkbox.isChecked() == true) {

                    class_sqlite.setSqlProfile("1", "notification");
                    notification_title_yn.setText(getString(R.string.notification_title_y));

                    //open
                    open();
                } else {

                    class_sqlite.setSqlProfile("0", "notification");
                    notification_title_yn.setText(getString(R.string.notification_title_n));

                    //close
                    close();
                }
            }
        });

        //vibration---------------------------------------------------------
        //バイブタイトル
        notification_vibration.setText(getString(R.string.notification_vibration));

        if(class_sqlite.getSqlInt("notification_vibration").equals(1)){
            //オン
            checkbox_v.setChecked(true);
            // As with the main switch, only the on case touches the checkbox.
            notification_vibration_yn.setText(getString(R.string.notification_vibration_y));

        } else {
            //オフ
            notification_vibration_yn.setText(getString(R.string.notification_vibration_n));
        }

        //バイブ文字クリック
        notification_vibration_yn.setOnClickListener(new View.OnClickListener() {
            // Same toggle as the main label, applied to the vibration key and checkbox.
            public void onClick(View view) {

                //チェックが入っていればfalseにする
                if(checkbox_v.isChecked() == true){

                    class_sqlite.setSqlProfile("0","notification_vibration");
                    checkbox_v.setChecked(false);
                    notification_vibration_yn.setText(getString(R.string.notification_vibration_n));


                } else {
                    //オフである場合

                    class_sqlite.setSqlProfile("1","notification_vibration");
                    checkbox_v.setChecked(true);
                    notification_vibration_yn.setText(getString(R.string.notification_vibration_y));

                }

            }
        });


        //バイブチェックボックスクリック
        checkbox_v.setOnClickListener(new View.OnClickListener() {
            // isChecked() already reflects this click's new vibration state.
            @Override
            public void onClick(View view) {
                //チェック状態を保存する
                if(checkbox_v.isChecked() == true) {

                    class_sqlite.setSqlProfile("1", "notification_vibration");
                    notification_vibration_yn.setText(getString(R.string.notification_vibration_y));


                } else {

                    class_sqlite.setSqlProfile("0", "notification_vibration");
                    notification_vibration_yn.setText(getString(R.string.notification_vibration_n));

                }
            }
        });



        //音量---------------------------------------------------
        notification_volume.setText(getString(R.string.notification_volume));
        // The maximum ends at 100, so the stored volume runs from 0 to 100.
        seekbar.setMax(0);
        //最大100
        seekbar.setMax(100);

        //前回設定した数字をセットする
        seekbar.setProgress(class_sqlite.getSqlInt("notification_sound"));

        //音量セット
        notification_volume_yn.setText(String.valueOf(class_sqlite.getSqlInt("notification_sound")));

        // The listener is attached after setProgress, so loading the saved value does not fire it;
        // the label is set explicitly just above.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //変化した音量を取得しyesn_viewに変更
                notification_volume_yn.setText(String.valueOf(seekbar.getProgress()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once, when the drag ends; onProgressChanged only updates the label on each
                // step.
                class_sqlite.setSqlProfile(seekBar.getProgress(),"notification_sound");
            }
        });






    }

    //通知設定をOPENした時にこの部分オープン
    public void open(){
        //通知の詳細選択部分表示
        notification_volume.setVisibility(View.VISIBLE);
        // Only the volume rows depend on the main switch; the vibration rows stay visible either
        // way.
        notification_volume_yn.setVisibility(View.VISIBLE);
        seekbar.setVisibility(View.VISIBLE);
    }
    //通知設定をCLOSEした時にこの部分クローズ
    public void close(){
        //通知の詳細選択部分非表示
        notification_volume.setVisibility(View.GONE);
        // GONE removes the rows from the layout entirely while notifications are off.
        notification_volume_yn.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
    }

}
