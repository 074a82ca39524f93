/*
 * Shows a list of member entries in a RecyclerView, where each position becomes a banner ad, a
 * divider, an error message or a member row, chosen from flags on the entry. getItemViewType picks
 * the type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills
 * it from member_arr at the same position. A member row loads a thumbnail and opens Page_member on
 * a short tap. A press held 600 ms instead asks to save the member into the local favorite table,
 * through the writable database opened in the constructor. Error entries with error code 2 get a
 * button to Page_step99; other errors show a fixed message only.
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
import jp.velnolor.sakurachat.page.Page_step99;

public class F_Top_Location_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public Cursor cursor;
        /**
         * This is the caller's list itself, not a copy, and every callback reads it by adapter
         * position, so changes to it need the usual RecyclerView notify calls before rows match
         * again.
         */
        public List<Class_item_member> member_arr;

        public Context mContext;
        public DatabaseHelper dbHelper;
        /**
         * db stays open for the adapter's whole life and is written only from the favorite dialog;
         * sql is reused to hold whichever statement is about to run.
         */
        public SQLiteDatabase db; public String sql;
        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they
         * only need to differ from each other.
         */
        public static final int TYPE_AD = 1;
        public static final int TYPE_NORMAL = 2;
        public static final int TYPE_LINE = 3;
        public static final int TYPE_ERR = 4;
        public View mAdView;
        /**
         * One flag for the whole adapter, shared by every row's touch listener: the long-press
         * runnable sets it and each ACTION_DOWN clears it, and ACTION_UP reads it to tell whether
         * the press already became a long press.
         */
        public boolean longPressFlag=false;

        public F_Top_Location_Adapter(Context context,List<Class_item_member> item_member){
            this.member_arr =item_member;
            this.mContext=context;
            // The helper and writable database are created once, so the Context passed in must be
            // able to open the app database before any row is bound.
            dbHelper = new DatabaseHelper(mContext);
            db = dbHelper.getWritableDatabase();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype){
            // Each type gets its own layout and holder class; onBindViewHolder later tells the
            // rows apart by holder class, not by this code.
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
            // Every code getItemViewType returns has a branch above, so this is reached only if a
            // new code is returned without adding a branch for it.
            throw new RuntimeException(
                    "there is no type that matches the type " + viewtype
                            + " + make sure your using types correctly");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
            // Holders are recycled per view type, so each branch must set every view it touches;
            // LineHolder has no branch because the divider has nothing to bind.
            if (holder instanceof AdHolder) {
                //ads
                AdRequest adRequest = new AdRequest.Builder().build();
                AdHolder adHolder = (AdHolder) holder;
                adHolder.adView.loadAd(adRequest);

            }else if(holder instanceof ListHolder) {
                ListHolder listHolder = (ListHolder) holder;
                listHolder.name.setText(member_arr.get(position).getNickname());
                // Sex and year are joined with a slash, so sex S and year Y show as "S / Y".
                listHolder.etc1.setText(member_arr.get(position).getSex() + " / " + member_arr.get(position).getYear());
                listHolder.etc2.setText(member_arr.get(position).getArea());
                // The extra text is placed directly in front of the message, with no separator.
                listHolder.msg.setText(member_arr.get(position).getAddMsg() + member_arr.get(position).getMsg());
                // The image address comes from Constant.getImageMember with the member's
                // android_id and size small; Picasso fetches it and applies Class_circletransform
                // before putting it in the image view.
                Map<String, String> callpram = new HashMap<>();
                Constant cons = new Constant();
                callpram.put("android_id", member_arr.get(position).getAndroidid());
                callpram.put("size", "small");
                Picasso.get().load(cons.getImageMember(callpram)).transform((new Class_circletransform())).into(listHolder.image);
                // Every bind replaces the row's previous listener, so the position captured here
                // always matches the current binding; each listener has its own handler and
                // runnable.
                listHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    // The handler is tied to the looper of the thread that binds the row, so the
                    // runnable and the dialog it shows run on that thread.
                    final Handler handler = new Handler();
                    Runnable mLongPressed = new Runnable() {
                        public void run() {
                            // Setting the flag first makes the coming ACTION_UP skip opening the
                            // member page.
                            longPressFlag = true;
                            //ロングタッチを入力して確認ダイアログ表示
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.top_favorite1))
                                    .setMessage(mContext.getString(R.string.top_favorite2))

                                    .setPositiveButton(mContext.getString(R.string.top_signup), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Values are bound as parameters, not spliced into the
                                            // SQL; each goes through String.valueOf, so every
                                            // column gets text, and createtime is the current time
                                            // in milliseconds since the epoch.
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
                                                        String.valueOf(new Date().getTime())});
                                            } catch (SQLException e) {
                                            }
                                            // The update runs whether or not the insert threw. If
                                            // the insert failed with an SQLException, which is
                                            // caught here, an existing row with this android_id
                                            // still gets a new createtime; after a successful
                                            // insert it rewrites createtime with a time taken a
                                            // moment later.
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
                            // Shown from the handler callback, so it appears while the finger is
                            // still down; the cancel button only closes the dialog.
                            builder.show();
                        }
                    };

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // getAction is not masked, so pointer actions from a second finger carry
                        // index bits and fall through to default.
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                longPressFlag = false;
                                view.setBackgroundColor(Color.LTGRAY);
                                // Example: a press starts at 0 ms and the runnable fires at 600 ms
                                // unless ACTION_UP or ACTION_CANCEL removes it first, so a lift at
                                // 400 ms opens the member page and a lift at 700 ms does not.
                                handler.postDelayed(mLongPressed, 600);
                                break;
                            // Lifting before 600 ms cancels the pending long press and opens the
                            // member page. After a long press longPressFlag is true, so only the
                            // highlight is cleared.
                            case MotionEvent.ACTION_UP:
                                handler.removeCallbacks(mLongPressed);
                                if (!longPressFlag) {
                                    Intent intent = new Intent(mContext, Page_member.class);
                                    // The member page gets the android_id of the entry at the
                                    // position captured when this listener was set.
                                    intent.putExtra("android_id", member_arr.get(position).getAndroidid());
                                    mContext.startActivity(intent);
                                }
                                view.setBackgroundColor(Color.WHITE);
                                break;
                            // A move only clears the highlight; unless the parent turns the
                            // gesture into ACTION_CANCEL, the long press stays scheduled and still
                            // fires at 600 ms.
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
                        // Returning true consumes ACTION_DOWN, which is what lets the view receive
                        // the rest of the gesture; it also keeps the row's own click handling from
                        // running.
                        return true;
                    }
                });
            }else if(holder instanceof ErrorHolder){
                // Error code 2 gets its own text and a button leading to Page_step99; any other
                // code gets the generic member error.
                if(member_arr.get(position).getErrorCode()==2){
                    String text = mContext.getString(R.string.top_geo1);
                    ErrorHolder errorHolder = (ErrorHolder) holder;
                    // The string resource is parsed as HTML, so any markup in it is rendered as
                    // styled text.
                    errorHolder.text_view.setText(Html.fromHtml(text));
                    errorHolder.button.setText(mContext.getString(R.string.top_geo2));
                    // Made visible explicitly because a recycled holder may arrive with the button
                    // hidden by the other branch.
                    errorHolder.button.setVisibility(View.VISIBLE);
                    errorHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, Page_step99.class);
                            mContext.startActivity(intent);
                        }
                    });
                }else {
                    String text = mContext.getString(R.string.top_member_err);
                    ErrorHolder errorHolder = (ErrorHolder) holder;
                    errorHolder.text_view.setText(Html.fromHtml(text));
                    // GONE takes the button out of the layout and undoes the visible state a
                    // recycled holder may still carry from the code 2 branch.
                    errorHolder.button.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts ad, divider and error entries too, since they take positions in member_arr
            // just as members do.
            return member_arr.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Flags are checked in a fixed order, so an entry with several set gets the first
            // match: ad, then error, then divider; an entry with none is a member row.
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
     * Holds the message text and a button; the text shown and whether the button appears are
     * decided on each bind.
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
     * Divider row with no views to bind.
     */
    class LineHolder extends RecyclerView.ViewHolder {
        public LineHolder(View itemView) {
            super(itemView);
        }
    }
        /**
         * Keeps the member row's image and four text views so each bind can set them without
         * looking them up again.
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
