/*
 * Shows the rows of the local call table, newest createtime first, as a pull-to-refresh list under
 * a banner ad. onCreate opens one writable database, reads every row into Class_item_member
 * objects and hands the list to the inner Adapter, which opens a second database through its own
 * DatabaseHelper. A tap on a row opens Page_member for that row's android id. A long press asks
 * for confirmation, deletes through the adapter's database and calls the activity's onRefresh,
 * which re-reads the table and swaps in a new adapter. Any pause finishes the activity, and
 * onDestroy closes both helpers.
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
import android.text.TextUtils;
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
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Constant;

public class Page_history_call extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public Context mContext;
    public RecyclerView recyclerView;
    public List<Class_item_member> item_arr;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    /**
     * Shared by onCreate and onRefresh; each query stores its cursor here and closes it in a
     * finally block.
     */
    public Cursor cursor;
    public String sql;
    private AdView mAdView;
    /**
     * Current adapter, replaced on every refresh; onRefresh and onDestroy both reach into its
     * dbHelper, so it must already be set when either runs.
     */
    public Adapter chatmemberAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_history_call);

        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.page_history_call));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, so it is not null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stock back arrow is tinted white with SRC_ATOP, which keeps the icon's shape but
        // replaces its colour to match the white title.
        Drawable upArrow = ContextCompat.getDrawable(Page_history_call.this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(Page_history_call.this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        dbHelper = new DatabaseHelper(mContext);
        // Stays open for the activity's whole life and serves both the first load and every
        // refresh.
        db = dbHelper.getWritableDatabase();

        //RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Tells the RecyclerView that its own size does not change when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
        // The activity itself receives the pull-down gesture through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        item_arr = new ArrayList<>();
        // SELECT * is read by position: 0 android id, 2 year, 3 area, 4 sex, 6 time as a long.
        // Changing the table's column order changes what lands in each field.
        sql = "SELECT * FROM call ORDER BY createtime DESC";
        // No placeholders in the query, so the selection arguments are null.
        cursor = db.rawQuery(sql, null);
        try {
            // The cursor starts before the first row; on an empty table the loop does not run and
            // the list shows no rows.
            while (cursor.moveToNext()) {
                Class_item_member itemmember = new Class_item_member();
                itemmember.setAndroidid(cursor.getString(0));
                itemmember.setSex(cursor.getString(4));
                itemmember.setYear(cursor.getString(2));
                itemmember.setArea(cursor.getString(3));
                itemmember.setTime(cursor.getLong(6));
                item_arr.add(itemmember);
            }
            chatmemberAdapter = new Adapter(mContext, item_arr);
            recyclerView.setAdapter(chatmemberAdapter);
        } finally {
            // Runs even if reading a column throws, so the cursor is always released.
            cursor.close();
        }

    }

    @Override
    public void onRefresh() {

        item_arr = new ArrayList<>();
        sql = "SELECT * FROM call ORDER BY createtime DESC";
        cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Class_item_member itemmember = new Class_item_member();

                // Logs all seven columns, 0 to 6, as strings before they are mapped.
                Log.d("cursor0", "" + cursor.getString(0));
                Log.d("cursor1", "" + cursor.getString(1));
                Log.d("cursor2", "" + cursor.getString(2));
                Log.d("cursor3", "" + cursor.getString(3));
                Log.d("cursor4", "" + cursor.getString(4));
                Log.d("cursor5", "" + cursor.getString(5));
                Log.d("cursor6", "" + cursor.getString(6));

                // Same positional mapping as in onCreate; column 1 and column 5 are only logged.
                itemmember.setAndroidid(cursor.getString(0));
                itemmember.setSex(cursor.getString(4));
                itemmember.setYear(cursor.getString(2));
                itemmember.setArea(cursor.getString(3));
                itemmember.setTime(cursor.getLong(6));
                item_arr.add(itemmember);
            }
            // The old adapter's own database is closed before it is replaced.
            chatmemberAdapter.dbHelper.close();
            chatmemberAdapter = new Adapter(mContext, item_arr);
            recyclerView.setAdapter(chatmemberAdapter);
        } finally {
            cursor.close();
        }
        // Stops the spinner that the swipe gesture started.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on every pause means that opening Page_member from a row also ends this
        // activity, so the list is not there to return to.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's helper is closed first, then the activity's own.
        chatmemberAdapter.dbHelper.close();
        dbHelper.close();
    }

    /**
     * Each instance owns an open DatabaseHelper created in its constructor; the activity closes it
     * when it replaces the adapter or is destroyed.
     */
    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context mContext;
        /**
         * One flag shared by all rows: set by a long press, cleared by the next ACTION_DOWN, read
         * on ACTION_UP.
         */
        public boolean onlongclick;
        public List<Class_item_member> memberitems;
        public DatabaseHelper dbHelper;
        public SQLiteDatabase db;
        public Cursor cursor;
        public String sql;

        /**
         * View type codes returned by getItemViewType and matched in onCreateViewHolder.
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
            switch (viewType) {
                case TYPE_AD:
                    View adItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_m, parent, false);
                    viewHolder = new AdHolder(adItemView);
                    break;
                case TYPE_NORMAL:
                    View memberItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_member_layout, parent, false);
                    viewHolder = new MyViewHolder(memberItemView);
                    break;
                default:
                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AdHolder) {
                // Every bind of an ad row sends a new ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                ((AdHolder) holder).adView.loadAd(adRequest);
            } else if (holder instanceof MyViewHolder) {
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                myViewHolder.name.setText(memberitems.get(position).getNickname());

                // TextUtils.equals with null is true only when the value is null, so the line is
                // blank only when both are null; sex "M" and year "20" give "M / 20", while sex
                // "M" with a null year gives "M / null".
                if (TextUtils.equals(memberitems.get(position).getSex(), null) && TextUtils.equals(memberitems.get(position).getYear(), null)) {
                    myViewHolder.etc1.setText("");
                } else {
                    String showage = memberitems.get(position).getSex() + " / " + memberitems.get(position).getYear();
                    myViewHolder.etc1.setText(showage);
                }
                myViewHolder.etc2.setText(memberitems.get(position).getArea());
                myViewHolder.msg.setText(memberitems.get(position).getMsg());

                // The avatar address is built by Constant from size "small" and the row's android
                // id, then Picasso loads it and crops it to a circle.
                Constant constant = new Constant();
                Map<String, String> paramImage = new HashMap<>();
                paramImage.put("size", "small");
                paramImage.put("android_id", memberitems.get(position).getAndroidid());
                Picasso.get()
                        .load(constant.getImageMember(paramImage))
                        .transform(new Class_circletransform())
                        .into(myViewHolder.image);
                // Gives press feedback and decides between a tap and a long press.
                myViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.v("OnTouch", "ACTION_DOWN");
                                onlongclick = false;
                                // Grey while the finger is down; both CANCEL and UP set it back to
                                // white.
                                v.setBackgroundColor(Color.LTGRAY);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                Log.v("OnTouch", "ACTION_CANCEL");
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            case MotionEvent.ACTION_UP:
                                Log.v("OnTouch", "ACTION_UP");
                                // Opens the member page only if no long press fired since
                                // ACTION_DOWN.
                                if (!onlongclick) {
                                    Intent i = new Intent(mContext, Page_member.class);
                                    i.putExtra("android_id", memberitems.get(position).getAndroidid());
                                    // Starting the new activity pauses this one, and onPause then
                                    // finishes it.
                                    mContext.startActivity(i);
                                }
                                v.setBackgroundColor(Color.WHITE);
                                break;
                        }
                        // Returning false leaves the event to the view's own handling, which is
                        // what detects the long press; returning true would stop the long-click
                        // listener below from firing.
                        return false;
                    }
                });
                myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.v("OnLongClick", "OnLongClick");
                        // Set before the dialog shows so the ACTION_UP that ends this press does
                        // not also open the member page.
                        onlongclick = true;
                        new AlertDialog.Builder(mContext)
                                .setTitle(mContext.getString(R.string.savemember_del1))
                                .setMessage(mContext.getString(R.string.savemember_del2))
                                .setPositiveButton(mContext.getString(R.string.savemember_del1),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Removes every call row with this android id, not
                                                    // only the pressed one; the id comes from the
                                                    // position captured at bind time.
                                                    db.delete("call", "android_id=?", new String[]{memberitems.get(position).getAndroidid()});
                                                } catch (SQLException e) {
                                                }
                                                // Adapter has no onRefresh, so this calls the
                                                // activity's, which re-reads the table and replaces
                                                // this adapter, closing its helper.
                                                onRefresh();
                                            }
                                        })
                                .setNegativeButton(mContext.getString(R.string.savemember_cancel), null).show();

                        // Reported as not consumed; skipping the tap action depends on the
                        // onlongclick flag, not on this value.
                        return false;
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // One row per list item; nothing is added for ads.
            return memberitems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A row becomes an ad slot only when its item's ad flag is set.
            if (memberitems.get(position).getAdFlag()) {
                return TYPE_AD;
            } else {
                return TYPE_NORMAL;
            }
        }

        /**
         * Holds the AdView inside the ad_m row layout.
         */
        class AdHolder extends RecyclerView.ViewHolder {
            AdView adView;

            public AdHolder(View itemView) {
                super(itemView);
                this.adView = itemView.findViewById(R.id.adView);
            }
        }

        /**
         * Caches the text and image views of one f_member_layout row so binding does not search
         * the layout again.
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
