/*
 * Feeds a RecyclerView of member entries, where each position becomes a banner ad, a divider, an
 * error message or a member row depending on flags on its Class_item_member. getItemViewType
 * chooses the type, onCreateViewHolder builds the matching holder, and onBindViewHolder fills it
 * from member_arr at that position. A member row shows a thumbnail and profile text, and a short
 * tap opens Page_member. A press held 600 ms offers to store the member in the local favorite
 * table, through the database opened in the constructor. Every error entry shows the same fixed
 * message with its button hidden.
 */
package jp.velnolor.sakurachat.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_circletransform;
import jp.velnolor.sakurachat.func.Class_item_chat;
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.page.Page_member;

public class F_Top_New_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public Cursor cursor;
        /**
         * Kept by reference to the caller's list; the adapter indexes it by position in every
         * callback, so it must stay in step with what RecyclerView was last told.
         */
        public List<Class_item_member> member_arr;

        public Context mContext;
        public DatabaseHelper dbHelper;
        /**
         * One writable connection, opened at construction and used only by the favorite dialog;
         * sql holds the statement currently being run.
         */
        public SQLiteDatabase db; public String sql;
        /**
         * Codes shared by getItemViewType and onCreateViewHolder; any four distinct values would
         * do.
         */
        public static final int TYPE_AD = 1;
        public static final int TYPE_NORMAL = 2;
        public static final int TYPE_LINE = 3;
        public static final int TYPE_ERR = 4;
        public View mAdView;
        /**
         * Shared by all rows' touch listeners: cleared on ACTION_DOWN and set when the long-press
         * runnable fires, so ACTION_UP knows whether to open the member page.
         */
        public boolean longPressFlag=false;

        public F_Top_New_Adapter(Context context, List<Class_item_member> item_member){
            this.member_arr =item_member;
            this.mContext=context;
            // The database opens here, before any row exists, so constructing the adapter already
            // touches storage.
            dbHelper = new DatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype){
            // Inflates a layout per view type; binding later dispatches on the holder's class
            // rather than this code.
            if(viewtype==TYPE_AD) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ad_m, parent, false);
                return new AdHolder(v);
            }else if(viewtype==TYPE_LINE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.simpleline, parent, false);
                return new LineHolder(v);
            }else if(viewtype==TYPE_NORMAL) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.f_member_layout, parent, false);
                return new ListHolder(v);
            }else if(viewtype==TYPE_ERR){
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.error, parent, false);
                return new ErrorHolder(v);
            }
            // Only reachable if getItemViewType ever returns a code without a branch above.
            throw new RuntimeException(
                    "there is no type that matches the type " + viewtype
                            + " + make sure your using types correctly");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
            // Recycled holders keep their old contents, so each branch overwrites what it shows;
            // divider holders need no binding and have no branch.
            if (holder instanceof AdHolder) {
                //ads
                AdRequest adRequest = new AdRequest.Builder().build();
                AdHolder adHolder = (AdHolder) holder;
                // A new request is sent on each bind, so the ad reloads whenever the row is bound
                // again.
                adHolder.adView.loadAd(adRequest);

            }else if(holder instanceof ListHolder) {
                ListHolder listHolder = (ListHolder) holder;
                listHolder.name.setText(member_arr.get(position).getNickname());
                // The line reads sex, a slash, then year, so sex S and year Y appear as "S / Y".
                listHolder.etc1.setText(member_arr.get(position).getSex() + " / " + member_arr.get(position).getYear());
                listHolder.etc2.setText(member_arr.get(position).getArea());
                // The extra text and the message are joined with nothing between them.
                listHolder.msg.setText(member_arr.get(position).getAddMsg() + member_arr.get(position).getMsg());
                Map<String, String> callpram = new HashMap<>();
                Constant cons = new Constant();
                callpram.put("android_id", member_arr.get(position).getAndroidid());
                callpram.put("size", "small");
                // Constant.getImageMember turns the android_id and size small into the image
                // address, which Picasso loads with Class_circletransform applied.
                Picasso.get().load(cons.getImageMember(callpram)).transform((new Class_circletransform())).into(listHolder.image);


                // Set anew on each bind so the captured position matches the current binding; each
                // listener carries its own handler and pending runnable.
                listHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    // Created on the binding thread and bound to its looper, which is where the
                    // delayed runnable later runs.
                    final Handler handler = new Handler();
                    Runnable mLongPressed = new Runnable() {
                        public void run() {
                            // Flagging the long press before the dialog shows is what stops the
                            // later ACTION_UP from opening the member page.
                            longPressFlag = true;
                            //ロングタッチを入力して確認ダイアログ表示
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.top_favorite1))
                                    .setMessage(mContext.getString(R.string.top_favorite2))

                                    .setPositiveButton(mContext.getString(R.string.top_signup), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Parameters are bound with placeholders; every value
                                            // is passed through String.valueOf, and createtime is
                                            // stored as milliseconds since the epoch.
                                            try {
                                                Class_item_chat item = new Class_item_chat();
                                                sql = "INSERT INTO favorite (android_id,nickname,year,area,sex,last_msg,createtime) VALUES " +
                                                        "(?,?,?,?,?,?,?)";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf(member_arr.get(position).getAndroidid()),
                                                        String.valueOf(member_arr.get(position).getNickname()),
                                                        String.valueOf(member_arr.get(position).getYear()),
                                                        String.valueOf(member_arr.get(position).getArea()),
                                                        String.valueOf(member_arr.get(position).getSex()),
                                                        String.valueOf(member_arr.get(position).getMsg()),
                                                        String.valueOf(new java.util.Date().getTime())});
                                            } catch (SQLException e) {
                                            }
                                            // Runs after the insert whatever its outcome. When the
                                            // insert threw an SQLException, which is caught, an
                                            // existing row with this android_id still gets a new
                                            // createtime; otherwise the new row's time is
                                            // rewritten with a slightly later one.
                                            try {
                                                sql = "UPDATE favorite SET createtime = ? " +
                                                        "WHERE android_id = ?";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf(new java.util.Date().getTime()),
                                                        String.valueOf(member_arr.get(position).getAndroidid())});
                                            } catch (SQLException e) {
                                            }

                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.top_cancel), null);
                            // Shown from the delayed callback while the finger may still be down;
                            // the cancel button simply closes the dialog.
                            builder.show();
                        }
                    };

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The raw action includes pointer index bits, so secondary-finger actions
                        // land in default.
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                longPressFlag = false;
                                view.setBackgroundColor(Color.LTGRAY);
                                // Example: with a press at 0 ms, the dialog comes at 600 ms unless
                                // an up or cancel removes the runnable first; lifting at 300 ms
                                // opens the member page instead.
                                handler.postDelayed(mLongPressed, 600);
                                break;
                            // A lift before the delay cancels the long press and opens the member
                            // page. After it, longPressFlag blocks the page and only the highlight is
                            // reset.
                            case MotionEvent.ACTION_UP:
                                handler.removeCallbacks(mLongPressed);
                                if (!longPressFlag) {
                                    Intent intent = new Intent(mContext, Page_member.class);
                                    // Passes the android_id of the entry at the position captured
                                    // when the listener was attached.
                                    intent.putExtra("android_id", member_arr.get(position).getAndroidid());
                                    mContext.startActivity(intent);
                                }
                                view.setBackgroundColor(Color.WHITE);
                                break;
                            // Only the highlight is reset here; the long press stays pending until
                            // an up or cancel event removes it.
                            case MotionEvent.ACTION_MOVE:
                                view.setBackgroundColor(Color.WHITE);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // おそらく ViewGroup (やたぶん ListView) でスクロールをしたかった場合に来る
                                handler.removeCallbacks(mLongPressed);
                                view.setBackgroundColor(Color.WHITE);
                                break;
                            default:
                                break;
                        }
                        // Consuming ACTION_DOWN is what makes the view receive the rest of the
                        // gesture's events, and it keeps the row's own click handling from
                        // running.
                        return true;
                    }
                });
            }else if(holder instanceof ErrorHolder){
                // Every error entry shows the same message regardless of its error code.
                String text = mContext.getString(R.string.top_member_err);
                ErrorHolder errorHolder = (ErrorHolder) holder;
                // The text resource is read as HTML, so any tags in it become formatting.
                errorHolder.text_view.setText(Html.fromHtml(text));
                // Hiding the button on every bind keeps a recycled holder from showing one.
                errorHolder.button.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Includes the ad, divider and error entries, which hold list positions like members.
            return member_arr.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The first matching flag wins, in the order ad, error, divider, so an entry flagged
            // both ad and error is shown as an ad; no flag set means a member row.
            if(member_arr.get(position).getAdFlag()){
                return TYPE_AD;
            }
            if(member_arr.get(position).getErrorFlag()){
                return TYPE_ERR;
            }
            if(member_arr.get(position).getLineFlag()){
                return TYPE_LINE;
            }
            return TYPE_NORMAL;
        }

        class AdHolder extends RecyclerView.ViewHolder {
            AdView adView;
            public AdHolder(View itemView) {
                super(itemView);
                //バナーをxmlから設定
                adView = (AdView) itemView.findViewById(R.id.adView);

            }
        }
    /**
     * Holds the error text and a button that this adapter always hides.
     */
    class ErrorHolder extends RecyclerView.ViewHolder {
        TextView text_view;
        Button button;
        public ErrorHolder(View itemView) {
            super(itemView);
            text_view = (TextView) itemView.findViewById(R.id.text_view);
            button = (Button) itemView.findViewById(R.id.button);
        }
    }
    /**
     * Divider row with nothing to fill in.
     */
    class LineHolder extends RecyclerView.ViewHolder {
        public LineHolder(View itemView) {
            super(itemView);
        }
    }
        /**
         * Holds the member row's thumbnail and the text views for name, the sex and year line,
         * area and message, found once per holder.
         */
        class ListHolder extends RecyclerView.ViewHolder{
            ImageView image;
            TextView name,etc1,etc2,msg;

            public ListHolder(View itemView){
                super(itemView);

                image = (ImageView)itemView.findViewById(R.id.image);
                name = (TextView)itemView.findViewById(R.id.name);
                etc1 = (TextView)itemView.findViewById(R.id.etc1);
                etc2 = (TextView)itemView.findViewById(R.id.etc2);
                msg = (TextView)itemView.findViewById(R.id.msg);
            }

        }
}
