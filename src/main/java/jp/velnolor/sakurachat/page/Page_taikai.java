/*
 * Shows the membership withdrawal page and, on a button press, asks the server to delete this
 * device's member record and its timeline. Both requests are keyed by the device's Android ID and
 * sent through Class_saveserver with callbacks that ignore the reply. The confirmation toast is
 * shown as soon as taikai() returns, without waiting for either callback.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

public class Page_taikai extends AppCompatActivity {

    public AdView mAdView;
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_taikai);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.taikai_title));
        // Tints the back arrow white to match the white title on the toolbar.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


        // Kept for the click listener and the server requests, where this would refer to the inner
        // class.
        mContext = this;

        // 広告
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView taikai1 = (TextView) findViewById(R.id.taikai1);
        taikai1.setText(getString(R.string.taikai_title));

        TextView taikai2 = (TextView) findViewById(R.id.taikai2);

        // Html.fromHtml renders the markup held in the string resource.
        taikai2.setText(Html.fromHtml(getString(R.string.taikai_1)));

        Button btn = (Button) findViewById(R.id.button);
        btn.setText("退会");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                taikai();

                // Shown right after the requests are issued, not after the server has answered.
                Class_toast toast = new Class_toast(mContext);
                toast.exec("bell",getString(R.string.taikai_2));
            }
        });

    }


    /**
     * The one params map is reused: the member URL is built first with android_id and del=1. After
     * clear(), the timeline URL is built from android_id alone.
     */
    private void taikai(){
        // 会員の削除を送信
        Map<String, String> params = new HashMap<>();
        Constant constant = new Constant();
        params.put("android_id", constant.getAndroidID(this));
        // Flags this member request as a deletion.
        params.put("del", "1");

        Class_saveserver memberRequest = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            @Override
            public void onResult(String s) {
            }
        });
        memberRequest.setUrl(constant.setMemberUrl(params));
        memberRequest.execute();

        // タイムラインも削除
        params.clear();
        params.put("android_id", constant.getAndroidID(this));

        Class_saveserver timelineRequest = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            @Override
            public void onResult(String s) {
            }
        });
        timelineRequest.setUrl(constant.delAllTimeline(params));
        timelineRequest.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's back arrow closes this screen and returns to the previous one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
