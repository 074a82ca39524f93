/*
 * Shows one member's profile and lets the user favorite, unblock or open a chat with that member.
 * onCreate reads the member id from the intent and checks the local block table to set up the talk
 * button and the block status button. It then starts a server request, and the callback fills the
 * server_* fields and the profile views. The favorite and unblock dialogs read those server_*
 * fields later, so what they store depends on the response having arrived. The db and sql fields
 * are shared by the block query, the unblock delete and the favorite writes.
 */
package jp.velnolor.sakurachat.page;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page_member extends AppCompatActivity {
    private Context mContext;


    public AdView mAdView;

    public Button button1;
    public Button button2;

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView topbigimage;


    /**
     * Opened in onCreate and replaced by the unblock handler; the favorite handler writes through
     * whichever connection is current at click time.
     */
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    public Cursor cursor;
    /**
     * Reused as scratch text: first for the block lookup, later for the favorite UPDATE.
     */
    public String sql;

    /**
     * The member id supplied by the caller. It is used for the block lookup, the unblock delete,
     * the server request and the extra passed to Page_chat.
     */
    private String intent_android_id;

    /**
     * Written once per element of the response's "datas" array. If the array has several elements,
     * the last one wins both here and in the views.
     */
    public String server_android_id;
    public String server_fcm_id;
    public String server_ip;
    public String server_picture;
    public String server_nickname;
    public String server_msg;
    public String server_pref;
    public String server_sex;
    public String server_year;
    public String server_length;
    public String server_bloodtype;
    public String server_income;
    public String server_sake;
    public String server_tabako;
    public String server_taike;
    public String server_holiday;
    public String server_updatetime;
    public String server_createtime;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mContext = this;

        dbHelper = new DatabaseHelper( this );
        // A writable connection is needed because the dialogs below insert, update and delete
        // through it.
        db =  dbHelper.getWritableDatabase();

        Intent intent = getIntent();
        intent_android_id = intent.getStringExtra("android_id");


        setContentView( R.layout.page_member );

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        button1 = findViewById( R.id.button1 );
        button2 = findViewById( R.id.button2 );
        Button status = findViewById( R.id.block_status);

        // ブロック済みか確認
        sql = "SELECT * FROM block WHERE android_id = ?";
        // String.valueOf takes the Object overload here, so a missing extra becomes the literal
        // text "null" and is matched against android_id as such.
        cursor = db.rawQuery( sql, new String[]{ String.valueOf(intent_android_id) } );
        // Any matching row counts as blocked. The talk button is disabled, and the status button
        // shows the blocked label and opens the unblock dialog. With no row, the status button is
        // hidden.
        if( cursor.getCount() > 0 ) {
            button2.setEnabled( false );
            status.setText(getString(R.string.blocked));
            status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(mContext.getString(R.string.chat_block1))
                            .setMessage(mContext.getString(R.string.chat_block3))
                            .setPositiveButton(mContext.getString(R.string.chat_block_y), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Closes and recreates the helper, replacing both the
                                        // dbHelper and db fields, so the later favorite writes
                                        // also use this new connection.
                                        dbHelper.close();
                                        dbHelper = new DatabaseHelper(mContext);
                                        db = dbHelper.getWritableDatabase();

                                        //すでにIDが登録されているものを削除
                                        db.delete("block", "android_id = ?", new String[]{ String.valueOf(intent_android_id) });

                                        Class_sqlite class_sqlite = new Class_sqlite(mContext);
                                        // Records the unblock as a chat entry under
                                        // server_nickname, which stays null until the profile
                                        // response has been handled.
                                        class_sqlite.setChat(intent_android_id, server_nickname, mContext.getString(R.string.cancel_block));

                                        Class_toast toast = new Class_toast(mContext);
                                        toast.exec("bell", mContext.getString(R.string.cancel_block));
                                        // Restores the unblocked state of the screen: talk becomes
                                        // available again and the status button disappears, so the
                                        // dialog cannot be reopened.
                                        button2.setEnabled( true );
                                        status.setVisibility( View.GONE );
                                    } catch (SQLException e) {

                                    }
                                }
                            })
                            .setNegativeButton(mContext.getString(R.string.chat_block_n), null)
                            .show();
                }
            });
        }else {
            status.setVisibility( View.GONE );
            button2.setEnabled( true );
        }
        // Only the row count is needed, so the cursor is closed before any listener runs.
        cursor.close();

        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // Parses a JSON object whose "datas" array holds profile objects. getString throws
        // JSONException for a missing key, which skips the remaining fields and views; the
        // exception is only printed below.
        Class_saveserver class_saveserver = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONArray jsonArray = jsonRootObject.getJSONArray("datas");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        server_android_id = jsonObject.getString("android_id");
                        server_fcm_id = jsonObject.getString("fcm_id");
                        server_ip = jsonObject.getString("ip");
                        server_picture = jsonObject.getString("picture");
                        server_nickname = jsonObject.getString("nickname");
                        server_msg = jsonObject.getString("msg");
                        server_pref = jsonObject.getString("pref");
                        server_sex = jsonObject.getString("sex");
                        server_year = jsonObject.getString("year");
                        server_length = jsonObject.getString("length");
                        server_bloodtype = jsonObject.getString("bloodtype");
                        server_income = jsonObject.getString("income");
                        server_sake = jsonObject.getString("sake");
                        server_tabako = jsonObject.getString("tabako");
                        server_taike = jsonObject.getString("taike");
                        server_holiday = jsonObject.getString("holiday");
                        server_updatetime = jsonObject.getString("updatetime");
                        server_createtime = jsonObject.getString("createtime");


                        //おおきい画像
                        topbigimage = findViewById(R.id.topbigimage);
                        Constant constant = new Constant();
                        Map<String, String> map = new HashMap<>();
                        map.put("android_id", server_android_id);
                        map.put("size", "big");
                        // The image URL comes from the server's android_id with size "big". The
                        // animated placeholder shows until Picasso finishes the load.
                        Picasso.get().load(constant.getImageMember(map)).placeholder(R.drawable.page_member_progress_animation).into(topbigimage);


                        //ニックネーム
                        TextView nickname__ = findViewById(R.id.nickname__);
                        nickname__.setText(server_nickname);
                        // The nickname is also used as the collapsing toolbar title, so it shows
                        // when the header collapses.
                        collapsingToolbarLayout.setTitle(server_nickname);

                        //メッセージ
                        TextView msg__ = findViewById(R.id.msg__);
                        msg__.setText(server_msg);

                        //都道府県
                        if (TextUtils.isEmpty(server_pref)) {
                            findViewById(R.id.pref).setVisibility(View.GONE);
                        } else {
                            TextView pref__ = findViewById(R.id.pref__);
                            pref__.setText(server_pref);
                        }

                        //性別
                        if (TextUtils.isEmpty(server_sex)) {
                            findViewById(R.id.sex).setVisibility(View.GONE);
                        } else {
                            TextView sex__ = findViewById(R.id.sex__);
                            sex__.setText(server_sex);
                        }

                        //年齢
                        if (TextUtils.isEmpty(server_year)) {
                            findViewById(R.id.year).setVisibility(View.GONE);
                        } else {
                            TextView year__ = findViewById(R.id.year__);
                            year__.setText(server_year);
                        }

                        //身長
                        if (TextUtils.isEmpty(server_length)) {
                            findViewById(R.id.length).setVisibility(View.GONE);
                        } else {
                            TextView length__ = findViewById(R.id.length__);
                            length__.setText(server_length);
                        }

                        //血液型
                        if (TextUtils.isEmpty(server_bloodtype)) {
                            findViewById(R.id.blood_type).setVisibility(View.GONE);
                        } else {
                            TextView bloodtype__ = findViewById(R.id.blood_type__);
                            bloodtype__.setText(server_bloodtype);
                        }

                        //収入
                        if (TextUtils.isEmpty(server_income)) {
                            // Only the last five attributes log when their row is hidden; the
                            // earlier ones hide silently.
                            Log.d("server_income", "Gone");
                            findViewById(R.id.income).setVisibility(View.GONE);
                        } else {
                            TextView income__ = findViewById(R.id.income__);
                            income__.setText(server_income);
                        }

                        //お酒
                        if (TextUtils.isEmpty(server_sake)) {
                            Log.d("server_sake", "Gone");
                            findViewById(R.id.sake).setVisibility(View.GONE);
                        } else {
                            TextView sake__ = findViewById(R.id.sake__);
                            sake__.setText(server_sake);
                        }

                        //タバコ
                        if (TextUtils.isEmpty(server_tabako)) {
                            Log.d("server_tabako", "Gone");
                            findViewById(R.id.tabako).setVisibility(View.GONE);
                        } else {
                            TextView tabako__ = findViewById(R.id.tabako__);
                            tabako__.setText(server_tabako);
                        }

                        //体型
                        if (TextUtils.isEmpty(server_taike)) {
                            Log.d("server_taike", "Gone");
                            findViewById(R.id.taike).setVisibility(View.GONE);
                        } else {
                            TextView taike__ = findViewById(R.id.taike__);
                            taike__.setText(server_taike);
                        }

                        //休日
                        if (TextUtils.isEmpty(server_holiday)) {
                            Log.d("server_holiday", "Gone");
                            findViewById(R.id.holiday).setVisibility(View.GONE);
                        } else {
                            TextView holiday__ = findViewById(R.id.holiday__);
                            holiday__.setText(server_holiday);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Constant constant = new Constant();

        // The request carries both the viewed member's id and this device's id under "from".
        Map<String, String> map = new HashMap<>();
        map.put("android_id", intent_android_id);
        map.put("from", constant.getAndroidID(this));

        class_saveserver.setUrl(constant.getMemberDetailsUrl(map));
        // Runs after the callback is wired, so the server_* fields and views are filled only when
        // the result comes back.
        class_saveserver.execute();

        //お気に入り
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.friends_favorite2))
                        .setMessage(getString(R.string.friends_dialog1))
                        .setPositiveButton(getString(R.string.friends_dialog2), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Copies the profile fields from the server response into a
                                    // favorite row; createtime is epoch milliseconds, a long.
                                    ContentValues CV = new ContentValues();
                                    CV.put("android_id", server_android_id);
                                    CV.put("nickname", server_nickname);
                                    CV.put("year", server_year);
                                    CV.put("area", server_pref);
                                    CV.put("sex", server_sex);
                                    CV.put("last_msg", server_msg);
                                    CV.put("createtime", new Date().getTime());

                                    // SQLiteDatabase.insert reports a failed insert by returning
                                    // -1 rather than throwing, so this catch seldom runs and the
                                    // UPDATE below executes either way.
                                    db.insert("favorite", null, CV);
                                } catch (SQLException e) {
                                }
                                //登録済みの場合は日時を更新
                                try {
                                    sql = "UPDATE favorite SET createtime = ? WHERE android_id = ?";
                                    // Sets createtime to the current time for every row with this
                                    // id. That covers a row just inserted as well as an existing
                                    // favorite, which moves its time forward.
                                    db.execSQL(sql, new Object[]{ String.valueOf(new Date().getTime()), server_android_id });
                                } catch (SQLException e) {
                                }
                                Class_toast toast = new Class_toast(mContext);
                                // The toast is shown whether or not either write succeeded.
                                toast.exec("bell", mContext.getString(R.string.chatmenu_10_));
                            }
                        })
                        .setNegativeButton(getString(R.string.friends_dialog3), null)
                        .show();
            }
        });

        //トーク
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the id from the intent, not server_android_id, so talk works even before
                // the profile response arrives.
                Intent intent = new Intent(mContext, Page_chat.class);
                intent.putExtra("android_id", intent_android_id);
                startActivity(intent);
            }
        });
    }
}
