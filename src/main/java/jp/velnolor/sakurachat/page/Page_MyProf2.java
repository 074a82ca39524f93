/*
 * Profile settings screen: seven spinners (height, blood type, income, drinking, smoking, build,
 * holidays) each start at a value read from local SQLite storage. Every change is written back
 * locally and sent to the member server. On create, the activity builds the storage helper first,
 * then the toolbar and banner ad, then each spinner in turn. Each spinner's listener stores the
 * selected item id under its tag, then calls server_update with the item's label text. A first
 * item (id 0) clears the field: 0 is stored locally and an empty string is sent.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.func.SaveServer;

// 個人プロフ設定2
public class Page_MyProf2 extends AppCompatActivity {

    public Context mContext;
    /**
     * Local profile store: each spinner reads its starting position from it and writes the new
     * choice to it on every selection.
     */
    public Class_sqlite class_sqlite;
    /**
     * Each spinner's listener uses one fixed tag in both the local store and the server request.
     */
    public Spinner length_, blood_type_, income_, sake_, tabako_, taike_, holiday_;
    public Constant constant;
    public String android_id;
    public AdView mAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_myprof2);
        mContext = this;

        // Must be created before the spinners below, since each one reads its starting position
        // from it.
        class_sqlite = new Class_sqlite(this);
        constant = new Constant();
        android_id = constant.getAndroidID(this);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.prof2_title));

        // Tints the standard back arrow white with SRC_ATOP so it matches the white title text.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // 広告
        mAdView = findViewById(R.id.adView);
        // A default ad request with no targeting is loaded into the banner.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        length_ = findViewById(R.id.length_);
        // The stored number is used as a list position, so the item id saved by the listener below
        // must equal that item's position for the choice to reappear on the next visit.
        length_.setSelection(class_sqlite.getSqlInt("length"));
        length_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // An id above 0 is a real choice. For example, picking the third entry gives id 2,
                // so 2 is stored and that entry's display text goes to the server.
                if(length_.getSelectedItemId() > 0) {
                    class_sqlite.setSqlProfile(length_.getSelectedItemId(), "length");
                                        // サーバに更新
                    server_update(length_.getSelectedItem().toString(), "length");
                }else{
                    // The first entry (id 0) counts as no answer. 0 is stored, and an empty value
                    // is sent so the server field is cleared as well.
                    class_sqlite.setSqlProfile(0L, "length");
                                        // サーバに更新
                    server_update("", "length");
                }

            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        blood_type_ = findViewById(R.id.blood_type_);
        // Same restore-then-listen pattern as height, under the tag blood_type.
        blood_type_.setSelection(class_sqlite.getSqlInt("blood_type"));
        blood_type_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(blood_type_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(blood_type_.getSelectedItemId(), "blood_type");
                                        // サーバに更新
                    server_update(blood_type_.getSelectedItem().toString(), "blood_type");
                }else{
                    class_sqlite.setSqlProfile(0L, "blood_type");
                                        // サーバに更新
                    server_update("", "blood_type");
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        income_ = findViewById(R.id.income_);
        // The income tag is used for both the local column and the server parameter name.
        income_.setSelection(class_sqlite.getSqlInt("income"));
        income_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(income_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(income_.getSelectedItemId(), "income");
                                        // サーバに更新
                    server_update(income_.getSelectedItem().toString(), "income");
                }else{
                    class_sqlite.setSqlProfile(0L, "income");
                                        // サーバに更新
                    server_update("", "income");
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        sake_ = findViewById(R.id.sake_);
        // The sake tag follows the same id-above-zero rule.
        sake_.setSelection(class_sqlite.getSqlInt("sake"));
        sake_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(sake_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(sake_.getSelectedItemId(), "sake");
                                        // サーバに更新
                    server_update(sake_.getSelectedItem().toString(), "sake");
                }else{
                    class_sqlite.setSqlProfile(0L, "sake");
                                        // サーバに更新
                    server_update("", "sake");
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        tabako_ = findViewById(R.id.tabako_);
        // The tabako tag follows the same rule.
        tabako_.setSelection(class_sqlite.getSqlInt("tabako"));
        tabako_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(tabako_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(tabako_.getSelectedItemId(), "tabako");
                                        // サーバに更新
                    server_update(tabako_.getSelectedItem().toString(), "tabako");
                }else{
                    class_sqlite.setSqlProfile(0L, "tabako");
                                        // サーバに更新
                    server_update("", "tabako");
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        taike_ = findViewById(R.id.taike_);
        // The taike tag follows the same rule.
        taike_.setSelection(class_sqlite.getSqlInt("taike"));
        taike_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(taike_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(taike_.getSelectedItemId(), "taike");
                                        // サーバに更新
                    server_update(taike_.getSelectedItem().toString(), "taike");
                }else{
                    class_sqlite.setSqlProfile(0L, "taike");
                                        // サーバに更新
                    server_update("", "taike");
                }

            }

            public void onNothingSelected(AdapterView parent) {
            }
        });

        holiday_ = findViewById(R.id.holiday_);
        // The holiday tag is the last of the seven fields; it follows the same rule.
        holiday_.setSelection(class_sqlite.getSqlInt("holiday"));
        holiday_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(holiday_.getSelectedItemId()>0) {
                    class_sqlite.setSqlProfile(holiday_.getSelectedItemId(), "holiday");
                                        // サーバに更新
                    server_update(holiday_.getSelectedItem().toString(), "holiday");
                }else{
                    class_sqlite.setSqlProfile(0L, "holiday");
                                        // サーバに更新
                    server_update("", "holiday");
                }
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });


    }


    // プロフィール２更新
    private void server_update(String select, String tag){

        // Each request carries exactly two entries: the device id and the one field that changed.
        Map<String, String> params = new HashMap<>();
        Constant constant = new Constant();
        // The device id is fetched again here instead of reusing the field, so this method depends
        // only on the context.
        String android_id = constant.getAndroidID(this);

        // The device id tells the server whose profile to update.
        params.put("android_id", android_id);

        // Tag and value are trimmed, so stray spaces in spinner labels are not sent. An empty
        // value stays empty and is sent as a blank field.
        params.put(tag.trim(), select.trim());

        // サーバに更新
        SaveServer task = new SaveServer(this);
        // The parameters are turned into the member update URL by Constant.setMemberUrl. The log
        // line below builds the URL a second time from the same map.
        String url = constant.setMemberUrl(params);

        task.setUrl(url);
        Log.d("server_update", ""+constant.setMemberUrl(params));

        // Starts the save task. Nothing in this class reads its result, so a failed upload leaves
        // the local value changed while the server keeps the old one.
        task.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){

            // The toolbar's back arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                break;
        }
        // Every item, including home, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
