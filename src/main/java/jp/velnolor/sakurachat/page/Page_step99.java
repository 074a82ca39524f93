/*
 * Lets the user fill in or edit a profile: photo, nickname, sex, country, year, message, a place
 * name and a call on/off switch. onCreate loads each saved value from class_sqlite into its
 * widget, then attaches listeners; the text, spinner and switch listeners write each accepted
 * change back to class_sqlite, and all but the call switch also send it to the server through
 * server_update, so edits persist without pressing any button. The "after" intent extra picks the
 * mode: "1" shows an up arrow and hides the submit button and terms text, while any other value
 * shows them, and submit re-checks every field before finishing. A photo goes from camera or
 * gallery to Page_crop and back to onActivityResult, which uploads the cropped bitmap. Location
 * and camera may first wait on a runtime permission request, which onRequestPermissionsResult then
 * resumes.
 */
package jp.velnolor.sakurachat.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_circletransform;
import jp.velnolor.sakurachat.func.Class_location2;
import jp.velnolor.sakurachat.func.Class_ngword;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.func.SaveServer;

public class Page_step99 extends AppCompatActivity {
    public Context mContext;
    public Class_sqlite class_sqlite;
    public Class_location2 class_location2;
    public Constant constant;
    /**
     * Device identifier read once here, though server_update, the photo upload and
     * sendRegistrationToServer each fetch it again through their own Constant instance.
     */
    public String android_id;
    /**
     * Shared by the nickname and message watchers as "no"/"yes"; once either shows its too-short
     * toast it becomes "yes" and nothing sets it back after onCreate, so that toast appears at
     * most once per activity instance.
     */
    public String toast_shown;
    public Class_toast class_toast;
    /**
     * Last Uri picked from the gallery, kept only to be passed on to Page_crop.
     */
    public Uri sourceUri;
    /**
     * Content Uri of the file the camera app writes into; launchCamera sets it and
     * onActivityResult reads it when REQUEST_CAMERA returns.
     */
    public Uri photoURI;
    public TextView picture1;
    public ImageView picture2;
    public TextView nickname1;
    public EditText nickname2;
    public TextView sex1;
    public Spinner sex2;
    public TextView country1;
    public Spinner country2;
    public TextView year1;
    public Spinner year2;
    public TextView pref1;
    public TextView pref2;
    public Button pref3;
    public TextView msg1;
    public EditText msg2;
    public Switch switch2;
    public TextView switch1;
    public TextView switch3;
    public TextView tokki;
    public Button submit;
    public TextView att2;
    /**
     * Mode flag from the launching intent; only the exact string "1" selects edit mode, and null
     * or any other value selects first-time mode.
     */
    public String after;
    public Class_ngword _class_ngword;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the permission codes
     * below use a separate channel in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA = 10001;
    public static final int REQUEST_GALLERY = 10002;
    public static final int REQUEST_CROP = 10003;
    public final int REQUEST_GEO_PERMISSION = 1001;
    public final int REQUEST_CAMERA_PERMISSION = 1002;
    /**
     * Receives the place name found by class_location2; it must exist before class_location2 is
     * constructed, since it is passed to the constructor.
     */
    public Class_location2.Callback mCb;
    /**
     * Absolute path of the most recent file made by createImageFile.
     */
    public String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) { // onCreateイベント+++++++++++++++++++++++++
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_step99);

        mContext = this;
        _class_ngword = new Class_ngword(mContext);
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);
        class_toast = new Class_toast(mContext);

        // トークンの更新
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The listener is registered with this activity as its scope, so the Tasks
                        // API removes it when the activity stops, and a token delivered after that
                        // point is not sent.
                        String newToken = instanceIdResult.getToken();
                        sendRegistrationToServer(newToken);
                        // Logs only that a token arrived, not the token itself.
                        Log.e("newToken", "received");
                    }
                });


        // A missing extra gives null, and TextUtils.equals(null, "1") is false, so plain launches
        // land in first-time mode.
        after = getIntent().getStringExtra("after");
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(TextUtils.equals(after, "1")){
            toolbar.setTitle(getString(R.string.step99_title2));
        }else{
            toolbar.setTitle(getString(R.string.step99_title1));
        }
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // The up arrow appears only in edit mode; pressing it reaches onOptionsItemSelected, which
        // finishes the activity.
        if(TextUtils.equals(after, "1")){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            icon.setColorFilter(ContextCompat.getColor(this,R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(icon);
        }else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // IDを取得しておく
        picture1 = (TextView) findViewById(R.id.picture1);
        picture2 = (ImageView) findViewById(R.id.picture2);
        nickname1 = (TextView) findViewById(R.id.nickname1);
        nickname2 = (EditText) findViewById(R.id.nickname2);
        sex1 = (TextView) findViewById(R.id.sex1);
        sex2 = (Spinner) findViewById(R.id.sex2);
        country1 = (TextView) findViewById(R.id.country1);
        country2 = (Spinner) findViewById(R.id.country2);
        year1 = (TextView) findViewById(R.id.year1);
        year2 = (Spinner) findViewById(R.id.year2);
        pref1 = (TextView) findViewById(R.id.pref1);
        pref2 = (TextView) findViewById(R.id.pref2);
        pref3 = (Button) findViewById(R.id.pref3);
        msg1 = (TextView) findViewById(R.id.msg1);
        msg2 = (EditText) findViewById(R.id.msg2);
        submit = (Button) findViewById(R.id.submit);
        tokki = (TextView) findViewById(R.id.tokki);
        switch1 = (TextView) findViewById(R.id.switch1);
        switch2 = (Switch) findViewById(R.id.switch2);
        switch3 = (TextView) findViewById(R.id.switch3);


        // ラベル
        picture1.setText(getString(R.string.page_step99_image));
        nickname1.setText(getString(R.string.page_step99_nickname));
        sex1.setText(getString(R.string.page_step99_sex));
        country1.setText(getString(R.string.page_step99_country));
        year1.setText(getString(R.string.page_step99_year));
        pref1.setText(getString(R.string.page_step99_geo));
        pref3.setText(getString(R.string.page_step99_geo2));
        msg1.setText(getString(R.string.page_step99_msg));
        // In edit mode there is no submit, so the field listeners alone save changes and no final
        // validation runs.
        if(TextUtils.equals(after, "1")){
            submit.setVisibility(View.GONE);
            tokki.setVisibility(View.GONE);
        }else{
            submit.setText(getString(R.string.page_step99_submit));
            tokki.setText(tokkijikou());
            // Without LinkMovementMethod the ClickableSpans built by tokkijikou would draw but
            // never receive taps.
            tokki.setMovementMethod(LinkMovementMethod.getInstance());
        }


        // 電話
        switch1.setText("電話機能を利用しますか");
        // Only a stored value equal to the Integer 1 counts as on; 0 or any other number shows the
        // switch off.
        if(class_sqlite.getSqlInt("call_status").equals(1)){
            switch2.setChecked(true);
            switch3.setText("利用する");
        }else{
            switch2.setChecked(false);
            switch3.setText("利用しな" + "い");
        }
        // The call setting is written only to class_sqlite; no server_update is sent for it.
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    class_sqlite.setSqlProfile(1, "call_status");
                    switch3.setText("利用する");
                } else {
                    class_sqlite.setSqlProfile(0, "call_status");
                    switch3.setText("利用しな" + "い");
                }
            }
        });


        // ニックネーム
        nickname2.setText(class_sqlite.getSqlString("nickname"));
        toast_shown = "no";
        nickname2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field returns early, so the previously saved nickname stays in
                // class_sqlite and on the server.
                if (TextUtils.isEmpty(editable)) {
                    return;
                }
                // A single character is rejected and not saved; the toast shows only while
                // toast_shown is still "no".
                if (editable.length() < 2) {
                    if(TextUtils.equals(toast_shown, "no")){
                        class_toast.exec("error", getString(R.string.page_step99_err_nickname2));
                    }
                    toast_shown = "yes";
                } else {
                    // Each edit that leaves two or more characters saves and sends a request, so
                    // typing "abcd" into an empty field sends "ab", "abc" and "abcd", three
                    // requests in all.
                    class_sqlite.setSqlProfile(editable.toString(), "nickname");
                    server_update(editable.toString(), "nickname");
                }
            }
        });


        // 性別
        sex2.setSelection(class_sqlite.getSqlInt("sex"), false);
        sex2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Item id 0 is treated as the blank choice; for id 2, class_sqlite stores 2 while
                // the server receives that item's label text, not the number.
                if (parent.getSelectedItemId() > 0) {
                    class_sqlite.setSqlProfile(parent.getSelectedItemId(), "sex");
                    server_update(parent.getSelectedItem().toString(), "sex");
                } else {
                    // Choosing the blank item stores "0" and sends an empty string for the key.
                    class_sqlite.setSqlProfile("0", "sex");
                    server_update("", "sex");
                }
            }
            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // 国
        country2.setSelection(class_sqlite.getSqlInt("country"), false);
        // Runs only while no country is stored, and picks one from the device locale; it writes
        // the two-letter code to search_country and sends the localized area name, but leaves the
        // stored country at 0.
        if(class_sqlite.getSqlInt("country") == 0){ // 初回アクセスなら、ロケールに応じて選択。
            Locale locale = Locale.getDefault();
            // For a JP locale: spinner position 6, search_country "JP", and the server gets
            // getString(R.string.area_jp) as country.
            if("AU".equals(locale.getCountry())){
                country2.setSelection(1, false); class_sqlite.setSqlProfile("AU", "search_country"); server_update(getString(R.string.area_au), "country");
            } else if("CA".equals(locale.getCountry())){
                country2.setSelection(2, false); class_sqlite.setSqlProfile("CA", "search_country"); server_update(getString(R.string.area_ca), "country");
            } else if("CN".equals(locale.getCountry())){
                country2.setSelection(3, false); class_sqlite.setSqlProfile("CN", "search_country"); server_update(getString(R.string.area_cn), "country");
            } else if("IN".equals(locale.getCountry())){
                country2.setSelection(4, false); class_sqlite.setSqlProfile("IN", "search_country"); server_update(getString(R.string.area_in), "country");
            } else if("ID".equals(locale.getCountry())){
                country2.setSelection(5, false); class_sqlite.setSqlProfile("ID", "search_country"); server_update(getString(R.string.area_id), "country");
            } else if("JP".equals(locale.getCountry())){
                country2.setSelection(6, false); class_sqlite.setSqlProfile("JP", "search_country"); server_update(getString(R.string.area_jp), "country");
            } else if("KR".equals(locale.getCountry())){
                country2.setSelection(7, false); class_sqlite.setSqlProfile("KR", "search_country"); server_update(getString(R.string.area_kr), "country");
            } else if("TW".equals(locale.getCountry())){
                country2.setSelection(8, false); class_sqlite.setSqlProfile("TW", "search_country"); server_update(getString(R.string.area_tw), "country");
            } else if("GB".equals(locale.getCountry())){
                country2.setSelection(9, false); class_sqlite.setSqlProfile("GB", "search_country"); server_update(getString(R.string.area_gb), "country");
            } else if("US".equals(locale.getCountry())){
                country2.setSelection(10, false); class_sqlite.setSqlProfile("US", "search_country"); server_update(getString(R.string.area_us), "country");
            } else { // ALL
                class_sqlite.setSqlProfile("ALL", "search_country"); server_update(getString(R.string.area_all), "country");
            }
        }
        country2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Same rule as the sex spinner: id above 0 stores the id and sends the label, id 0
                // stores "0" and sends empty.
                if (parent.getSelectedItemId() > 0) {
                    class_sqlite.setSqlProfile(parent.getSelectedItemId(), "country");
                    server_update(parent.getSelectedItem().toString(), "country");
                } else {
                    class_sqlite.setSqlProfile("0", "country");
                    server_update("", "country");
                }
            }
            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // 年代
        year2.setSelection(class_sqlite.getSqlInt("year"), false);
        year2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (parent.getSelectedItemId() > 0) {
                    class_sqlite.setSqlProfile(parent.getSelectedItemId(), "year");
                    server_update(parent.getSelectedItem().toString(), "year");
                } else {
                    class_sqlite.setSqlProfile("0", "year");
                    server_update("", "year");
                }
            }
            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // メッセージ
        toast_shown = "no";
        // The message is loaded before its watcher exists, so restoring it sends nothing.
        if(!TextUtils.isEmpty(class_sqlite.getSqlString("msg"))){
            msg2.setText(class_sqlite.getSqlString("msg"));
        }
        msg2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable)) {
                    return;
                }
                // Messages need at least three characters; one or two are rejected like a short
                // nickname.
                if (editable.length() < 3) {
                    if(TextUtils.equals(toast_shown, "no")){
                        class_toast.exec("error", getString(R.string.page_step99_err_msg2));
                    }
                    toast_shown = "yes";
                } else if (_class_ngword.check(editable.toString())) {
                    // A message that Class_ngword flags is not saved, and this toast, unlike the
                    // length one, repeats on every edit while the text stays flagged.
                    class_toast.exec("error", getString(R.string.page_step99_err_msg3));
                } else {
                    // Accepted text is saved and sent on each edit, one request per change, like
                    // the nickname.
                    class_sqlite.setSqlProfile(editable.toString(), "msg");
                    server_update(editable.toString(), "msg");
                }
            }
        });


        // 注意事項
        att2 = (TextView) findViewById(R.id.att2);
        // The notice is an HTML anchor; with LinkMovementMethod set on the next line, a tap opens
        // its link.
        att2.setText(Html.fromHtml("<a href=\"https://www.chatapp.example/sakura/attension.php\">" + "卑猥な内容、アダルトな内容、下ネタは禁止です。見つけ次第削除します</a>"));
        att2.setMovementMethod(LinkMovementMethod.getInstance());

        // 都道府県
        if(TextUtils.isEmpty(class_sqlite.getSqlString("pref2"))){
            pref2.setVisibility(View.GONE);
        }else{
            pref2.setText(class_sqlite.getSqlString("pref2"));
        }

        // mCbの定義
        mCb = new Class_location2.Callback() {
            @Override
            public void onCallback(Location location, String pref) {
                // The name is only shown; nothing here saves it to class_sqlite or sends it to the
                // server.
                pref2.setVisibility(View.VISIBLE);
                pref2.setText(pref);
            }
        };
        class_location2 = new Class_location2(mContext, mCb);


        // ボタン : 都道府県
        pref3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without location permission it asks first, and a grant under
                // REQUEST_GEO_PERMISSION starts the lookup from onRequestPermissionsResult
                // instead.
                if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // permissionがない場合
                    ActivityCompat.requestPermissions(
                            Page_step99.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_GEO_PERMISSION);
                } else {
                    // permissionがある場合
                    class_location2.locationstart();
                }
            }
        });

        // 画像
        if(TextUtils.equals(class_sqlite.getSqlString("picture"), "1")) {
            Constant constant1 = new Constant();
            Map<String, String> imageParams = new HashMap<String, String>();
            imageParams.put("android_id", constant1.getAndroidID(this));
            imageParams.put("size", "small");

            Picasso.get()
                    .load(constant1.getImageMember(imageParams))
                    .transform(new Class_circletransform())
                    .into(picture2);
        }else{
            // 画像が未登録の場合、ブランクの画像を表示
            picture2.setImageResource(R.drawable.blank);
        }
        // 画像をクリックして、カメラかアルバムを選ぶ
        picture2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The order of the items sets the indices checked below: 0 opens the camera, 1 the
                // gallery.
                String[] items = {getString(R.string.page_step99_camera),getString(R.string.page_step99_alubum)};
                AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                dialog.setTitle(getString(R.string.page_step99_choice));

                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                camera();
                                break;
                            case 1:
                                album();
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });


        // 送信ボタン
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] sex_arr = getResources().getStringArray(R.array.sex_arr);
                String[] year_arr = getResources().getStringArray(R.array.year_arr);

                // Checks run in order and only the first failure shows a toast; for nickname "a"
                // with sex unset, only the short-nickname error appears.
                if (TextUtils.isEmpty(nickname2.getText())) {
                    class_toast.exec("error", getString(R.string.page_step99_err_nickname1));
                } else if (nickname2.getText().length() < 2) {
                    class_toast.exec("error", getString(R.string.page_step99_err_nickname2));
                } else if (sex2.getSelectedItemId() == 0) {
                    class_toast.exec("error", getString(R.string.page_step99_err_sex));
                } else if (country2.getSelectedItemId() == 0) {
                    class_toast.exec("error", getString(R.string.page_step99_err_country));
                } else if (year2.getSelectedItemId() == 0) {
                    class_toast.exec("error", getString(R.string.page_step99_err_year));
                } else if (TextUtils.isEmpty(msg2.getText())) {
                    class_toast.exec("error", getString(R.string.page_step99_err_msg1));
                } else if (msg2.getText().length() < 3) {
                    class_toast.exec("error", getString(R.string.page_step99_err_msg2));
                } else if (_class_ngword.check(msg2.getText().toString())) {
                    class_toast.exec("error", getString(R.string.page_step99_err_msg3));
                } else {
                    // After every check passes it stores picture as "1" and sends status "1" and
                    // del "0" as two separate requests.
                    class_sqlite.setSqlProfile("1", "picture");
                    server_update("1", "status");
                    server_update("0", "del");

                    class_toast.exec("bell", getString(R.string.page_step99_ok));
                    // Closing here returns to whatever launched this page; the field values were
                    // already saved by the listeners.
                    finish();
                }
            }
        });
    }


    // 特記事項
    private SpannableStringBuilder tokkijikou(){

        // Builds the terms text as one string, then makes two ranges tappable, each opening its
        // own page.
        SpannableStringBuilder _span = new SpannableStringBuilder();
        _span.append(getString(R.string.page_step99_memo));


        // The first range starts at the length of memo1 and ends at memo1 plus memo2, so the memo
        // text must begin with memo1 immediately followed by memo2; with a 5-character memo1 and a
        // 4-character memo2 the span covers indexes 5 to 9.
        _span.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getApplicationContext(), Page_kiyaku.class);
                        startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Draws the link red without an underline, replacing the default link
                        // style.
                        ds.setColor(getResources().getColor(R.color.red));
                        ds.setUnderlineText(false);
                    }
                },
                getString(R.string.page_step99_memo1).length(), // 開始位置（先頭から）
                getString(R.string.page_step99_memo1).length()+getString(R.string.page_step99_memo2).length(), // 終了位置（文字数）
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // Same rule for the second link: memo3 must be a prefix of the memo text, with memo4 right
        // after it.
        _span.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getApplicationContext(), Page_readme.class);
                        startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.red));
                        ds.setUnderlineText(false);
                    }
                },
                getString(R.string.page_step99_memo3).length(), // 開始位置（先頭から）
                getString(R.string.page_step99_memo3).length()+getString(R.string.page_step99_memo4).length(), // 終了位置（文字数）
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return _span;
    }


    // アルバムをひらく
    private void album(){
        // Any app that returns image content can answer; its result comes back as REQUEST_GALLERY.
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(galleryIntent,REQUEST_GALLERY);
    }



    // カメラを開く
    private void camera(){
        // Without the permission, launchCamera runs later from onRequestPermissionsResult once it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "I have no permisson");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION );
        } else {
            Log.d("debug", "I have permisson");
            launchCamera();
        }
    }
    private void launchCamera(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, nothing happens and the user gets no message.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File f = null;
            try {
                // On IOException f stays null, and the null check below then skips launching the
                // camera.
                f = createImageFile();
            } catch (IOException e) {
            }
            if (f != null) {
                // getUriForFile needs a provider declared in the manifest with this authority, and
                // turns the file into a content Uri that the camera app can write to.
                photoURI = FileProvider.getUriForFile(this, "jp.velnolor.sakurachat.crop.fileprovider", f);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            }
        }
    }

    // ファイルの作り方
    private File createImageFile() throws IOException{
        // The name carries the date and time to the second, and createTempFile then inserts random
        // digits before ".jpg", so two shots in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String file_name = "JPEG_" + timeStamp + "_";
        // The app-specific pictures directory on external storage, which needs no storage
        // permission.
        File storage_dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = File.createTempFile(file_name, ".jpg", storage_dir);
        mCurrentPhotoPath = file.getAbsolutePath();
        return file;
    }


    // サーバーに書き込む
    private void server_update(String value, String key){
        // Sends one request per call, carrying android_id and a single key, with both key and
        // value trimmed. For example, server_update(" abc ", "nickname") sends android_id and
        // nickname=abc. value must not be null.
        Map<String, String> params = new HashMap<String, String>();
        Constant constant = new Constant();
        params.put("android_id", constant.getAndroidID(this));
        params.put(key.trim(), value.trim());
        // Each call creates and runs its own SaveServer, so rapid edits produce that many separate
        // requests.
        SaveServer task = new SaveServer(mContext);
        task.setUrl(constant.setMemberUrl(params));
        task.execute();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GEO_PERMISSION:
                // An empty grantResults means the request was interrupted; it falls into the
                // denied branch and shows the same toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("debug", "I have permission");
                    class_location2.locationstart();
                } else {
                    Log.d("debug", "I have no permission");
                    class_toast.exec("error", getString(R.string.page_step99_cannot));
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("debug", "I have permission");
                    // Resumes the camera flow that camera() paused while waiting for permission.
                    launchCamera();
                } else {
                    Log.d("debug", "I have no permission");
                    class_toast.exec("error", getString(R.string.page_step99_cannot));
                }
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            try {
                Log.d("debug", "notnull2");
                // A null data or Uri throws here, and the empty catch skips the crop with no
                // message.
                sourceUri = data.getData();

                Intent intent = new Intent(this, Page_crop.class);
                intent.putExtra("original_uri", sourceUri.toString());
                startActivityForResult(intent, REQUEST_CROP);
            }catch (Exception e){
            }
        }

        // data is not read here because EXTRA_OUTPUT was set; photoURI from launchCamera points to the
        // captured file.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // photoURI must still hold the Uri set by launchCamera, since the result Intent is not
            // used for the camera image.
            Intent intent = new Intent(this, Page_crop.class);
            intent.putExtra("original_uri", photoURI.toString());
            startActivityForResult(intent, REQUEST_CROP);
        }

        Bitmap bmp = null;
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
                // Page_crop returns the cropped image's Uri in the "saved_uri" extra; the code
                // assumes the extras are present.
                Uri saved_uri = (Uri) data.getExtras().get("saved_uri");
                try {
                    bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), saved_uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the bitmap cannot be read, the preview, the picture flag and the upload
                    // are all skipped.
                    return;
                }
                picture2.setImageBitmap(bmp);
                // Setting picture to "1" makes the next onCreate load the image from the server
                // instead of the blank one.
                class_sqlite.setSqlProfile("1", "picture");

                // The upload URL carries only android_id; the image itself goes through
                // SaveServer.setBitmap.
                Map<String, String> params = new HashMap<String,String>();
                Constant constant = new Constant();
                params.put("android_id", constant.getAndroidID(Page_step99.this));
                SaveServer uploadTask = new SaveServer(Page_step99.this);
                uploadTask.setUrl(constant.setMemberUrl(params));
                uploadTask.setBitmap(bmp);
                uploadTask.execute();

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the up arrow shown in edit mode; other items go to the default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // 新しいfcm_idをサーバーに送信する。
    public void sendRegistrationToServer(String token) {
        // Sends android_id and the new token as fcm_id in one request, built the same way as
        // server_update.
        Constant constant = new Constant();
        HashMap<String,String> data = new HashMap<>();
        data.put("android_id", constant.getAndroidID(this));
        data.put("fcm_id", token);
        SaveServer task = new SaveServer(this);
        task.setUrl(constant.setMemberUrl(data));
        task.execute();
    }



    public void setText(String state) {
        // Does the same as mCb: shows the place row and sets its text, without saving it.
        pref2.setVisibility(View.VISIBLE);
        pref2.setText(state);
    }

}
