/*
 * Binds a list of member entries into a RecyclerView that mixes banner ads, separator lines, an
 * error row and member rows, picked per item by getItemViewType from the item's flags. Member rows
 * show nickname, sex / year, area, the add-message joined directly to the message, and an icon
 * whose URL Constant.getImageMember builds from the member's android id. Tapping a member row
 * opens that member's page. Holding it for 600 ms offers to save the member in the local SQLite
 * favorite table through the writable database opened in the constructor. The error row shows an
 * HTML string resource with its button hidden.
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

public class F_Top_Update_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    public String sql;
    public Cursor cursor;
    public View mAdView;
    public Context mContext;
    public static final int TYPE_AD = 1;
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_LINE = 3;
    /**
     * Error view type, produced only when an item's error flag is set and its ad flag is not.
     */
    public static final int TYPE_ERR = 4;
    /**
     * Shared by every row's touch listener; cleared on each ACTION_DOWN, set when the long press
     * fires, and read on ACTION_UP.
     */
    public boolean longPressFlag = false;

    public List<Class_item_member> member_arr;

    /**
     * Keeps the caller's list by reference and opens the database once, for the favorite writes
     * made from the long-press dialog.
     */
    public F_Top_Update_Adapter(Context context, List<Class_item_member> values) {
        member_arr = values;
        mContext = context;
        dbHelper = new DatabaseHelper(mContext);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Caches the member row's views from f_member_layout so each bind reuses them.
     */
    class ListHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView etc1;
        TextView etc2;
        TextView msg;

        public ListHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
            this.etc1 = itemView.findViewById(R.id.etc1);
            this.etc2 = itemView.findViewById(R.id.etc2);
            this.msg = itemView.findViewById(R.id.msg);
        }
    }

    /**
     * Holds the AdView from ad_m; a fresh ad request is loaded into it on every bind.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public AdHolder(View itemView) {
            super(itemView);
            this.adView = itemView.findViewById(R.id.adView);
        }
    }

    class LineHolder extends RecyclerView.ViewHolder {
        public LineHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the error layout's text and button; the button is hidden on every bind.
     */
    class ErrorHolder extends RecyclerView.ViewHolder {
        TextView text_view;
        Button button;

        public ErrorHolder(View itemView) {
            super(itemView);
            this.text_view = itemView.findViewById(R.id.text_view);
            this.button = itemView.findViewById(R.id.button);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Four view types, each inflated from its own layout with attachToRoot false; unknown
        // codes throw.
        switch (viewType) {
            case TYPE_AD:
                View adItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_m, parent, false);
                return new AdHolder(adItemView);

            case TYPE_LINE:
                View lineItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simpleline, parent, false);
                return new LineHolder(lineItemView);

            case TYPE_NORMAL:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View memberItemView = inflater.inflate(R.layout.f_member_layout, parent, false);
                return new ListHolder(memberItemView);

            case TYPE_ERR:
                View errorItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.error, parent, false);
                return new ErrorHolder(errorItemView);

            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Ad rows request a new banner on every bind; a LineHolder matches none of the branches
        // and is left as inflated.
        if (holder instanceof AdHolder) {
            //バナー広告用のリクエストを作成
            AdRequest adRequest = new AdRequest.Builder().build();

            //リクエストを読み込む
            ((AdHolder) holder).adView.loadAd(adRequest);
        } else if (holder instanceof ListHolder) {
            {
                ((ListHolder) holder).name.setText(member_arr.get(position).getNickname());
                ((ListHolder) holder).etc1.setText(member_arr.get(position).getSex() + " / " + member_arr.get(position).getYear());
                ((ListHolder) holder).etc2.setText(member_arr.get(position).getArea());
                ((ListHolder) holder).msg.setText(member_arr.get(position).getAddMsg() + member_arr.get(position).getMsg());
                Constant c = new Constant();

                // The icon URL comes from Constant.getImageMember with the member's android id and
                // size small; every member row requests it without an empty check, and the image
                // passes through Class_circletransform.
                Map<String, String> imageParams = new HashMap<String, String>();
                imageParams.put("android_id", member_arr.get(position).getAndroidid());
                imageParams.put("size", "small");
                Picasso.get()
                        .load((c.getImageMember(imageParams)))
                        .transform(new Class_circletransform())
                        .into(((ListHolder) holder).image);

                // Viewをタッチしたときの処理
                ((ListHolder) holder).itemView.setOnTouchListener(new View.OnTouchListener() {
                    // Created during bind on the main thread, so the long-press runnable runs
                    // there and can show the dialog.
                    final Handler handler = new Handler();

                    // Runs 600 ms after ACTION_DOWN unless the gesture ends first; setting
                    // longPressFlag keeps the following ACTION_UP from opening the member page.
                    Runnable mLongPressed = new Runnable() {
                        @Override
                        public void run() {
                            longPressFlag = true;
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.top_favorite1))
                                    .setMessage(mContext.getString(R.string.top_favorite2))
                                    .setPositiveButton(mContext.getString(R.string.top_signup), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The favorite row takes this member's area value and
                                            // message as last_msg, with the current time in
                                            // milliseconds as createtime; an SQLException from the
                                            // insert is swallowed so the update still runs.
                                            try {
                                                new Class_item_chat();
                                                sql = "INSERT INTO favorite (android_id,nickname,year,area,sex,last_msg,createtime) VALUES (?,?,?,?,?,?,?)";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf(member_arr.get(position).getAndroidid()),
                                                        String.valueOf(member_arr.get(position).getNickname()),
                                                        String.valueOf(member_arr.get(position).getYear()),
                                                        String.valueOf(member_arr.get(position).getArea()),
                                                        String.valueOf(member_arr.get(position).getSex()),
                                                        String.valueOf(member_arr.get(position).getMsg()),
                                                        String.valueOf((new Date()).getTime())});
                                            } catch (SQLException e) {
                                            }

                                            try {
                                                // Always follows the insert and refreshes createtime
                                                // for every favorite row with this android_id,
                                                // including one that existed before.
                                                sql = "UPDATE favorite SET createtime = ? WHERE android_id = ?";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf((new Date()).getTime()),
                                                        String.valueOf(member_arr.get(position).getAndroidid())});
                                            } catch (SQLException e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.top_cancel), null)
                                    .show();
                        }
                    };

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Start of a gesture, which counts as a tap until the long press
                                // fires.
                                longPressFlag = false;
                                v.setBackgroundColor(Color.LTGRAY);
                                handler.postDelayed(mLongPressed, 600);
                                break;
                            // Movement only resets the background; the pending long press is not
                            // removed.
                            case MotionEvent.ACTION_MOVE:
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            // Removes the pending long press; if it had not fired, the release
                            // opens the member page for this row's android id.
                            case MotionEvent.ACTION_UP:
                                handler.removeCallbacks(mLongPressed);
                                if (longPressFlag == false) {
                                    // 会員
                                    Intent intent = new Intent(mContext, Page_member.class);
                                    intent.putExtra("android_id", member_arr.get(position).getAndroidid());
                                    mContext.startActivity(intent);
                                }
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            // A cancelled gesture drops the pending long press and never
                            // navigates.
                            case MotionEvent.ACTION_CANCEL:
                                handler.removeCallbacks(mLongPressed);
                                v.setBackgroundColor(Color.WHITE);
                        }
                        // Returning true for all actions keeps the view receiving the gesture
                        // after ACTION_DOWN.
                        return true;
                    }
                });
            }
        } else if (holder instanceof ErrorHolder) {
            // The resource text is parsed as HTML so its markup shows as styling; with the button
            // hidden, the row offers no action.
            String rawString = mContext.getString(R.string.top_member_err);
            ((ErrorHolder) holder).text_view.setText(Html.fromHtml(rawString));
            ((ErrorHolder) holder).button.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every item, including ad, error and line entries.
        return member_arr.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Flags are checked in the order ad, error, line; for example, an item with both the error
        // and line flags renders as the error row.
        if (member_arr.get(position).getAdFlag()) {
            return TYPE_AD;
        } else if (member_arr.get(position).getErrorFlag()) {
            return TYPE_ERR;
        } else if (member_arr.get(position).getLineFlag()) {
            return TYPE_LINE;
        }
        return TYPE_NORMAL;
    }
}
