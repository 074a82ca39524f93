/*
 * Fills a gender spinner and an area spinner from the Class_gender and Class_country lists, and
 * preselects each from the saved "search_sex" and "search_country" values. Picking the first item
 * in either spinner stores an empty string, and any other item stores its id. The submit button
 * shows a toast, reports DIALOG_SEARCH_RETURN_VAL to the host and closes. The window is sized to
 * 90% by 80% of the screen in onActivityCreated.
 */
package jp.velnolor.sakurachat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

import jp.velnolor.sakurachat.MainActivity2;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_country;
import jp.velnolor.sakurachat.func.Class_gender;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

/**
 * Lets the user choose gender and area search filters. Each choice is written to sqlite as soon as
 * it is selected. The context comes from setContext and again from onAttach, so a dialog the
 * system re-creates has it too. The host activity must be MainActivity2.
 */
public class Dialog_search extends DialogFragment {

    /**
     * Needed in onViewCreated for Class_sqlite, Constant and the adapters, so it must be set
     * before the view is created.
     */
    public Context mContext;

    public Map<String, String> data;//送信するデータ
    public Constant constant;
    public String android_id;
    public Class_sqlite class_sqlite;

    public TextView textview;
    public TextView sex1;
    public Spinner sex2;

    public TextView country1;
    public Spinner country2;

    /**
     * Passed to the host's onReturnValue so the host can tell this dialog's reply apart from
     * others.
     */
    public final int DIALOG_SEARCH_RETURN_VAL = 88888;


    //フラグメントオブジェクトにコンテキスストをもたせる
    public void setContext(Context context){
        mContext = context;
    }

    //システムが再生成したとき (画面回転など) も接続先のコンテキストをもたせる
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Inflates dialog_search into the dialog window and titles it with the app name.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // タイトルにアプリ名を設定する
        getDialog().setTitle(getString(R.string.app_name));

        //R.layout.dialog_searchはダイアログ用に作成したxmlファイル
        return inflater.inflate(R.layout.dialog_search, container);
    }

    //onCreateViewの後に呼び出される。通常のActivityでいうOnCreate。
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);

        textview = (TextView)view.findViewById(R.id.textview);
        sex1 = (TextView)view.findViewById(R.id.sex1);
        sex2 = (Spinner)view.findViewById(R.id.sex2);

        country1 = (TextView)view.findViewById(R.id.country1);
        country2 = (Spinner)view.findViewById(R.id.country2);
        Button button = (Button)view.findViewById(R.id.submit);

        textview.setText(getString(R.string.search_dialog_title));
        sex1.setText(getString(R.string.selector_gender_title));

        Class_gender class_gender = new Class_gender(getContext());
        // Each spinner row uses dialog_search_spinner and shows the text ArrayAdapter gets from
        // the item's toString.
        ArrayAdapter<Class_gender> genderAdapter = new ArrayAdapter<>(mContext,  R.layout.dialog_search_spinner, class_gender.getGenderlist());
        sex2.setAdapter(genderAdapter);

        //選択済みの項目を予め選択状態にする。
        Class_gender savedSex = new Class_gender(class_sqlite.getSqlString("search_sex"),"");
        // The saved id is wrapped in a Class_gender with an empty label so that getPosition can
        // look it up among the list items.
        Log.d("search_sex",""+class_sqlite.getSqlString("search_sex"));
        try{
            // getPosition gives -1 when nothing matches, and the >0 test also skips position 0, so
            // in both cases the spinner keeps its default first item.
            if(genderAdapter.getPosition(savedSex)>0) {
                sex2.setSelection(genderAdapter.getPosition(savedSex));}
        }catch (Exception e){
            // Any exception during the lookup falls back to the first item.
            sex2.setSelection(0);
        }

        // Set after the preselection; each selection change is written straight to sqlite.
        sex2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Class_gender gender = (Class_gender)parent.getSelectedItem();  // 選択された項目を取得

                // With ArrayAdapter an item's id equals its position, so the first item stores an
                // empty search_sex and, for example, position 2 stores that gender's getId().
                if(parent.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(gender.getId(), "search_sex");
                }else{
                    class_sqlite.setSqlProfile("", "search_sex");
                }
                Log.d("gender.getId()",""+gender.getId());
            }

            /*
             * アイテムが選択されなかった
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        country1.setText(getString(R.string.selector_area_title));

        Class_country class_country = new Class_country(getContext());

        ArrayAdapter<Class_country> countryAdapter = new ArrayAdapter<>(mContext, R.layout.dialog_search_spinner, class_country.getCountrylist());
        country2.setAdapter(countryAdapter);
        //選択したものをアクティブにする
        //選択済みの項目を予め選択状態にする。
        Class_country savedCountry = new Class_country(class_sqlite.getSqlString("search_country"),"");
        Log.d("search_country",""+class_sqlite.getSqlString("search_country"));
        try{
            // Same lookup as for gender, using the saved search_country id.
            if(countryAdapter.getPosition(savedCountry)>0) {
                country2.setSelection(countryAdapter.getPosition(savedCountry));
            }
        }catch (Exception e){
            country2.setSelection(0);
        }

        country2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Class_country country = (Class_country)parent.getSelectedItem();  // 選択された項目を取得
                // Same rule as for gender: position 0 clears search_country, and any later
                // position saves that country's id.
                if(parent.getSelectedItemId()>0){
                    class_sqlite.setSqlProfile(country.getId(), "search_country");
                }else{
                    class_sqlite.setSqlProfile("","search_country");
                }

            }
            /*
             * アイテムが選択されなかった
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        button.setText(getString(R.string.search_dialog_save1));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Submitting writes nothing itself; it confirms with the search_dialog_save2
                // toast, passes DIALOG_SEARCH_RETURN_VAL to the host and dismisses.
                Class_toast toast = new Class_toast(mContext);
                toast.exec("bell",getString(R.string.search_dialog_save2));

                //元画面に戻り値を通知する。
                ((MainActivity2) getActivity()).onReturnValue(DIALOG_SEARCH_RETURN_VAL);

                //ダイアログを閉じる
                dismiss();

            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default dialog is kept; its content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);

    }

    //ダイアログの大きさを設定する。
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //親ダイアログ
        Dialog dialog = getDialog();

        // ダイアログサイズ設定
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 90% of the width and 80% of the height, so a 720 x 1280 screen gives 648 x 1024 pixels.
        lp.width  = (int) ((double)dm.widthPixels *0.9);
        lp.height = (int) ((double)dm.heightPixels * 0.8);

        dialog.getWindow().setAttributes(lp);
    }
}
