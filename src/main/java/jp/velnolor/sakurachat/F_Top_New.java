/*
 * Shows members that the server orders with orderby=create, fetched 15 at a time by background
 * HTTP requests whose JSON replies become Class_item_member rows, each with an elapsed-time prefix
 * built from its createtime. onViewCreated fetches page 1, and hitting the bottom of the list
 * fetches the next offset. A swipe cancels any pending task and starts again from page 1. page,
 * item_arr, data and mGetData are shared between the UI callbacks and GetData, which appends rows
 * and then raises page. Page 1 starts with a line-flag row and gets a new adapter, while later
 * pages only notify the existing one.
 */
package jp.velnolor.sakurachat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velnolor.sakurachat.adapter.F_Top_New_Adapter;
import jp.velnolor.sakurachat.dialog.Dialog_timeline;
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//クラス 最新リスト
public class F_Top_New extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, Dialog_timeline.Callback {
    //グローバル_クラス
    public Context mContext;
    /**
     * The 1-based next page. Its offset is (page - 1) * 15, so page 2 requests offset 15. It is
     * reset to 1 on creation and on refresh, and raised by one after each parsed reply.
     */
    public Integer page;
    public Constant constant;
    public Class_sqlite class_sqlite;
    public String android_id;
    public ProgressBar mProgressBar;      // プログレスバー
    public SwipeRefreshLayout mSwipeRefreshLayout;        // スワイプ更新の準備
    public RecyclerView recyclerView;     // リスト
    public LinearLayoutManager linearLayoutManager;    // (リスト表示の際に使用)
    public F_Top_New_Adapter customAdapter;       // (リスト表示の際に使用)
    public List<Class_item_member> item_arr;    // (リスト表示の際に使用)
    /**
     * Cleared and refilled before each request and passed to constant.getMemberUrl, so it holds
     * only the keys of the latest request.
     */
    public Map<String, String> data = new HashMap<>(); // (パラメータの受け渡し)
    public AsyncTask<String, Void, String> mGetData;    // 最後に始めた読み込み (スクロールは終了を待ち、更新は取り消す)

    private ViewPager _viewPager;

    //ビュー生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_top_xxx, container, false);
    }

    //表示完了
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //変数
        page = 1;
        //クラス
        mContext = getContext();
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);

        //プログレスバー
        mProgressBar = view.findViewById(R.id.progressbar);
        // Stays visible until the first reply is handled, because onPostExecute hides it on
        // success and on a caught JSON failure alike.
        mProgressBar.setVisibility(View.VISIBLE);//表示

        //スワイプリスト
        mSwipeRefreshLayout = view.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.red,
                R.color.green,
                R.color.blue,
                R.color.orange
        );
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //リスト
        recyclerView = view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        //List view スクロールの更新処理
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recyclerView.canScrollVertically(-1);
                // The next page is requested whenever a scroll callback finds the list unable to
                // move further down and no request is running.
                if (!recyclerView.canScrollVertically(1) && mGetData.getStatus() == AsyncTask.Status.FINISHED) {//最後に来たとき
                    // Shows the swipe spinner while the next page loads. GetData.onPostExecute
                    // clears it.
                    mSwipeRefreshLayout.setRefreshing(true);
                    //更新
                    Integer int_offset = (page - 1) * 15;
                    // Clearing first drops the previous request's keys. At page 3, the offset sent
                    // here is 30.
                    data.clear();
                    data.put("offset", int_offset + "");
                    data.put("from", constant.getAndroidID(mContext));
                    data.put("orderby", "create");
                    data.put("search_country", class_sqlite.getSqlString("search_country"));
                    data.put("search_sex", class_sqlite.getSqlString("search_sex"));
                    // While this task runs, its status is not FINISHED, so repeated bottom-of-list
                    // scroll callbacks start nothing more.
                    mGetData = new F_Top_New.GetData().execute(constant.getMemberUrl(data));
                }
            }
        });

        //データ取得
        item_arr = new ArrayList<>();
        // GetData appends into whichever list item_arr holds when its reply arrives, so the list
        // must exist before this first request.
        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(mContext));
        data.put("orderby", "create");
        data.put("search_country", class_sqlite.getSqlString("search_country"));
        data.put("search_sex", class_sqlite.getSqlString("search_sex"));
        // The first page at offset 0. Storing the task here gives the scroll listener a status to
        // check.
        mGetData = new F_Top_New.GetData().execute(constant.getMemberUrl(data));

        //検索用ボタン
        FloatingActionButton fab1 = view.findViewById(R.id.fab1);
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through the child fragment manager. This fragment implements
                // Dialog_timeline.Callback, and its onResult is below.
                Dialog_timeline dialog_timeline = new Dialog_timeline();
                dialog_timeline.onAttach(mContext);
                dialog_timeline.show(getChildFragmentManager(), "");
            }
        });
        FloatingActionButton fab2 = view.findViewById(R.id.fab2);
        // This list has no location action, so the second button is hidden.
        fab2.hide();
    }//表示完了

    //スワイプリスト
    @Override
    public void onRefresh() {
        //更新
        page = 1;
        // A pending page is cancelled. item_arr is replaced by a new list, so the current adapter
        // keeps the rows it shows until the first-page result builds a new adapter.
        mGetData.cancel(false);
        item_arr = new ArrayList<>();
        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(mContext));
        data.put("orderby", "create");
        data.put("search_country", class_sqlite.getSqlString("search_country"));
        data.put("search_sex", class_sqlite.getSqlString("search_sex"));
        // The cancelled task's result goes to onCancelled rather than onPostExecute, so only this
        // new task fills the list.
        mGetData = new F_Top_New.GetData().execute(constant.getMemberUrl(data));
    }

    //タイムライン設定結果
    @Override
    public void onResult() {
        // Flags a timeline update on the shared Class_item_app, then moves MainActivity2's
        // ViewPager to index 4. Both casts depend on the host types.
        Class_item_app item_app = ((Class_item_app)getActivity().getApplication());
        item_app.setTimelineUpdate(true);
        ((MainActivity2)getActivity()).getViewPager().setCurrentItem(4);
    }

    //GetData
    private class GetData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread and joins the UTF-8 lines of the body without separators. After
         * an IOException it returns whatever text was read so far, possibly empty, and
         * onPostExecute then fails to parse it.
         */
        @Override
        protected String doInBackground(String... url) {
            //受信データを格納するための変数
            StringBuilder sb = new StringBuilder();
            //接続情報のオブジェクトを作成
            HttpURLConnection con = null;
            //レスポンス（文字列）
            try {
                URL requestUrl = new URL(url[0]);
                con = (HttpURLConnection) requestUrl.openConnection();
                InputStream in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String st = "";
                while ((st = reader.readLine()) != null) {
                    sb.append(st);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //接続を終了させる
                con.disconnect();
            }

            return sb.toString();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A JSONException from an empty or malformed body, or from a missing key, skips the
            // rest. Then page stays the same and the adapter is not set or notified, though rows
            // already appended stay in item_arr.
            try {
                // ルートの階層のデータを取り出す
                JSONObject rootObject = new JSONObject(result);
                // datas部分を取り出す
                JSONArray loadDatas = rootObject.getJSONArray("datas");

                //新リスト追加
                //１ページ目の場合項目追加
                if (page.equals(1)) {
                    Class_item_member item = new Class_item_member();
                    // The row has only the line flag set and goes first, so on page 1 the members
                    // begin at index 1.
                    item.setLineFlag(true);
                    item_arr.add(item);
                }

                // リストに格納していく
                for (int i = 0; i < loadDatas.length(); i++) {
                    JSONObject object = loadDatas.getJSONObject(i);

                    // それぞれのデータを取り出す
                    String android_id = object.getString("android_id");
                    String picture_url = object.getString("picture_url");
                    String nickname = object.getString("nickname");
                    String msg = object.getString("msg");
                    String country = object.getString("country");
                    String pref = object.getString("pref");
                    String sex = object.getString("sex");
                    String year = object.getString("year");
                    String createtime = object.getString("createtime");
                    String error_flag = object.getString("error_flag");
                    Integer error_code = object.getInt("error_code");

                    //ミリ時間→表示変換
                    String pass_msg = "";
                    // Parses in the device's default time zone. Text that does not start with the
                    // yyyy-MM-dd HH:mm pattern throws ParseException, which leaves pass_msg empty,
                    // so that row simply gets no prefix.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        Date date = sdf.parse(createtime);
                        // The epoch milliseconds are passed to Class_disptime, and its text is
                        // wrapped as "[ text ] " to make the prefix that setAddMsg stores.
                        Long milli = date.getTime();
                        //時間間隔表示処理
                        Class_disptime class_disptime = new Class_disptime();
                        class_disptime.setContext(mContext);
                        pass_msg = "[ " + class_disptime.display(milli) + " ] ";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //情報設定
                    Class_item_member item = new Class_item_member();
                    item.setAndroidid(android_id);
                    item.setThumbnail(picture_url);
                    item.setNickname(nickname);
                    item.setMsg(msg);
                    item.setAddMsg(pass_msg);
                    item.setAdFlag(false);
                    item.setSex(sex);
                    item.setYear(year);
                    item.setArea(pref);
                    // Only the exact string "1" sets the error flag. Any other value clears it.
                    if (TextUtils.equals(error_flag, "1")) {
                        item.setErrorFlag(true);
                    } else {
                        item.setErrorFlag(false);
                    }
                    item.setErrorCode(error_code);
                    //リスト用配列に代入
                    item_arr.add(item);
                }

                if (page.equals(1)) {
                    // Wraps the fresh item_arr left by onRefresh or onViewCreated, so page 1
                    // always replaces the shown list.
                    customAdapter = new F_Top_New_Adapter(mContext, item_arr);
                    recyclerView.setAdapter(customAdapter);
                } else {
                    // Later pages were appended to the list object the adapter already holds, so a
                    // full change notice redraws it.
                    customAdapter.notifyDataSetChanged();
                }

                // page advances only after a parsed response, so the next bottom scroll requests the
                // next offset, or the same one again after a failure.
                page++;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after success and after a caught JSON failure, so both indicators are turned
            // off either way.
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
        }
    }//GetData
}
