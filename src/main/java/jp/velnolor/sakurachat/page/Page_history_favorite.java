/*
 * Shows the rows of the local favorite table, newest createtime first, as a swipe-to-refresh list
 * under a banner ad. onCreate and onRefresh run the same query, copy every row into a fresh list
 * of Class_item_member and hand it to a newly built inner Adapter. The activity and each Adapter
 * open their own DatabaseHelper. The adapter's connection performs deletes, and onDestroy closes
 * the current adapter's helper and then the activity's. Tapping a row opens Page_member for that
 * row's android_id; long-pressing asks whether to delete the row, and confirming deletes it and
 * calls onRefresh to rebuild the list.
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

/**
 * Implements OnRefreshListener so the pull gesture on mSwipeRefreshLayout calls onRefresh, which
 * the adapter's delete dialog also calls directly.
 */
public class Page_history_favorite extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener  {
        

    private AdView mAdView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView recyclerView;
    /**
     * Replaced by a new list on every load rather than cleared, so the adapter built from the
     * previous list keeps its own copy of the rows.
     */
    public List<Class_item_member> item_arr;
    public Context mContext;
    /**
     * Reassigned on every load; onRefresh and onDestroy dereference it, so both rely on onCreate
     * having built it.
     */
    public Adapter chatmemberAdapter;
    public SQLiteDatabase db;
    public DatabaseHelper dbHelper;
    public Cursor cursor;
    public String sql;

    
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.page_history_favorite);
                mContext             = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle( getString(R.string.top_favorite1) );
        setSupportActionBar(toolbar);
        //戻るボタン
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //戻るボタンの色変える
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // Tints the standard back arrow white so it shows against the toolbar, whose title is also
        // set to white.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


                mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
        
        dbHelper        = new DatabaseHelper(mContext);
        // Used here only for reading the list; the adapter opens a second connection for deletes.
        db              = dbHelper.getWritableDatabase();

        // まずはRecyclerViewを取得して
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        // LayoutManagerとしてLinearLayoutManagerを設定
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adding or removing rows does not change the list's own size, so
        // it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        // リフレッシュレイアウトの設定
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange );
        // Without this registration, pulling down would show the spinner but never reload or stop
        // it.
        mSwipeRefreshLayout.setOnRefreshListener(this);


            item_arr        = new ArrayList<Class_item_member>();
            // SELECT * means the index-based reads below depend on the table's own column order;
            // column 3 is read as a long, the other six as strings.
            sql             = "SELECT * FROM favorite ORDER BY createtime DESC";
            cursor          = db.rawQuery(sql, null);
            try {
                // The cursor starts before the first row, so on an empty table the loop never runs
                // and the adapter gets an empty list, leaving the screen blank.
                while (cursor.moveToNext()) {
                    jp.velnolor.sakurachat.func.Class_item_member item = new Class_item_member();
                    item.setAndroidid(cursor.getString(0));
                    item.setNickname(cursor.getString(1));
                    item.setMsg(cursor.getString(2));
                    item.setTime(cursor.getLong(3));
                    item.setYear(cursor.getString(4));
                    item.setArea(cursor.getString(5));
                    item.setSex(cursor.getString(6));
                    item_arr.add(item);
                }

                // Built inside the try, so the adapter is only set if every row was read; the
                // finally closes the cursor even when a read throws.
                chatmemberAdapter = new Adapter(mContext,item_arr);
                recyclerView.setAdapter(chatmemberAdapter);
            } finally {
                cursor.close();
            }


            }
        

    
                @Override
                public void onRefresh() {


            item_arr        = new ArrayList<Class_item_member>();
            sql             = "SELECT * FROM favorite ORDER BY createtime DESC";
            // Same query and row mapping as onCreate, so a change to the table's columns must be
            // made in both places.
            cursor          = db.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    jp.velnolor.sakurachat.func.Class_item_member item = new Class_item_member();
                    item.setAndroidid(cursor.getString(0));
                    item.setNickname(cursor.getString(1));
                    item.setMsg(cursor.getString(2));
                    item.setTime(cursor.getLong(3));
                    item.setYear(cursor.getString(4));
                    item.setArea(cursor.getString(5));
                    item.setSex(cursor.getString(6));
                    item_arr.add(item);
                }

                // The adapter is replaced rather than notified, so every row is rebound from the
                // new list. The old adapter's own database is closed first.
                chatmemberAdapter.dbHelper.close();
                chatmemberAdapter = new Adapter(mContext,item_arr);
                recyclerView.setAdapter(chatmemberAdapter);
            } finally {
                cursor.close();
            }
                    // Stops the pull spinner; when onRefresh is called from the delete dialog no
                    // spinner was showing and this has no visible effect.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Closes the current adapter's helper before the activity's; earlier adapters' helpers
            // were already closed in onRefresh.
            chatmemberAdapter.dbHelper.close();
            dbHelper.close();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                //戻るボタン押下時
                case android.R.id.home:
                    finish();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

               /**
                * A non-static inner class, so the onRefresh call in its delete dialog resolves to
                * the enclosing activity's method and reloads the whole list.
                */
               public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



            /**
             * Values returned by getItemViewType and switched on in onCreateViewHolder; rows whose
             * ad flag is set get the ad layout.
             */
            public static final int TYPE_AD = 1;
            public static final int TYPE_NORMAL = 2;
            
                public Adapter f_chatmember;

            public void setReference(Adapter f_chatmember){
                this.f_chatmember = f_chatmember;
            }



        public List<Class_item_member>  memberitems;
        public Context mContext;
        /**
         * One flag shared by all rows of this adapter: reset on each ACTION_DOWN, set by a long
         * click, and checked on ACTION_UP.
         */
        public boolean onlongclick;
        public SQLiteDatabase       db;
        public DatabaseHelper       dbHelper;
        public Cursor               cursor;
        public String               sql;


            /**
             * Opens its own writable database, which onRefresh and onDestroy close through this
             * adapter's dbHelper field.
             */
            public Adapter(Context mContext, List<Class_item_member>  memberitems) {
                this.memberitems                = memberitems;
                this.mContext                   = mContext;
                dbHelper            = new DatabaseHelper(this.mContext);
                db                  = dbHelper.getWritableDatabase();
            }



            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

                // viewType comes from getItemViewType, so only the two declared constants are
                // expected here.
                switch (viewType){

                    case TYPE_AD:
                        View adItemView=LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.ad_m, viewGroup, false);
                        return new AdHolder(adItemView);

                    case TYPE_NORMAL:
                        View memberItemView=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.f_member_layout,viewGroup,false);
                        return new MyViewHolder(memberItemView);

                    default:
                        // Any other view type fails fast instead of returning a holder that
                        // onBindViewHolder would not know how to fill.
                        throw new RuntimeException("there is no type that matches the type " // 存在しないタイプがあった時の為に
                                + viewType + " + make sure your using types correctly");
                }

            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

                // Each bind of an ad row builds and loads a new ad request, including when a
                // recycled holder is rebound.
                if (holder instanceof AdHolder)
                {
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    ((AdHolder) holder).adView.loadAd(adRequest);
                } else
                {
                    if (holder instanceof MyViewHolder) {

                        final MyViewHolder myViewHolder = (MyViewHolder) holder;
                        myViewHolder.name.setText(memberitems.get(position).getNickname());
                        //etc1
                        if (TextUtils.equals(memberitems.get(position).getSex(), null) && TextUtils.equals(memberitems.get(position).getYear(), null))
                        {
                            myViewHolder.etc1.setText("");
                        } else
                        {
                            // Joins the two values with a slash, e.g. sex "F" and year "20" show
                            // "F / 20".
                            myViewHolder.etc1.setText(memberitems.get(position).getSex() + " / " + memberitems.get(position).getYear());
                        }
                        //etc2
                        myViewHolder.etc2.setText(memberitems.get(position).getArea());

                        myViewHolder.msg.setText(memberitems.get(position).getMsg());


                        //画像読み込み
                        Constant c = new Constant();
                        // The size and android_id options are handed to Constant.getImageMember,
                        // and whatever it returns is loaded by Picasso and cropped by
                        // Class_circletransform into the row's image.
                        Map<String, String> options = new HashMap<>();
                        options.put("size", "small");
                        options.put("android_id", memberitems.get(position).getAndroidid());
                        Picasso.get().load(c.getImageMember(options)).transform(new Class_circletransform()).into(myViewHolder.image);


                        // Returning false from onTouch leaves the event unconsumed, so the view's
                        // own long-click detection still runs and can set onlongclick before
                        // ACTION_UP arrives.
                        myViewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        Log.v("OnTouch", "ACTION_DOWN");
                                        onlongclick = false;
                                        //クリックしたらグレーにする
                                        v.setBackgroundColor(Color.LTGRAY);
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                        Log.v("OnTouch", "ACTION_CANCEL");
                                        v.setBackgroundColor(Color.WHITE);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        Log.v("OnTouch", "ACTION_UP");
                                        //ロングタップじゃなかったらメンバーページを開く
                                        if (!onlongclick) {

                                            Intent intent = new Intent(mContext, Page_member.class);
                                            // position is the value captured when the row was
                                            // bound, so it indexes this adapter's list, not the
                                            // table.
                                            intent.putExtra("android_id", memberitems.get(position).getAndroidid());

                                            mContext.startActivity(intent);

                                        }
                                        v.setBackgroundColor(Color.WHITE);
                                        break;
                                }
                                return false;
                            }
                        });




                        // Opens a confirm dialog; the negative button has no listener, so
                        // cancelling only closes the dialog.
                        myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Log.v("OnLongClick", "OnLongClick");
                                onlongclick = true;

                                new AlertDialog.Builder(mContext)
                                        .setTitle(mContext.getString(R.string.savemember_del1))
                                        .setMessage(mContext.getString(R.string.savemember_del2))
                                        .setPositiveButton(mContext.getString(R.string.savemember_del1), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //意味ないけど保険
                                                try {
                                                    // Deletes every favorite row with this android_id
                                                    // through the adapter's own connection; an
                                                    // SQLException is swallowed and the list is still
                                                    // reloaded.
                                                    db.delete("favorite", "android_id=?", new String[]{memberitems.get(position).getAndroidid()});
                                                } catch (SQLException se) {
                                                    ;
                                                }
                                                //一覧を再読み込み
                                                onRefresh();
                                            }
                                        })
                                        .setNegativeButton(mContext.getString(R.string.savemember_cancel), null)
                                        .show();
                                return false;
                            }
                        });
                    }
                }

            }

            @Override
            public int getItemCount() {
                // The size of the list given to the constructor; onRefresh builds a new adapter
                // instead of changing this list.
                return memberitems.size();
            }

               @Override
               public int getItemViewType(int position) {
                   // Picks the ad layout from the item's ad flag; rows built in this activity set
                   // no flag themselves, so their type depends on Class_item_member's default.
                   if (memberitems.get(position).getAdFlag()) {
                       return TYPE_AD;
                   } else {
                       return TYPE_NORMAL;
                   }
               }

            class AdHolder extends RecyclerView.ViewHolder {

                AdView adView;

                public AdHolder(View itemView) {
                    super(itemView);
                    adView = itemView.findViewById(R.id.adView);
                }

            }
            
            /**
             * Caches the row's views once per holder so binding does not repeat findViewById for
             * every row.
             */
            public class MyViewHolder extends RecyclerView.ViewHolder{
                //必要なセル内の部品を作る
                TextView name,etc1, etc2, msg;
                ImageView image;
                public MyViewHolder(final View itemView) {
                    super(itemView);
                    name        = (TextView) itemView.findViewById(R.id.name);
                    etc1        = (TextView) itemView.findViewById(R.id.etc1);
                    etc2        = (TextView) itemView.findViewById(R.id.etc2);
                    msg         = (TextView) itemView.findViewById(R.id.msg);
                    image       = (ImageView)itemView.findViewById(R.id.image);
                }
            }
        }
        }
