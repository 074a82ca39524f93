/*
 * Builds a read-only information screen with a toolbar whose white back arrow closes the activity,
 * a banner ad, and four text views filled in onCreate. Two of the views join an HTML string
 * resource with an appended value: a fixed version label, and the device's Android ID taken from
 * Constant. The fourth view is filled only when the Class_saveserver callback delivers its string,
 * which is also parsed as HTML.
 */
package jp.velnolor.sakurachat.page;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Constant;

public class Page_readme extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_readme);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.readme_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // The back-arrow drawable is tinted white with SRC_ATOP so it matches the white title text
        // set on the toolbar above.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView readme = findViewById(R.id.readme);
        TextView readme1 = findViewById(R.id.readme1);
        TextView readme2 = findViewById(R.id.readme2);

        readme.setText(getString(R.string.readme_title));

        // Html.fromHtml turns the resource's markup into styled text, and TextUtils.concat keeps
        // that styling while the plain label is appended after it.
        readme1.setText(TextUtils.concat(Html.fromHtml(getString(R.string.readme1)), "Ver 4.07"));

        String readme2temp = getString(R.string.readme2);
        Constant constant = new Constant();
        String androidid = constant.getAndroidID(this);
        readme2.setText(TextUtils.concat(Html.fromHtml(readme2temp), androidid));

        // readme3 is written only inside onResult, so it keeps its layout text until
        // Class_saveserver calls back; the URL from constant.ipaddress() is set before execute()
        // is called.
        Class_saveserver ipRequest = new Class_saveserver(this, new Class_saveserver.Callback() {
            @Override
            public void onResult(String result) {
                TextView readme3 = findViewById(R.id.readme3);
                readme3.setText(Html.fromHtml(result));
            }
        });
        ipRequest.setUrl(constant.ipaddress());
        ipRequest.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button arrives as android.R.id.home and finish() closes this
            // screen; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
