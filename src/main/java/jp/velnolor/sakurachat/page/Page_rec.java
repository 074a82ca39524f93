/*
 * Hosts three recording fragments in a ViewPager driven by a TabLayout: position 0 is
 * Page_rec_open, 1 is Page_rec_video and 2 is Page_rec_list. onCreate sets up the toolbar and
 * white back arrow, then attaches MyPagerAdapter, which supplies both the fragments and the tab
 * titles. The offscreen limit keeps all three pages created at once, and the up button finishes
 * the activity.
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

import com.google.android.material.tabs.TabLayout;

import jp.velnolor.sakurachat.R;

public class Page_rec extends AppCompatActivity {
    public ViewPager viewPager;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_rec);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.notification_title));
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // With three pages, a limit of 2 keeps every page alive from any tab. For example, while
        // tab 0 is shown, page 2 (Page_rec_list) already exists, so its onCreateView has
        // registered it as the listener of Page_rec_open and Page_rec_video.
        viewPager.setOffscreenPageLimit(2);

        // setupWithViewPager below clears these tabs and rebuilds them from getPageTitle, so the
        // labels actually shown come from MyPagerAdapter.
        tabLayout.addTab(tabLayout.newTab().setText("録音"));
        tabLayout.addTab(tabLayout.newTab().setText("録画"));
        tabLayout.addTab(tabLayout.newTab().setText("記録一覧"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.black));

        final MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

    }


    /**
     * Maps pager positions to new fragment instances. getCount of 3 limits positions to 0–2, so
     * the null returns are not reached from this pager.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Page_rec_open();
                case 1:
                    return new Page_rec_video();
                case 2:
                    return new Page_rec_list();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "録音";
                case 1:
                    return "録画";
                case 2:
                    return "記録一覧";
            }
            return null;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the pager assigned in onCreate; the R.id.pager lookup runs only when this is called
     * while the field is still null.
     */
    public ViewPager getViewPager() {
        if (viewPager == null) {
            viewPager = findViewById(R.id.pager);
        }
        return viewPager;
    }

}
