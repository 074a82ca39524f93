/*
 * Binds a list of timeline posts into a RecyclerView that mixes three row kinds: banner ads, plain
 * separator lines and post rows, chosen per item by getItemViewType from the item's flags. Post
 * rows show the author's nickname, sex/year, the getPref value, a formatted time, the message and
 * an icon. When the post has an image, MP3 or MP4 URL, a button opens it in an outside viewer.
 * Tapping a post row opens the author's member page, and holding it for 600 ms offers to save the
 * author in the local SQLite favorite table. On the device's own posts, the trashbox asks for
 * confirmation, sends a delete request and drops the row from member_arr. The adapter keeps the
 * caller's list by reference, so removals here also change the list the caller holds.
 */
package jp.velnolor.sakurachat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_chat;
import jp.velnolor.sakurachat.func.Class_item_timeline;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.func.SaveServer;
import jp.velnolor.sakurachat.page.Page_member;

public class F_Top_Timeline_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Helper and writable database are opened once in the constructor and kept for the adapter's
     * life; only the favorite dialog writes through db.
     */
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    /**
     * Holds the statement text for the favorite dialog; each of its two execSQL steps overwrites
     * it before running.
     */
    public String sql;
    public Cursor cursor;
    public View mAdView;
    public Context mContext;
    public Activity mActivity;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw.
     */
    public static final int TYPE_AD = 1;
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_LINE = 3; //次読み込みのライン
    /**
     * Cleared on each ACTION_DOWN and set when the 600 ms long-press runnable fires; ACTION_UP
     * reads it to choose between a tap and a long press. One field is shared by every row's touch
     * listener.
     */
    public boolean longPressFlag = false;
    /**
     * Backing list for every row; positions are adapter positions, so ad and line items take up
     * index slots too.
     */
    public List<Class_item_timeline> member_arr;

    /**
     * Stores the list and context and opens the database up front, so binding never has to open
     * it; if getWritableDatabase cannot open the database it throws, and construction fails.
     */
    public F_Top_Timeline_adapter(Context context, List<Class_item_timeline> values) {
        member_arr = values;
        mContext = context;
        dbHelper = new DatabaseHelper(mContext);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Caches the post row's views from f_timeline_layout so each bind reuses them instead of
     * looking them up again.
     */
    class ListHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView etc1;
        TextView etc2;
        TextView etc3;
        TextView msg;
        ImageView attachments;
        ImageView mp3;
        ImageView mp4;
        ImageView trashbox;

        public ListHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
            this.etc1 = itemView.findViewById(R.id.etc1);
            this.etc2 = itemView.findViewById(R.id.etc2);
            this.etc3 = itemView.findViewById(R.id.etc3);
            this.msg = itemView.findViewById(R.id.msg);
            this.attachments = itemView.findViewById(R.id.attachments);
            this.mp3 = itemView.findViewById(R.id.mp3);
            this.mp4 = itemView.findViewById(R.id.mp4);
            this.trashbox = itemView.findViewById(R.id.trashbox);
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

    /**
     * Separator row inflated from simpleline; it carries no data, so binding leaves it as
     * inflated.
     */
    class LineHolder extends RecyclerView.ViewHolder {
        public LineHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout with attachToRoot false, since RecyclerView
        // attaches the row view itself.
        switch (viewType) {
            case TYPE_AD:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_m, parent, false);
                return new AdHolder(view);

            case TYPE_LINE:
                View line = LayoutInflater.from(parent.getContext()).inflate(R.layout.simpleline, parent, false);
                return new LineHolder(line);

            case TYPE_NORMAL:
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View postView = inflater.inflate(R.layout.f_timeline_layout, parent, false);
                return new ListHolder(postView);

            default:
                // Reached only if getItemViewType returns a code not handled above; unknown codes
                // fail at once instead of returning no holder.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatch is by holder class, not view type; a LineHolder matches neither branch and is
        // left untouched.
        if (holder instanceof AdHolder) {
            //バナー広告用のリクエストを作成
            AdRequest adRequest = new AdRequest.Builder().build();

            //リクエストを読み込む
            ((AdHolder) holder).adView.loadAd(adRequest);
        } else if (holder instanceof ListHolder) {
            // Example: a sex of "F" and a year of 20 give "F/20"; a null from either getter shows
            // as the text "null" through string concatenation.
            final String etc;    //年齢と性別
            etc = member_arr.get(position).getSex() + "/" + member_arr.get(position).getYear();
            {
                ((ListHolder) holder).name.setText(member_arr.get(position).getNickname());
                ((ListHolder) holder).etc1.setText(etc);
                ((ListHolder) holder).etc2.setText(member_arr.get(position).getPref());

                // 日付整形
                Class_disptime sd = new Class_disptime();
                // The createtime value is turned into a long by changeFromDataToInt, and that long
                // is what display formats for etc3.
                sd.setContext(mContext);
                long date = sd.changeFromDataToInt(member_arr.get(position).getCreatetime());
                ((ListHolder) holder).etc3.setText(sd.display(date));

                ((ListHolder) holder).msg.setText(member_arr.get(position).getMsg());

                // アイコン
                if (!TextUtils.isEmpty(member_arr.get(position).getMemberImg())) {
                    // A non-empty icon URL is loaded by Picasso and passed through
                    // Class_circletransform before it reaches the image view.
                    Picasso.get()
                            .load(member_arr.get(position).getMemberImg())
                            .transform(new Class_circletransform())
                            .into(((ListHolder) holder).image);
                } else {
                    // アイコンなし (再利用した行の前のアイコンを消す)
                    Picasso.get().cancelRequest(((ListHolder) holder).image);
                    ((ListHolder) holder).image.setImageDrawable(null);
                }

                // 画像がある場合、ボタンを表示する
                if (!TextUtils.isEmpty(member_arr.get(position).getImage())) {
                    // Logs the full attachment URL under the tag image on every bind of a row that
                    // has one.
                    Log.d("image", "" + member_arr.get(position).getImage());

                    // The preview loads the URL with ?small appended, while the tap handler below
                    // opens the URL without that suffix.
                    Picasso.get()
                            .load(member_arr.get(position).getImage() + "?small")
                            .into(((ListHolder) holder).attachments);

                    // タップ処理
                    ((ListHolder) holder).attachments.setVisibility(View.VISIBLE);
                    ((ListHolder) holder).attachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ブラウザで開く
                            try {
                                // The URL is read at click time from member_arr using the position
                                // captured at bind, so it reflects whatever item then sits at that
                                // index.
                                String URL = member_arr.get(position).getImage();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(URL));
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // ボタンを表示しない
                    ((ListHolder) holder).attachments.setVisibility(View.GONE);
                }

                // MP3の有無確認
                if (!TextUtils.isEmpty(member_arr.get(position).getMp3())) {
                    // タップ処理
                    ((ListHolder) holder).mp3.setVisibility(View.VISIBLE);
                    ((ListHolder) holder).mp3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ブラウザで開く
                            try {
                                String URL = member_arr.get(position).getMp3();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(URL));
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // ボタンを表示しない
                    ((ListHolder) holder).mp3.setVisibility(View.GONE);
                }

                // MP4の有無確認
                if (!TextUtils.isEmpty(member_arr.get(position).getMp4())) {
                    // タップ処理
                    ((ListHolder) holder).mp4.setVisibility(View.VISIBLE);
                    ((ListHolder) holder).mp4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ブラウザで開く
                            try {
                                // As for the image and mp3, any failure to start the viewer,
                                // such as no app handling the URI, is caught and ignored.
                                String URL = member_arr.get(position).getMp4();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(URL));
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // ボタンを表示しない
                    ((ListHolder) holder).mp4.setVisibility(View.GONE);
                }

                // Viewをタッチしたときの処理
                ((ListHolder) holder).itemView.setOnTouchListener(new View.OnTouchListener() {
                    // Created during bind on the main thread, so the long-press runnable runs on
                    // the main looper, where it can show a dialog.
                    final Handler handler = new Handler();

                    // Fires 600 ms after ACTION_DOWN unless ACTION_UP or ACTION_CANCEL removes it
                    // first; setting longPressFlag here stops the following ACTION_UP from also
                    // opening the member page.
                    Runnable mLongPressed = new Runnable() {
                        @Override
                        public void run() {
                            longPressFlag = true;
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.timeline_favorite1))
                                    .setMessage(mContext.getString(R.string.timeline_favorite2))
                                    .setPositiveButton(mContext.getString(R.string.timeline_signup), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The favorite row stores android_id, nickname, year,
                                            // the getPref value as area, sex, the post message as
                                            // last_msg and the current time in milliseconds as
                                            // createtime, all bound as strings. An SQLException
                                            // from the insert is swallowed, so the update below
                                            // still runs.
                                            try {
                                                new Class_item_chat();
                                                sql = "INSERT INTO favorite (android_id,nickname,year,area,sex,last_msg,createtime) VALUES (?,?,?,?,?,?,?)";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf(member_arr.get(position).getAndroidid()),
                                                        String.valueOf(member_arr.get(position).getNickname()),
                                                        String.valueOf(member_arr.get(position).getYear()),
                                                        String.valueOf(member_arr.get(position).getPref()),
                                                        String.valueOf(member_arr.get(position).getSex()),
                                                        String.valueOf(member_arr.get(position).getMsg()),
                                                        String.valueOf((new Date()).getTime())});
                                            } catch (SQLException e) {
                                            }

                                            try {
                                                // Runs after the insert whether or not it succeeded,
                                                // setting createtime to now for every favorite row
                                                // with this android_id, so a row that existed before
                                                // the insert also gets the fresh timestamp.
                                                sql = "UPDATE favorite SET createtime = ? WHERE android_id = ?";
                                                db.execSQL(sql, new Object[]{
                                                        String.valueOf((new Date()).getTime()),
                                                        String.valueOf(member_arr.get(position).getAndroidid())});
                                            } catch (SQLException e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.timeline_cancel), null)
                                    .show();
                        }
                    };

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Each new gesture starts out as a tap: the flag is cleared, the
                                // row turns grey and the long press is scheduled.
                                longPressFlag = false;
                                v.setBackgroundColor(Color.LTGRAY);
                                handler.postDelayed(mLongPressed, 600);
                                break;
                            // Movement only restores the white background; the scheduled long
                            // press stays pending.
                            case MotionEvent.ACTION_MOVE:
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Cancels the long press if it has not fired yet. After that,
                                // longPressFlag decides whether this release counts as a tap.
                                handler.removeCallbacks(mLongPressed);
                                if (longPressFlag == false) {
                                    // 会員
                                    Intent intent = new Intent(mContext, Page_member.class);
                                    intent.putExtra("android_id", member_arr.get(position).getAndroidid());
                                    mContext.startActivity(intent);
                                }
                                v.setBackgroundColor(Color.WHITE);
                                break;
                            // Cancellation, such as the list taking over the gesture to scroll,
                            // removes the pending long press and never opens the member page.
                            case MotionEvent.ACTION_CANCEL:
                                handler.removeCallbacks(mLongPressed);
                                v.setBackgroundColor(Color.WHITE);
                        }
                        // Returning true for every action, ACTION_DOWN included, is what keeps the
                        // view receiving the rest of the gesture.
                        return true;
                    }
                });

                // ゴミ箱ボタンの処理
                String android_id = new Constant().getAndroidID(mContext);
                // Only rows whose author android id equals this device's id get the trashbox;
                // other rows hide it, which also clears it from a recycled row that showed one.
                if (member_arr.get(position).getAndroidid().equals(android_id)) {
                    // ゴミ箱ボタンを表示
                    ((ListHolder) holder).trashbox.setVisibility(View.VISIBLE);
                    ((ListHolder) holder).trashbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the post's id and the bind-time position to the confirmation
                            // dialog.
                            showdialog1(member_arr.get(position).getId(), position);
                        }
                    });
                } else {
                    ((ListHolder) holder).trashbox.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * First step of deletion is a yes/no confirmation; only yes reaches showdialog2, and no just
     * closes the dialog.
     */
    public void showdialog1(final String id, final int position) {
        AlertDialog.Builder dialog;
        // On API 21 and above the platform Material alert theme is applied; older versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Android5.0以上の場合
            dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            //Android5.0未満の場合
            dialog = new AlertDialog.Builder(mContext);
        }
        dialog.setTitle(mContext.getString(R.string.timeline1_del1))
                .setMessage(mContext.getString(R.string.timeline1_del2))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showdialog2(id, position);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Second step sends the delete request, shows a toast and removes the row locally, all in one
     * go without waiting for the server's reply.
     */
    public void showdialog2(final String id, final int position) {
        Constant c = new Constant();
        Map<String, String> ParamList = new HashMap<String, String>();
        ParamList.put("android_id", c.getAndroidID(mContext));
        ParamList.put("id", id);
        // The delete URL is built by Constant.delTimeline from this device's android id and the
        // post id.
        String deleteUrl = c.delTimeline(ParamList);
        SaveServer si = new SaveServer(mContext);
        si.setUrl(deleteUrl);
        // SaveServer is given the URL and started; its outcome is not read here.
        si.execute();

        // 完了メッセージ
        Class_toast ct = new Class_toast(mContext);
        ct.exec("bell", mContext.getString(R.string.timeline1_del3));

        // 要素を削除
        member_arr.remove(position);
        // The item is dropped from the list before notifying, so the counts match. Example:
        // removing position 2 from 5 items leaves 4; notifyItemRemoved(2) animates the removal,
        // and notifyItemRangeChanged(2, 4) rebinds the rows from 2 onward so their listeners
        // capture their new positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, member_arr.size());
    }

    @Override
    public int getItemCount() {
        // Counts every item, including ads and separator lines.
        return member_arr.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The ad flag is tested first, so an item with both the ad and line flags renders as an
        // ad; an item with neither becomes a post row.
        if (member_arr.get(position).getAdFlag()) {
            return TYPE_AD;
        } else if (member_arr.get(position).getLineFlag()) {
            return TYPE_LINE;
        }
        return TYPE_NORMAL;
    }

    public interface Callback {
        void onResult();
    }
}
