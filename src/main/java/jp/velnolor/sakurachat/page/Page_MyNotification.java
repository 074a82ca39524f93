/*
 * An activity with a toolbar showing a white back arrow, a banner ad, and two tabs tied to a
 * ViewPager whose pages are a chat fragment and a call fragment. The adapter creates fragments by
 * position. setupWithViewPager then rebuilds the tabs from the adapter's titles. Tapping the
 * toolbar home button finishes the activity.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import jp.velnolor.sakurachat.R;

public class Page_MyNotification extends AppCompatActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_mynotification);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.notification_title));

        //戻るボタンのアイコンを変える
        Drawable back_icon = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP tints the icon's opaque pixels white and leaves its transparent areas as they
        // are.
        back_icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(back_icon);


        //Android広告の取得
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads asynchronously, and the banner fills in when it arrives.
        mAdView.loadAd(adRequest);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.viewPager);

        //タブを2枚分記憶
        viewPager.setOffscreenPageLimit(1);

        //タブ追加
        tabLayout.addTab(tabLayout.newTab().setText("チャット1"));
        tabLayout.addTab(tabLayout.newTab().setText("コール1"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The first colour is for unselected tab text and the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.black));

        //ビューページアダプタを設定
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        //ビューページとタブを同期させる
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // 戻るボタンでの戻り先
                finish();
                return true;
            default:
                // その他のボタンの処理
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ViewPager用アダプタクラス
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * FragmentStatePagerAdapter may destroy pages and ask for them again, so each call returns
         * a new fragment.
         */
        @Override public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // チャット画面
                    return new Page_MyNotification_chat();
                case 1:
                    // コール履歴画面
                    return new Page_MyNotification_call();
            }
            // Not reached while getCount is 2, since positions are then only 0 and 1.
            return null;
        }
        @Override public int getCount() {
            // Must match the number of positions that getItem and getPageTitle handle.
            return 2;
        }
        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "チャット";
                case 1:
                    return "コール";
            }
            return null;
        }
    }
}
