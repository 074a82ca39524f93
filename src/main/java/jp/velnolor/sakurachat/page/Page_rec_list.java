/*
 * Lists saved recordings from the voice table of the app's SQLite database, newest first, in a
 * RecyclerView with an ad row placed at index 0. The fragment registers itself as the onChangeRec
 * listener of Page_rec_open and Page_rec_video, and both their callback and a swipe-to-refresh
 * rebuild the list from the table. The inner adapter shares that same list object and binds each
 * row. It handles tap (voice plays in Dialog_play, other types open Page_rec_video_player),
 * delete, rename and pick actions, writing changes to both the table and the files.
 * getFileSizeLabel formats each row's byte count.
 */
package jp.velnolor.sakurachat.page;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.dialog.Dialog_play;
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_rec;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.listeners.onChangeRec;

public class Page_rec_list extends Fragment implements SwipeRefreshLayout.OnRefreshListener, onChangeRec {

    public Context mContext;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Opened in onViewCreated and used by the adapter's rename and delete. dbHelper is closed in
     * onDestroyView, so db is usable only while the view exists.
     */
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    public Cursor cursor;
    /**
     * The same list instance is handed to the adapter as memberitems, so a removal through the
     * adapter also changes this list. After each load, index 0 holds the ad placeholder.
     */
    public List<Class_item_rec> item_arr;
    public Page_rec_list_Adapter chatmemberAdapter;

    /**
     * Stored as each item's ad flag and returned as RecyclerView view types; getItemViewType binds
     * any flag other than TYPE_AD as a normal row.
     */
    public static final int TYPE_AD = 1;
    public static final int TYPE_NORMAL = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.page_rec_list, container, false);
        // Registration runs each time the view is created, so a recreated fragment replaces itself
        // as the listener of both recording pages.
        Page_rec_open.setListener(this);
        Page_rec_video.setListener(this);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = this.getContext();

        dbHelper = new DatabaseHelper(mContext);
        // A writable handle is needed because the adapter updates and deletes voice rows through
        // db.
        db = dbHelper.getWritableDatabase();

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The ad placeholder goes in first so it renders above the recordings. It carries no id,
        // type or file, which is why only TYPE_NORMAL rows read those fields.
        item_arr = new ArrayList<>();
        Class_item_rec class_item_rec = new Class_item_rec();
        class_item_rec.setAdFlag(TYPE_AD);
        item_arr.add(class_item_rec);

        // Each row, newest createtime first, becomes a TYPE_NORMAL item carrying id, type, path,
        // size, recording time and creation time. The cursor is closed in finally even if a column
        // read throws.
        Cursor cursor = db.rawQuery("SELECT * FROM voice ORDER BY createtime DESC", null);
        String type = "";
        String path = "";
        Long size = 0L;
        int time = 0;
        Long createtime = 0L;
        int _id = 0;
        try {
            while (cursor.moveToNext()) {
                Class_item_rec recItem = new Class_item_rec();
                _id = cursor.getInt(cursor.getColumnIndex("id"));
                recItem.setId(_id);
                type = cursor.getString(cursor.getColumnIndex("type"));
                recItem.setType(type);
                path = cursor.getString(cursor.getColumnIndex("path"));
                recItem.setFile(path);
                size = cursor.getLong(cursor.getColumnIndex("size"));
                recItem.setSize(size);
                time = cursor.getInt(cursor.getColumnIndex("time"));
                recItem.setRecordingtime(time);
                createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
                recItem.setCreatetime(createtime);
                recItem.setAdFlag(TYPE_NORMAL);
                item_arr.add(recItem);
            }
        } finally {
            cursor.close();
        }

        // The adapter's constructor also writes the context it receives into this fragment's
        // mContext; here that is the same value.
        chatmemberAdapter = new Page_rec_list_Adapter(mContext, item_arr);
        recyclerView.setAdapter(chatmemberAdapter);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the helper also closes the database it opened, so no adapter row operation can
        // run after the view is gone.
        dbHelper.close();
    }

    @Override
    public void onRefresh() {
        // Repeats the load from onViewCreated: the shared list is cleared and refilled in place, a
        // fresh adapter is attached, and the refresh spinner is stopped.
        item_arr.clear();
        Class_item_rec class_item_rec = new Class_item_rec();
        class_item_rec.setAdFlag(TYPE_AD);
        item_arr.add(class_item_rec);

        Cursor cursor = db.rawQuery("SELECT * FROM voice ORDER BY createtime DESC", null);
        String type = "";
        String path = "";
        Long size = 0L;
        int time = 0;
        Long createtime = 0L;
        int _id = 0;
        try {
            while (cursor.moveToNext()) {
                Class_item_rec recItem = new Class_item_rec();
                _id = cursor.getInt(cursor.getColumnIndex("id"));
                recItem.setId(_id);
                type = cursor.getString(cursor.getColumnIndex("type"));
                recItem.setType(type);
                path = cursor.getString(cursor.getColumnIndex("path"));
                recItem.setFile(path);
                size = cursor.getLong(cursor.getColumnIndex("size"));
                recItem.setSize(size);
                time = cursor.getInt(cursor.getColumnIndex("time"));
                recItem.setRecordingtime(time);
                createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
                recItem.setCreatetime(createtime);
                recItem.setAdFlag(TYPE_NORMAL);
                item_arr.add(recItem);
            }
        } finally {
            cursor.close();
        }

        chatmemberAdapter = new Page_rec_list_Adapter(mContext, item_arr);
        recyclerView.setAdapter(chatmemberAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called through onChangeRec when a recording page reports a new recording, so the new row
     * appears without a manual swipe.
     */
    @Override
    public void onChangeRecAdd() {
        onRefresh();
    }

    /**
     * Binds memberitems, which is the fragment's item_arr, to two row kinds: an ad banner and a
     * recording row with play, delete, rename and pick actions. Each action reads the item at the
     * position captured when the row was bound.
     */
    public class Page_rec_list_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<Class_item_rec> memberitems;
        public boolean onlongclick = false;

        public Page_rec_list_Adapter(Context context, List<Class_item_rec> memberitems) {
            Page_rec_list.this.mContext = context;
            this.memberitems = memberitems;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case TYPE_NORMAL:
                    View view = LayoutInflater.from(mContext)
                            .inflate(R.layout.page_rec_list_item, parent, false);
                    return new MyViewHolder(view);
                case TYPE_AD:
                    View adRow = LayoutInflater.from(mContext)
                            .inflate(R.layout.ad_m, parent, false);
                    return new AdHolder(adRow);
                default:
                    // getItemViewType returns only TYPE_AD or TYPE_NORMAL, so this branch is
                    // reached only if another view type is passed in.
                    throw new RuntimeException("there is no type that matches the type "
                            + viewType + " + make sure your using types correctly");
            }
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Each bind of the ad row builds and loads a new ad request.
            if (holder instanceof AdHolder) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ((AdHolder) holder).adView.loadAd(adRequest);
            } else if (holder instanceof MyViewHolder) {
                // Only the exact type string "voice" selects the microphone icon and the playback
                // dialog; every other type gets the video icon and player.
                if (memberitems.get(position).getType().equals("voice")) {
                    ((MyViewHolder) holder).imageview.setImageResource(R.drawable.mic_disp);
                } else {
                    ((MyViewHolder) holder).imageview.setImageResource(R.drawable.video_disp);
                }

                ((MyViewHolder) holder).file.setText((new File(memberitems.get(position).getFile())).getName());
                Class_disptime disptime = new Class_disptime();

                // A recording time of zero or less shows "-". For a 500,000-byte file with time 0,
                // the row reads "- / 488.00 Kb".
                String rec = memberitems.get(position).getRecordingtime() > 0 ? disptime.rectime(memberitems.get(position).getRecordingtime()) : "-";
                String fileLabel = getFileSizeLabel(memberitems.get(position).getSize());
                ((MyViewHolder) holder).rec.setText(rec + " / " + fileLabel);

                String format = disptime.changeUnixtimeToDate(memberitems.get(position).getCreatetime());
                ((MyViewHolder) holder).createtime.setText(format);


                if (memberitems.get(position).getType().equals("voice")) {
                    ((MyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Any failure while showing the playback dialog, including a context
                            // that is not a FragmentActivity, is swallowed, and the tap then does
                            // nothing visible.
                            try {
                                Dialog_play dialog_play = new Dialog_play();
                                dialog_play.newInstance(memberitems.get(position)).show(((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction(), "dialog_playback");
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    ((MyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The video player receives the stored path under the extra key
                            // "file".
                            Bundle extras = new Bundle();
                            extras.putString("file", memberitems.get(position).getFile());

                            Intent intent = new Intent(mContext, Page_rec_video_player.class);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                }
                ((MyViewHolder) holder).iv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the value captured at bind time; deleteFileDialog calls
                        // notifyItemRangeChanged so that later rows are rebound with their new
                        // positions.
                        deleteFileDialog(position);
                    }
                });

                ((MyViewHolder) holder).iv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        renameFileDialog(position);
                    }
                });

                ((MyViewHolder) holder).iv3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picks this recording: the host activity finishes with RESULT_OK and
                        // returns the path under the extra "PATH" to whatever started it.
                        Intent intent = new Intent();
                        intent.putExtra("PATH", memberitems.get(position).getFile());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                });
            }
        }


        public void renameFileDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View dialogView = (LayoutInflater.from(mContext)).inflate(R.layout.dialog_rename_file, null);
            final EditText entry = dialogView.findViewById(R.id.new_name);

            builder.setTitle("ファイル名変更");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The typed name is trimmed and always given ".mp3", and the
                                // target is placed in the app's external Pictures directory
                                // whatever the recording's type or old folder. For example, " talk
                                // " becomes talk.mp3 in that directory.
                                String filename = entry.getText().toString().trim() + ".mp3";
                                String dir = (mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)).toString();
                                File file = new File(dir, filename);
                                // A file that already has the target name blocks the rename with a
                                // toast, so nothing is overwritten.
                                if (file.exists() && !file.isDirectory()) {
                                    // trying to rewrite a file
                                    Class_toast toast = new Class_toast(mContext);
                                    toast.exec("bell", "ファイル名が重複しています");
                                } else {
                                    // After the move, the database row and the in-memory item both
                                    // take the new absolute path, so the list and the table stay
                                    // in step; a move that fails changes neither.
                                    File old = new File(memberitems.get(position).getFile());
                                    if (old.renameTo(file)) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("path", file.getAbsolutePath());
                                        String rowId = memberitems.get(position).getId().toString();
                                        // The id is joined straight into the where clause; it is
                                        // the row's integer id, so it matches exactly one row.
                                        db.update("voice", cv, "id = " + rowId, null);
                                        memberitems.get(position).setFile(file.getAbsolutePath());
                                        notifyItemChanged(position);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // Any exception above is swallowed and the dialog is closed either
                            // way, so a failed rename shows no message.
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setView(dialogView);
            AlertDialog alert = builder.create();
            alert.show();
        }

        public void deleteFileDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("削除");
            builder.setMessage("削除しますか？");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                //delete db
                                String rowId = memberitems.get(position).getId().toString();
                                db.delete("voice", "id=?", new String[]{rowId});

                                //delete file
                                File fdelete = new File(memberitems.get(position).getFile());
                                fdelete.delete();

                                // Removing from memberitems also removes the item from the
                                // fragment's item_arr. Without the range change, rows after this
                                // one would keep stale captured positions: after deleting index 2,
                                // the row now at 2 would still act on index 3.
                                memberitems.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, memberitems.size());

                                Class_toast toast = new Class_toast(mContext);
                                toast.exec("bell", "削除しました");
                            } catch (Exception e) {
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public int getItemCount() {
            return memberitems.size();
        }

        @Override
        public int getItemViewType(int position) {

            // The flag is compared with equals against the boxed TYPE_AD value, so only a flag of
            // 1 yields an ad row.
            if (memberitems.get(position).getAdFlag().equals(TYPE_AD)) {
                return TYPE_AD;

            } else {
                return TYPE_NORMAL;
            }
        }

        /**
         * Holds the banner view from the ad_m layout; onBindViewHolder loads a request into it on
         * every bind.
         */
        class AdHolder extends RecyclerView.ViewHolder {
            AdView adView;

            public AdHolder(View itemView) {
                super(itemView);
                adView = itemView.findViewById(R.id.adView);
            }
        }

        /**
         * Caches the row's icon, name, time/size and date texts, and the three action buttons: iv1
         * delete, iv2 rename, iv3 pick.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imageview;
            TextView file;
            TextView rec;
            TextView createtime;
            ImageView iv1, iv2, iv3;


            public MyViewHolder(View itemView) {
                super(itemView);
                imageview = itemView.findViewById(R.id.imageView);
                file = itemView.findViewById(R.id.file);
                rec = itemView.findViewById(R.id.rec);
                createtime = itemView.findViewById(R.id.createtime);
                iv1 = itemView.findViewById(R.id.iv1);
                iv2 = itemView.findViewById(R.id.iv2);
                iv3 = itemView.findViewById(R.id.iv3);
            }
        }
    }


    /**
     * Integer division first turns bytes into whole kilobytes, and megabytes are then computed
     * from that truncated figure. For example, 3,500,000 bytes gives 3417 KB, which is at least
     * 1024, so 3417/1024 shows "3.34 Mb"; 500,000 bytes gives "488.00 Kb"; under 1024 bytes gives
     * "0.00 Kb". A null value throws on unboxing, and String.format uses the default locale's
     * decimal separator.
     */
    public static String getFileSizeLabel(Long value) {
        value = value / 1024;
        String size = "";
        if (value >= 1024) {
            double filesize = value.doubleValue() / 1024;
            size = (String.format("%.2f", filesize)) + " Mb";
        } else {
            size = (String.format("%.2f", value.doubleValue())) + " Kb";
        }
        return size;
    }

}
