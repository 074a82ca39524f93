/*
 * Shows the app's operator information page: a toolbar with a white back arrow, a title,
 * HTML-formatted text from a string resource and a banner ad. The back arrow closes the page.
 */
package jp.velnolor.sakurachat.page;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.velnolor.sakurachat.R;

public class Page_unei extends AppCompatActivity {

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_unei);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The title is set on the toolbar before it becomes the action bar.
        toolbar.setTitle(getString(R.string.unei_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the standard back arrow white so it shows against the toolbar.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        TextView unei1 = (TextView) findViewById(R.id.unei1);
        TextView unei2 = (TextView) findViewById(R.id.unei2);
        unei1.setText(getString(R.string.unei_title));
        // Html.fromHtml renders the markup stored in the string resource.
        unei2.setText(Html.fromHtml(getString(R.string.unei)));

        // 広告
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The back arrow in the toolbar ends this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
