/*
 * Builds the main screen: a top toolbar menu and a bottom bar that share one click handler, and a
 * five-tab ViewPager whose fragments MyPagerAdapter creates by position. onCreate sets up the
 * views, then sends a user with no stored nickname to profile registration. Every page is kept
 * alive, so the activity can find each tab in the support fragment manager. onReturnValue uses
 * that to refresh the member-list tabs after a search, and onRequestPermissionsResult uses it to
 * pass permission results down to every tab and its child fragments. Menu items open the search
 * dialog or start the matching page activity.
 */
package jp.velnolor.sakurachat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.velnolor.sakurachat.dialog.Dialog_search;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.page.Page_MyNotification;
import jp.velnolor.sakurachat.page.Page_MyProf2;
import jp.velnolor.sakurachat.page.Page_history_call;
import jp.velnolor.sakurachat.page.Page_history_chat;
import jp.velnolor.sakurachat.page.Page_history_favorite;
import jp.velnolor.sakurachat.page.Page_inq;
import jp.velnolor.sakurachat.page.Page_point;
import jp.velnolor.sakurachat.page.Page_readme;
import jp.velnolor.sakurachat.page.Page_step99;
import jp.velnolor.sakurachat.page.Page_taikai;
import jp.velnolor.sakurachat.page.Page_unei;

/**
 * メイン画面 (タブ: 最新, コール, 更新, 近く, タイムライン)
 * The five tabs are all kept alive, so the call tab's Peer lives while other tabs show.
 */
public class MainActivity2 extends AppCompatActivity {
    /**
     * Held in a field so that other code can reach the pager through getViewPager, for example to
     * switch to a tab by its index.
     */
    public ViewPager viewPager;
    /**
     * The activity itself. It is the context for the intents, the search dialog and the
     * Class_sqlite lookup.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        //下のバー
        Toolbar bottombar = findViewById(R.id.bottombar);
        bottombar.inflateMenu(R.menu.main2_bottom);
        // Bottom-bar items go to onOptionsItemSelected, so both bars share one switch. An id that
        // the switch does not know falls through to the superclass, and its result is returned
        // here.
        bottombar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        //タブを5枚分記憶
        viewPager.setOffscreenPageLimit(4);
        // The first colour is for unselected tabs and the second for the selected one.
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.black));

        //ビューページアダプタを設定
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        //ビューページとタブを同期させる
        tabLayout.setupWithViewPager(viewPager);

        //初回 (未登録) はプロフィール登録へ
        if (TextUtils.isEmpty(new Class_sqlite(mContext).getSqlString("nickname"))) {
            // No extra is sent here, unlike the menu_step99 item, which adds after = 1.
            startActivity(new Intent(mContext, Page_step99.class));
        }
    }

    /**
     * ViewPager用アダプタクラス (1引数のコンストラクタ: setUserVisibleHintが呼ばれる)
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions must agree with getPageTitle and getCount: 0 is 最新, 1 コール, 2 更新, 3 近く and
            // 4 タイムライン. Adding a tab means changing all three methods and the offscreen page
            // limit.
            switch (position) {
                case 0:
                    return new F_Top_New();
                case 1:
                    return new F_Top_Call();
                case 2:
                    return new F_Top_Update();
                case 3:
                    return new F_Top_Location();
                case 4:
                    return new F_Top_Timeline();
            }
            // Reached only for a position outside 0 to 4, and getCount keeps the pager from asking
            // for one.
            return null;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "最新";
                case 1:
                    return "コール";
                case 2:
                    return "更新";
                case 3:
                    return "近く";
                case 4:
                    return "タイムライン";
            }
            return null;
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    //検索ダイアログの戻り値 (メンバーリストを再読み込み)
    public void onReturnValue(int value) {
        // The value argument is not used. Only attached fragments are visited, and the call and
        // timeline tabs are not refreshed.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof F_Top_New) {
                ((F_Top_New) fragment).onRefresh();
            } else if (fragment instanceof F_Top_Update) {
                ((F_Top_Update) fragment).onRefresh();
            } else if (fragment instanceof F_Top_Location) {
                ((F_Top_Location) fragment).onRefresh();
            }
        }
    }

    //パーミッションの結果をフラグメントとその子 (ダイアログ) に渡す
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each top-level fragment gets the result, and so does each fragment in its child fragment
        // manager, such as a dialog that a tab shows. Fragments nested more than one level down
        // are not reached.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main2, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case that ends in break assigns it before startActivity below. The search case and
        // the default case return first.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_search:
                //検索
                Dialog_search dialog_search = new Dialog_search();
                dialog_search.setContext(mContext);
                // The dialog is shown through the activity's support manager under the tag search,
                // and the method returns without starting an activity.
                dialog_search.show(getSupportFragmentManager(), "search");
                return true;
            case R.id.menu_step99:
                //プロフィール編集
                intent = new Intent(mContext, Page_step99.class);
                // The after extra marks an edit made from the menu, as opposed to the first-run
                // launch in onCreate, which sends no extra.
                intent.putExtra("after", "1");
                break;
            case R.id.menu_myprof2:
                intent = new Intent(mContext, Page_MyProf2.class);
                break;
            case R.id.menu_history_chat:
                intent = new Intent(mContext, Page_history_chat.class);
                break;
            case R.id.menu_history_call:
                intent = new Intent(mContext, Page_history_call.class);
                break;
            case R.id.menu_history_favorite:
                intent = new Intent(mContext, Page_history_favorite.class);
                break;
            case R.id.menu_notification:
                intent = new Intent(mContext, Page_MyNotification.class);
                break;
            case R.id.menu_point:
                intent = new Intent(mContext, Page_point.class);
                break;
            case R.id.menu_readme:
                intent = new Intent(mContext, Page_readme.class);
                break;
            case R.id.menu_inq:
                intent = new Intent(mContext, Page_inq.class);
                break;
            case R.id.menu_unei:
                intent = new Intent(mContext, Page_unei.class);
                break;
            case R.id.menu_taikai:
                intent = new Intent(mContext, Page_taikai.class);
                break;
            default:
                // Ids outside these menus, such as the home button, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
