/*
 * Builds the incoming-call notification settings page. It reads saved values through Class_sqlite,
 * shows them on checkboxes, labels and a 0 to 100 seekbar, and writes each change back under
 * notification_call, notification_call_vibration, notification_call_sound and
 * notification_call_sound_path. onCreateView sets both checkboxes from storage; onViewCreated then
 * looks the same views up again, fills the labels and attaches the listeners. For each on/off
 * setting, the label and the checkbox update the same stored key, and the main switch shows or
 * hides the sound and volume rows through open() and close(). A Ringtone in mRingtone is previewed
 * by the try button, replaced by onResult and stopped in onDestroyView.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.dialog.Dialog_soundlist;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;

/**
 * Registered as the Dialog_soundlist.Callback, so the chosen sound comes back through onResult
 * below rather than as a return value.
 */
public class Page_MyNotification_call extends Fragment implements Dialog_soundlist.Callback{
    /**
     * A new dialog instance is created on every click of the select button.
     */
    public Dialog_soundlist dialog_soundlist;
    TextView notification_call_title;
    TextView notification_call_title_yn;
    CheckBox checkbox_call;
    TextView notification_call_vibration;
    TextView notification_call_vibration_yn;
    CheckBox checkbox_call_v;
    TextView notification_call_volume;
    TextView notification_call_volume_yn;
    SeekBar seekbar_call;
    TextView select_sound_title;
    Button select_sound_button;
    TextView select_sound_title_yn;
    Button select_sound_try_button;
    /**
     * The sound that the title label shows and the try button previews. It is first built from the
     * stored path in onViewCreated and later replaced in onResult; the click handlers check it for
     * null before stop or play.
     */
    public Ringtone mRingtone;

    /**
     * Recreated from the current context in both onCreateView and onViewCreated.
     */
    public Class_sqlite class_sqlite;
    public Constant constant;
    public String android_id;
    public Context mContext;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.page_mynotification_call, container, false);

        mContext = getContext();
        class_sqlite = new Class_sqlite(mContext);

        //設定(着信通知)通知
        checkbox_call = (CheckBox) root.findViewById(R.id.checkbox_call);
        checkbox_call_v = (CheckBox) root.findViewById(R.id.checkbox_call_v);
        // Only a stored value of 1 checks the box; any other stored number leaves it unchecked.
        if(class_sqlite.getSqlInt("notification_call").equals(1)){

            checkbox_call.setChecked(true);
        } else {
            checkbox_call.setChecked(false);
        }
        // The vibration label is filled later in onViewCreated from this same key, so box and
        // label start out matching.
        if(class_sqlite.getSqlInt("notification_call_vibration").equals(1)){

            checkbox_call_v.setChecked(true);
        } else {
            checkbox_call_v.setChecked(false);
        }

        return root;
    }

    /**
     * Runs after onCreateView, so the checkbox states set there are already in place when the
     * click handlers below read isChecked().
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mContext = getContext();
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);


        //設定(着信通知)---------------------------------------------
        TextView notification_call = (TextView) view.findViewById(R.id.notification_call);
        notification_call.setText("着信設定");

        //通知----------------------------------------------------
        notification_call_title = (TextView) view.findViewById(R.id.notification_call_title);
        notification_call_title_yn = (TextView) view.findViewById(R.id.notification_call_title_yn);
        // This is the same CheckBox that onCreateView found and set; it is fetched again here from
        // the view passed in.
        checkbox_call = (CheckBox) view.findViewById(R.id.checkbox_call);

        //バイブレーション
        notification_call_vibration = (TextView) view.findViewById(R.id.notification_call_vibration);
        notification_call_vibration_yn = (TextView) view.findViewById(R.id.notification_call_vibration_yn);
        checkbox_call_v = (CheckBox) view.findViewById(R.id.checkbox_call_v);

        //音量
        notification_call_volume = (TextView) view.findViewById(R.id.notification_call_volume);
        notification_call_volume_yn = (TextView) view.findViewById(R.id.notification_call_volume_yn);
        seekbar_call = (SeekBar) view.findViewById(R.id.seekbar_call);

        //リングトーン---------------------------------------
        select_sound_title = (TextView) view.findViewById(R.id.select_sound_title);
        select_sound_button = (Button) view.findViewById(R.id.select_sound_button);
        select_sound_title_yn = (TextView) view.findViewById(R.id.select_sound_title_yn);
        select_sound_try_button = (Button) view.findViewById(R.id.select_sound_try_button);


        //通知----------------------------------------------------
        //メインタイトル
        notification_call_title.setText(getString(R.string.notification_title));

        //通知ＯＮＯＦＦ
        if(class_sqlite.getSqlInt("notification_call").equals(1)){
            //オン
            notification_call_title_yn.setText(getString(R.string.notification_title_y));
            //通知の詳細選択部分表示
            open();
        } else {
            //オフ
            notification_call_title_yn.setText(getString(R.string.notification_title_n));

            //通知の詳細選択部分非表示
            close();

        }

        //通知タイトル文字クリック
        notification_call_title_yn.setOnClickListener(new View.OnClickListener() {
            // The checkbox is the source of truth. A checked box is unchecked and "0" is stored;
            // otherwise it is checked and "1" is stored. The label text and the visible rows
            // follow, so all three stay in step with storage.
            public void onClick(View view) {

                //チェックが入っていればfalseにする
                if(checkbox_call.isChecked() == true){

                    class_sqlite.setSqlProfile("0","notification_call");
                    checkbox_call.setChecked(false);
                    notification_call_title_yn.setText(getString(R.string.notification_title_n));

                    //close
                    close();
                } else {
                    //closeである場合

                    class_sqlite.setSqlProfile("1","notification_call");
                    checkbox_call.setChecked(true);
                    notification_call_title_yn.setText(getString(R.string.notification_title_y));

                    //open
                    open();
                }

            }
        });


        //通知タイトルチェックボックスクリック
        checkbox_call.setOnClickListener(new View.OnClickListener() {
            // A CheckBox has already flipped its checked state when its click listener runs.
            // isChecked() here is therefore the new value to store, unlike the label handler
            // above, which flips the box itself.
            @Override
            public void onClick(View view) {
                //チェック状態を保存する
                if(checkbox_call.isChecked() == true) {

                    class_sqlite.setSqlProfile("1", "notification_call");
                    notification_call_title_yn.setText(getString(R.string.notification_title_y));

                    //open
                    open();
                } else {

                    class_sqlite.setSqlProfile("0", "notification_call");
                    notification_call_title_yn.setText(getString(R.string.notification_title_n));

                    //close
                    close();
                }
            }
        });



        //リングトーン---------------------------------------
        //リングトーンタイトル
        select_sound_title.setText("音源設定");
//        リングトーンボタン
        select_sound_button.setText("選択");
//        確認ボタン
        select_sound_try_button.setText("確認");
        // The URI string that onResult stored, parsed back into a Ringtone so its title can be
        // shown and previewed.
        String soundPath = class_sqlite.getSqlString("notification_call_sound_path");
        mRingtone = RingtoneManager.getRingtone(getContext(), Uri.parse(soundPath));

        String title = mRingtone.getTitle(getContext());
        select_sound_title_yn.setText(title);

        // The default system ringtone URI is only written to the log, next to the stored sound's
        // title; it is not used as a fallback.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Log.d("RingtoneManager111", uri.toString());
        Log.d("RingtoneManager222", title);

        //リングトーンボタン
        select_sound_button.setOnClickListener(new View.OnClickListener() {

            // The preview is stopped before the dialog opens because onResult overwrites mRingtone
            // with the new choice. After that, the old sound could no longer be reached to stop
            // it. The try button is reset to 開始 to match.
            public void onClick(View v) {
//        リングトーンが設定されてあれば、停止し、try-buttonを[開始]にする
                if (mRingtone != null) {

                    mRingtone.stop();
                    select_sound_try_button.setText("開始");
                }
//        ダイアログ設定
                dialog_soundlist = new Dialog_soundlist();
                // Shown through this fragment's child fragment manager under the tag my_dialog.
                dialog_soundlist.show(getChildFragmentManager(),"my_dialog");;

            }
        });

        //リングトーンtryボタン
        select_sound_try_button.setOnClickListener(new View.OnClickListener() {



            // isPlaying() picks the direction: stop when it is playing, play when it is not. The
            // button reads 終了 while playing and 開始 when stopped. A sound that ended on its own is
            // therefore played again on the next click.
            public void onClick(View v) {
//        リングトーンが設定されてあれば、再生中なら停止し、停止中なら再生する
                if (mRingtone != null) {

                    if(mRingtone.isPlaying()){
                        mRingtone.stop();

                        select_sound_try_button.setText("開始");
                    } else {
                        mRingtone.play();

                        select_sound_try_button.setText("終了");
                    }


                }
            }
        });




        //音量---------------------------------------------------
        notification_call_volume.setText(getString(R.string.notification_volume));
        // The maximum ends at 100, so the slider and the stored volume run from 0 to 100.
        seekbar_call.setMax(0);
        //最大100
        seekbar_call.setMax(100);

        //前回設定した数字をセットする
        seekbar_call.setProgress(class_sqlite.getSqlInt("notification_call_sound"));

        //音量セット
        notification_call_volume_yn.setText(String.valueOf(class_sqlite.getSqlInt("notification_call_sound")));

        // The listener is attached after setProgress, so the initial value does not fire it; that
        // is why the label is set directly above.
        seekbar_call.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                //変化した音量を取得しyesn_viewに変更
                notification_call_volume_yn.setText(String.valueOf(seekbar_call.getProgress()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is written once, when the finger lifts, rather than on every step;
                // onProgressChanged only refreshes the label.
                class_sqlite.setSqlProfile(seekBar.getProgress(),"notification_call_sound");
            }
        });



        //バイブレーション---------------------------------------------------------

        //バイブタイトル
        notification_call_vibration.setText(getString(R.string.notification_vibration));

        // This sets the label only, since onCreateView already set the vibration checkbox from
        // this key. The vibration row stays visible whatever the main switch is, because open()
        // and close() leave it alone.
        if(class_sqlite.getSqlInt("notification_call_vibration").equals(1)){
            //オン
            notification_call_vibration_yn.setText(getString(R.string.notification_vibration_y));

        } else {
            //オフ
            notification_call_vibration_yn.setText(getString(R.string.notification_vibration_n));
        }

        //バイブタイトル文字クリック
        notification_call_vibration_yn.setOnClickListener(new View.OnClickListener() {
            // Same toggle as the main label: the current checkbox state decides whether "0" or "1"
            // is stored, then the box and label are set to match.
            public void onClick(View view) {

                //チェックが入っていればfalseにする
                if(checkbox_call_v.isChecked() == true){

                    class_sqlite.setSqlProfile("0","notification_call_vibration");
                    checkbox_call_v.setChecked(false);
                    notification_call_vibration_yn.setText(getString(R.string.notification_vibration_n));


                } else {
                    //オフである場合

                    class_sqlite.setSqlProfile("1","notification_call_vibration");
                    checkbox_call_v.setChecked(true);
                    notification_call_vibration_yn.setText(getString(R.string.notification_vibration_y));

                }

            }
        });


        //バイブチェックボックスクリック
        checkbox_call_v.setOnClickListener(new View.OnClickListener() {
            // As with the main checkbox, the box has already toggled, so isChecked() is the new
            // vibration value.
            @Override
            public void onClick(View view) {
                //チェック状態を保存する
                if(checkbox_call_v.isChecked() == true) {

                    class_sqlite.setSqlProfile("1", "notification_call_vibration");
                    notification_call_vibration_yn.setText(getString(R.string.notification_vibration_y));


                } else {

                    class_sqlite.setSqlProfile("0", "notification_call_vibration");
                    notification_call_vibration_yn.setText(getString(R.string.notification_vibration_n));

                }
            }
        });



    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A preview still playing stops with the page, as nothing is left to stop it.
        if (mRingtone != null) {
            mRingtone.stop();
        }
    }

    /**
     * Receives the choice from Dialog_soundlist. The ringtone becomes the one the try button
     * previews, and its title replaces the label. The URI string is stored, so the next time this
     * view is built the stored-path lookup loads the same sound.
     */
    @Override
    public void onResult(Ringtone ringtone, Uri uri) {

        mRingtone = ringtone;
        // Uses the context captured in onViewCreated.
        select_sound_title_yn.setText(mRingtone.getTitle(mContext));
        //選択されたuriをストアする
        class_sqlite.setSqlProfile(uri.toString(),"notification_call_sound_path");
    }

    //通知設定をOPENした時にこの部分オープン
    public void open(){
        //通知の詳細選択部分表示
        select_sound_title.setVisibility(View.VISIBLE);
        // Shows the four sound rows and the three volume rows.
        select_sound_button.setVisibility(View.VISIBLE);
        select_sound_title_yn.setVisibility(View.VISIBLE);
        select_sound_try_button.setVisibility(View.VISIBLE);

        notification_call_volume.setVisibility(View.VISIBLE);
        notification_call_volume_yn.setVisibility(View.VISIBLE);
        seekbar_call.setVisibility(View.VISIBLE);
    }
    //通知設定をCLOSEした時にこの部分クローズ
    public void close(){
        //通知の詳細選択部分非表示
        select_sound_title.setVisibility(View.GONE);
        // GONE rather than INVISIBLE, so the hidden rows take no space in the layout.
        select_sound_button.setVisibility(View.GONE);
        select_sound_title_yn.setVisibility(View.GONE);
        select_sound_try_button.setVisibility(View.GONE);

        notification_call_volume.setVisibility(View.GONE);
        notification_call_volume_yn.setVisibility(View.GONE);
        seekbar_call.setVisibility(View.GONE);
    }

}
