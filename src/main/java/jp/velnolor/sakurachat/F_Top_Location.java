/*
 * Shows a list of members that the server orders with orderby=geo, fetched 15 rows at a time by
 * background HTTP requests whose JSON replies become Class_item_member rows with a distance
 * prefix. onViewCreated loads page 1, and reaching the bottom of the list loads the next offset. A
 * swipe reloads from page 1, and so does any Class_location2 callback once the second button has
 * started location updates. The fields page, item_arr, data and mGetData are shared between the UI
 * callbacks and GetData, and GetData raises page after each parsed reply. Page 1 gets a leading
 * line-flag row and a new adapter, while later pages are appended and the existing adapter is
 * notified.
 */
package jp.velnolor.sakurachat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velnolor.sakurachat.adapter.F_Top_Location_Adapter;
import jp.velnolor.sakurachat.dialog.Dialog_timeline;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Class_location2;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//クラス 位置情報
public class F_Top_Location extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, Dialog_timeline.Callback {
    //グローバル_クラス
    public Context mContext;
    /**
     * The 1-based number of the next page to fetch. The request offset is (page - 1) * 15, so page
     * 3 asks for offset 30. It is set to 1 on creation and on refresh, and raised by one in
     * GetData.onPostExecute.
     */
    public Integer page;
    public Constant constant;
    public Class_sqlite class_sqlite;
    public String android_id;
    public ProgressBar mProgressBar;      // プログレスバー
    public SwipeRefreshLayout mSwipeRefreshLayout;        // スワイプ更新の準備
    public RecyclerView recyclerView;     // リスト
    public LinearLayoutManager linearLayoutManager;    // (リスト表示の際に使用)
    public F_Top_Location_Adapter customAdapter;       // (リスト表示の際に使用)
    public List<Class_item_member> item_arr;    // (リスト表示の際に使用)
    /**
     * Cleared and refilled before every request and passed to constant.getMemberUrl, so it holds
     * only the five keys of the latest request.
     */
    public Map<String, String> data = new HashMap<>(); // (パラメータの受け渡し)
    public AsyncTask<String, Void, String> mGetData;    // 最後に始めた読み込み (スクロールは終了を待ち、更新は取り消す)
    public Class_location2 class_location2;
    /**
     * Both callback arguments are ignored, and every call reloads the list from page 1 through
     * onRefresh.
     */
    public Class_location2.Callback mCb;

    //定数
    public final int REQUEST_CODE_PERMISSION = 1000;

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
        mContext = getActivity();
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);

        //プログレスバー
        mProgressBar = view.findViewById(R.id.progressbar);
        // Stays visible until the first GetData reply is handled, because onPostExecute hides it
        // whether or not parsing succeeded.
        mProgressBar.setVisibility(View.VISIBLE);//表示

        //位置情報
        mCb = new Class_location2.Callback(){
            @Override
            public void onCallback(Location location, String message) {
                F_Top_Location.this.onRefresh();
            }
        };
        // Created here but not started. Location updates begin only from the second button, or
        // after the permission is granted.
        class_location2 = new Class_location2(mContext,mCb);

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
                // canScrollVertically(1) is false once the list cannot move further down. This
                // check runs on every scroll callback that lands in that state, and a new page is
                // asked for only when no request is running.
                if (!recyclerView.canScrollVertically(1) && mGetData.getStatus() == AsyncTask.Status.FINISHED) {//最後に来たとき
                    // Shows the swipe spinner while the next page loads. GetData.onPostExecute
                    // turns it off again.
                    mSwipeRefreshLayout.setRefreshing(true);
                    //更新
                    Integer int_offset = (page -1) * 15;
                    // Clearing first drops the keys of the previous request. With page 2, the
                    // offset computed above and sent here is 15.
                    data.clear();
                    data.put("offset", int_offset + "");
                    data.put("from", constant.getAndroidID(mContext));
                    data.put("orderby", "geo");
                    data.put("search_country", class_sqlite.getSqlString("search_country"));
                    data.put("search_sex", class_sqlite.getSqlString("search_sex"));
                    // While this task is stored in mGetData and still running, its status is not
                    // FINISHED, so further bottom-of-list scroll callbacks start nothing.
                    mGetData = new F_Top_Location.GetData().execute(constant.getMemberUrl(data));
                }
            }
        });

        //データ取得
        item_arr = new ArrayList<>();
        // item_arr must exist before the first request, because GetData appends into whatever list
        // the field holds when its reply arrives.
        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(getContext()));
        data.put("orderby", "geo");
        data.put("search_country", class_sqlite.getSqlString("search_country"));
        data.put("search_sex", class_sqlite.getSqlString("search_sex"));
        // Loads the first page at offset 0. The scroll listener reads mGetData's status, so it
        // relies on this assignment having been made.
        mGetData = new GetData().execute(constant.getMemberUrl(data));

        //検索用ボタン
        FloatingActionButton fab1 = view.findViewById(R.id.fab1);
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Dialog_timeline through the child fragment manager. This fragment
                // implements its Callback, whose onResult is below.
                Dialog_timeline dialog_timeline = new Dialog_timeline();
                dialog_timeline.onAttach(mContext);
                dialog_timeline.show(getChildFragmentManager(),"");
            }
        });
        FloatingActionButton fab2 = view.findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //位置情報
                if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The request carries REQUEST_CODE_PERMISSION, the code that
                    // onRequestPermissionsResult checks for.
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_PERMISSION);
                } else {
                    // With permission already held, updates start at once, and each location
                    // result reloads the list through mCb.
                    class_location2.locationstart();
                }
            }
        });

    }//表示完了

    //スワイプリスト
    @Override
    public void onRefresh() {
        //更新
        page = 1;
        // A pending page is cancelled. item_arr is replaced by a new list, so the current adapter
        // keeps the list it shows; the first-page result then builds a new adapter around the new one.
        mGetData.cancel(false);
        item_arr = new ArrayList<>();
        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(mContext));
        data.put("orderby", "geo");
        data.put("search_country", class_sqlite.getSqlString("search_country"));
        data.put("search_sex", class_sqlite.getSqlString("search_sex"));
        // The new task replaces the cancelled one in mGetData. AsyncTask hands a cancelled task's
        // result to onCancelled instead of onPostExecute, so the old reply does not touch the
        // list.
        mGetData = new F_Top_Location.GetData().execute(constant.getMemberUrl(data));
    }

    //位置情報のリクエスト戻り
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//許可時
                //位置情報の取得_開始
                class_location2.locationstart();
            }else{//拒否時
                // On denial only a toast is shown, and the list keeps what it has already loaded.
                Class_toast class_toast = new Class_toast(mContext);
                class_toast.exec("error",getString(R.string.top_cannot));
            }
        }
    }

    //タイムライン設定結果
    @Override
    public void onResult() {
        // Marks the timeline for update on the shared Application object, then moves the
        // activity's ViewPager to index 4. The casts require the application to be a
        // Class_item_app and the host activity to be a MainActivity2.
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
         * Runs off the UI thread and returns the whole body decoded as UTF-8. Line breaks are
         * dropped, because readLine strips them and the lines are appended directly. On
         * IOException it returns whatever was read so far, possibly an empty string, which
         * onPostExecute then fails to parse.
         */
        @Override
        protected String doInBackground(String... url) {
            //受信データを格納するための変数
            StringBuilder sb = new StringBuilder();
            //接続情報のオブジェクトを作成
            HttpURLConnection con = null;
            //レスポンス（文字列）
            try {
                URL rl = new URL(url[0]);
                con = (HttpURLConnection) rl.openConnection();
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

            // A JSONException from an empty or non-JSON body, or from a missing key, skips the
            // rest of this block. Then page does not advance and no adapter is created or
            // notified, but rows added before the failing entry remain in item_arr.
            try {
                // ルートの階層のデータを取り出す
                JSONObject rootObject = new JSONObject(result);
                // datas部分を取り出す
                JSONArray loadDatas = rootObject.getJSONArray("datas");

                //新リスト追加
                //１ページ目の場合項目追加
                if(page.equals(1)){
                    //位置情報追加
                    Class_item_member item = new Class_item_member();
                    // The line-flag row is added first, so on page 1 the members start at index 1
                    // of item_arr.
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
                    String dist = object.getString("dist");
                    String error_flag = object.getString("error_flag");
                    Integer error_code = object.getInt("error_code");
                    //情報設定
                    Class_item_member item = new Class_item_member();
                    item.setAndroidid(android_id);
                    item.setThumbnail(picture_url);
                    item.setNickname(nickname);
                    // A dist of "2.5" gives "[2.5km] ", which is stored separately from msg
                    // through setAddMsg.
                    String addMsg = "[" + dist + "km] ";
                    item.setMsg(msg);
                    item.setAddMsg(addMsg);
                    item.setAdFlag(false);
                    item.setSex(sex);
                    item.setYear(year);
                    item.setArea(pref);
                    // Only the exact string "1" sets the error flag. "0", an empty string or any
                    // other value clears it.
                    if(TextUtils.equals(error_flag,"1")){
                        item.setErrorFlag(true);
                    }else{
                        item.setErrorFlag(false);
                    }
                    item.setErrorCode(error_code);
                    //リスト用配列に代入
                    item_arr.add(item);
                }

                if(page.equals(1)){
                    // The new adapter wraps the current item_arr, which onRefresh replaced with a
                    // fresh list, so a refresh swaps out the whole list at once.
                    customAdapter = new F_Top_Location_Adapter(mContext, item_arr);
                    recyclerView.setAdapter(customAdapter);
                }else{
                    // Later pages were appended to the same list object the adapter already holds,
                    // so a data-set change notice is enough to redraw it.
                    customAdapter.notifyDataSetChanged();
                }

                // page advances only after a parsed response, so the next scroll asks for the
                // following offset, or the same one again after a failure.
                page++;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after both a successful parse and a caught JSON failure, so the spinner and the
            // progress bar are turned off in either case.
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);
        }
    }//GetData
}
