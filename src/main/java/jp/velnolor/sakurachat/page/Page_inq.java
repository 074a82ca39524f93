/*
 * Shows an inquiry screen: a toolbar with a white back arrow, two text headings and a button
 * labelled from string resources, and a banner ad. The button sends nothing itself; it fires an
 * ACTION_VIEW intent for the form's web address, so another app, normally a browser, shows the
 * form. Both the toolbar's home item and leaving the browser return control to the normal activity
 * stack.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.velnolor.sakurachat.R;

public class Page_inq extends AppCompatActivity {
        

        public EditText inq4;

    public Context mContext;


    
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.page_inq);
                // Kept in a field for code that needs this activity as a Context.
                mContext             = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle( getString(R.string.inq_title) );
        setSupportActionBar(toolbar);
        //戻るボタン
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //戻るボタンの色変える
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // Tints the standard back arrow white to match the white title text.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

            //入力はフォームに
                TextView inq1 = findViewById(R.id.inq1);
                // The first heading repeats the toolbar title; the second shows the introductory
                // inq_1 text.
                inq1.setText( getString(R.string.inq_title) );
                TextView inq2 = findViewById(R.id.inq2);
                inq2.setText( getString(R.string.inq_1) );

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner request is built with default settings and loads once, when the screen is
        // created.
        mAdView.loadAd(adRequest);
        Button button = findViewById(R.id.button);
        button.setText( getString(R.string.inq_submit) );
        button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 問い合わせフォームをブラウザで開く
                        final Uri uri = Uri.parse("https://ws.formzu.net/fgen/YOUR_FORM_ID/");
                        // ACTION_VIEW with an https address lets the system choose which installed
                        // app opens the form.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
        

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                //戻るボタン押下時
                case android.R.id.home:
                    // Finishing returns to whichever activity opened this screen.
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }
