/*
 * Shows the rows of the local chat table, newest createtime first, as a pull-to-refresh list under
 * a banner ad. onCreate opens one writable database, maps each row by column position into a
 * Class_item_member and hands the list to the inner Adapter, which opens a second database through
 * its own DatabaseHelper. A tap on a row opens Page_member for that row's android id. A long press
 * asks for confirmation, deletes through the adapter's database and calls the activity's
 * onRefresh, which re-queries and installs a new adapter; onDestroy closes both helpers.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_circletransform;
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Constant;

public class Page_history_chat extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public Context mContext;
    public RecyclerView recyclerView;
    public List<Class_item_member> item_arr;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    /**
     * Reused by onCreate and onRefresh; each query closes it in a finally block.
     */
    public Cursor cursor;
    public String sql;
    private AdView mAdView;
    /**
     * Replaced on every refresh; onRefresh and onDestroy close the helper of whichever adapter is
     * current.
     */
    public Adapter chatmemberAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_history_chat);

        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.page_history_chat));
        setSupportActionBar(toolbar);
        // Safe to dereference because the toolbar was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // SRC_ATOP keeps the back arrow's shape and paints it white.
        Drawable upArrow = ContextCompat.getDrawable(Page_history_chat.this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(Page_history_chat.this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        dbHelper = new DatabaseHelper(mContext);
        // Kept open until onDestroy and used for the first load and every refresh.
        db = dbHelper.getWritableDatabase();

        //RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        recyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
        // Pull-down gestures arrive at this activity's onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        item_arr = new ArrayList<>();
        // SELECT * is read by position: 0 android id, 1 nickname, 2 message, 3 time as a long;
        // reordering the table's columns changes what lands in each field.
        sql = "SELECT * FROM chat ORDER BY createtime DESC";
        cursor = db.rawQuery(sql, null);
        try {
            // An empty table leaves the list empty and the adapter shows no rows.
            while (cursor.moveToNext()) {
                Class_item_member itemmember = new Class_item_member();
                itemmember.setAndroidid(cursor.getString(0));
                itemmember.setNickname(cursor.getString(1));
                itemmember.setMsg(cursor.getString(2));
                itemmember.setTime(cursor.getLong(3));
                item_arr.add(itemmember);
            }
            chatmemberAdapter = new Adapter(mContext, item_arr);
            recyclerView.setAdapter(chatmemberAdapter);
        } finally {
            // Releases the cursor even if reading a row throws.
            cursor.close();
        }

    }

    @Override
    public void onRefresh() {
        // Builds a new list and a new adapter instead of editing the old ones; runs on a swipe and
        // after each delete.
        item_arr = new ArrayList<>();
        sql = "SELECT * FROM chat ORDER BY createtime DESC";
        cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Class_item_member itemmember = new Class_item_member();
                itemmember.setAndroidid(cursor.getString(0));
                itemmember.setNickname(cursor.getString(1));
                itemmember.setMsg(cursor.getString(2));
                itemmember.setTime(cursor.getLong(3));
                item_arr.add(itemmember);
            }
            // The old adapter's own database is closed before it is replaced.
            chatmemberAdapter.dbHelper.close();
            chatmemberAdapter = new Adapter(mContext, item_arr);
            recyclerView.setAdapter(chatmemberAdapter);
        } finally {
            cursor.close();
        }
        // Hides the refresh spinner that the swipe started.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the current adapter's helper, then the activity's own.
        chatmemberAdapter.dbHelper.close();
        dbHelper.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each instance opens its own DatabaseHelper in the constructor and uses it only for deletes;
     * the activity closes it on refresh or destroy.
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context mContext;
        /**
         * Shared by all rows: a long press sets it, the next ACTION_DOWN clears it, ACTION_UP
         * reads it.
         */
        public boolean onlongclick;
        public List<Class_item_member> memberitems;
        public DatabaseHelper dbHelper;
        public SQLiteDatabase db;
        public Cursor cursor;
        public String sql;

        /**
         * Codes passed between getItemViewType and onCreateViewHolder.
         */
        public final static int TYPE_AD = 1;
        public final static int TYPE_NORMAL = 2;

        public Adapter(Context context, List<Class_item_member> list) {
            memberitems = list;
            mContext = context;

            dbHelper = new DatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Only the two type constants are valid; any other code throws.
            switch (viewType) {
                case TYPE_AD:
                    View adRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_m, parent, false);
                    viewHolder = new AdHolder(adRow);
                    break;
                case TYPE_NORMAL:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_member_layout, parent, false);
                    viewHolder = new MyViewHolder(v);
                    break;
                default:
                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AdHolder) {
                // A new ad request is sent each time an ad row is bound.
                AdRequest adRequest = new AdRequest.Builder().build();
                ((AdHolder) holder).adView.loadAd(adRequest);
            } else if (holder instanceof MyViewHolder) {
                MyViewHolder view = (MyViewHolder) holder;
                view.name.setText(memberitems.get(position).getNickname());
                // etc1 holds the stored time turned into text by Class_disptime; etc2 is not set
                // for chat rows.
                view.etc1.setText(new Class_disptime().changeFromIntToData(memberitems.get(position).getTime()));
                view.msg.setText(memberitems.get(position).getMsg());

                // Constant builds the small avatar address from the row's android id, and Picasso
                // loads it cropped to a circle.
                Constant constant = new Constant();
                Map<String, String> paramImage = new HashMap<>();
                paramImage.put("size", "small");
                paramImage.put("android_id", memberitems.get(position).getAndroidid());
                Picasso.get()
                        .load(constant.getImageMember(paramImage))
                        .transform(new Class_circletransform())
                        .into(view.image);
                view.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.v("OnTouch", "ACTION_DOWN");
                                onlongclick = false;
                                // Grey while pressed; CANCEL and UP restore white.
                                v.setBackgroundColor(Color.LTGRAY);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                Log.v("OnTouch", "ACTION_CANCEL");
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            case MotionEvent.ACTION_UP:
                                Log.v("OnTouch", "ACTION_UP");
                                // A completed long press suppresses the tap, so the member page
                                // opens only for a plain tap.
                                if (!onlongclick) {
                                    Intent i = new Intent(mContext, Page_member.class);
                                    i.putExtra("android_id", memberitems.get(position).getAndroidid());
                                    mContext.startActivity(i);
                                }
                                v.setBackgroundColor(Color.WHITE);
                                break;
                        }
                        // Not consuming the touch lets the view go on to detect the long press
                        // handled below.
                        return false;
                    }
                });
                view.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.v("OnLongClick", "OnLongClick");
                        // Raised before the dialog appears so the ACTION_UP ending this press
                        // skips opening the member page.
                        onlongclick = true;
                        new AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.savemember_del1))
                                .setMessage(mContext.getString(R.string.savemember_del2))
                                .setPositiveButton(mContext.getString(R.string.savemember_del1),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Deletes every chat row sharing this android id,
                                                    // using the position captured when the row was
                                                    // bound.
                                                    db.delete("chat", "android_id=?", new String[]{memberitems.get(position).getAndroidid()});
                                                } catch (SQLException e) {
                                                }
                                                // Resolves to the activity's onRefresh, which
                                                // re-reads the table and swaps out this adapter,
                                                // closing its helper.
                                                onRefresh();
                                            }
                                        })
                                .setNegativeButton(mContext.getString(R.string.savemember_cancel), null).show();

                        // Not consumed; the onlongclick flag, not this value, keeps the tap action
                        // from running.
                        return false;
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // Exactly one row per list item.
            return memberitems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item's ad flag alone decides whether a row is an ad slot.
            if (memberitems.get(position).getAdFlag()) {
                return TYPE_AD;
            } else {
                return TYPE_NORMAL;
            }
        }

        /**
         * Holds the AdView found in the ad_m layout.
         */
        class AdHolder extends RecyclerView.ViewHolder {
            AdView adView;

            public AdHolder(View itemView) {
                super(itemView);
                this.adView = itemView.findViewById(R.id.adView);
            }
        }

        /**
         * Caches one f_member_layout row's views; etc2 is looked up but this screen does not fill
         * it.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name, etc1, etc2, msg;
            ImageView image;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                etc1 = itemView.findViewById(R.id.etc1);
                etc2 = itemView.findViewById(R.id.etc2);
                msg = itemView.findViewById(R.id.msg);
                image = itemView.findViewById(R.id.image);
            }
        }
    }

}
