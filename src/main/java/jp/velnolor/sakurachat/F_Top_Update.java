/*
 * Shows members ordered by most recent update in a pull-to-refresh list, with the country and sex
 * filters read from the local database (Class_sqlite) added to every request. Pages of 15 arrive
 * as JSON from the URL Constant.getMemberUrl builds. GetData reads each page in the background,
 * and onPostExecute turns each entry into a Class_item_member with a formatted update time and an
 * error flag. Page 1 resets the list and creates the adapter, while later pages, loaded when the
 * list hits its bottom, append and notify. The dialog callback here does not reload; it raises the
 * Application's timeline-update flag that F_Top_Timeline checks when it becomes visible.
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

import jp.velnolor.sakurachat.adapter.F_Top_Update_Adapter;
import jp.velnolor.sakurachat.dialog.Dialog_timeline;
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_item_member;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F_Top_Update extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Dialog_timeline.Callback{

    public Context mContext;
    /**
     * The next page to request, counting from 1. It goes up after every parsed response and is reset
     * to 1 on refresh.
     */
    public Integer page;
    /**
     * The request last started. The scroll loader waits for it to finish, and a refresh cancels it.
     */
    public AsyncTask<String, Void, String> mGetData;
    /**
     * Rows for the adapter: after page 1, index 0 is the line-flag header item, followed by
     * members in response order.
     */
    public List<Class_item_member> item_arr;

    public F_Top_Update_Adapter customAdapter;
    public LinearLayoutManager linearLayoutManager;

    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView recyclerView;
    public ProgressBar mProgressBar;

    /**
     * Request parameters, rebuilt from scratch for each request, so the filter values are read
     * again every time.
     */
    public Map<String, String> data = new HashMap<>();
    /**
     * Source of the saved search filters, read through getSqlString for each request.
     */
    public Class_sqlite class_sqlite;
    public Constant constant;
    /**
     * Device id read once in onViewCreated and reused by the scroll loader; the first load and a
     * refresh read it from constant again.
     */
    public String android_id;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_top_xxx, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // フラグメント内の変数を作成、初期化
        page =  1;
        mContext = getContext();
        // Created before any request, since every request reads the filters from it.
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();

        android_id = constant.getAndroidID(mContext);

        //プログレスバー
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.VISIBLE);

        //引っ張って更新
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        //更新アニメーションの色を指定
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
        //更新アニメーション終了時のリスナ
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //リサイクラービュー
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);//リストの並び順（縦並び、横並びなど）
        recyclerView.setHasFixedSize(true);//独自のものを設定


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.canScrollVertically(-1)) {
                    //上
                }

                if (!recyclerView.canScrollVertically(1) && mGetData.getStatus() == AsyncTask.Status.FINISHED) {
                    //下端に達したら次のページを読み込む

                    mSwipeRefreshLayout.setRefreshing(true);

                    // Fixed page size of 15: page 2 gives offset 15, and page 4 gives offset 45.
                    Integer offset = (page - 1) * 15;

                    data.clear();
                    data.put("offset", offset + "");
                    data.put("from", android_id);
                    // Fixed sort key, sent on every request along with the filters.
                    data.put("orderby","update");
                   
                    // The filters are read again here, so a changed setting applies from the next
                    // page on, even though earlier pages were fetched with the old values.
                    data.put("search_country",class_sqlite.getSqlString("search_country"));
                    data.put("search_sex",class_sqlite.getSqlString("search_sex"));
                    
                    // Replacing mGetData makes the FINISHED check above block more page loads
                    // until this one is handled.
                    mGetData = new GetData().execute(constant.getMemberUrl(data));
                }

            }

        });

        // Must exist before the first response, which appends to it.
        item_arr = new ArrayList<>();

        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(mContext));
        data.put("orderby","update");
   
        data.put("search_country",class_sqlite.getSqlString("search_country"));
        data.put("search_sex",class_sqlite.getSqlString("search_sex"));
        
        // First page at offset 0 with the same parameters as a refresh; the progress bar shown
        // above stays until the response is handled.
        mGetData = new GetData().execute(constant.getMemberUrl(data));

        //FAB 1
        FloatingActionButton mFab1 = (FloatingActionButton)view.findViewById(R.id.fab1);
        mFab1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //click
                Dialog_timeline oDialog = new Dialog_timeline();
                oDialog.onAttach(mContext);
                oDialog.show(getChildFragmentManager(), "");
            }
        });

        //FAB 2
        FloatingActionButton mFab2 = (FloatingActionButton)view.findViewById(R.id.fab2);
        // Only the first button is used on this screen.
        mFab2.hide();

    }

    @Override
    public void onRefresh(){
        // Called by the swipe layout; the filters are read again, so a refresh shows the list
        // under the current settings.
        page =  1;
        // A pending page is cancelled, and a new empty list is made so the page-1 response rebuilds
        // it from the header item. The shown adapter keeps the old list until then.
        mGetData.cancel(false);
        item_arr = new ArrayList<>();
        data.clear();
        data.put("offset", "0");
        data.put("from", constant.getAndroidID(mContext));
        data.put("orderby","update");
     
        data.put("search_country",class_sqlite.getSqlString("search_country"));
        data.put("search_sex",class_sqlite.getSqlString("search_sex"));
        
        mGetData = new GetData().execute(constant.getMemberUrl(data));
    }

    @Override
    public void onResult() {
        // The cast needs the host activity to be MainActivity2, which provides getViewPager.
        MainActivity2 activity =  ((MainActivity2)getActivity());

        // Sets the timeline-update flag on the Application, then moves the pager to item 5.
        //タイムライン更新フラグを立てる
        ((Class_item_app)activity.getApplication()).setTimelineUpdate(true);

        activity.getViewPager().setCurrentItem(5);
    }

    /**
     * Loads one page of members. A task cancelled by onRefresh gets onCancelled instead of
     * onPostExecute, so its rows never reach the new list.
     */
    private class GetData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... params){
            StringBuilder sb= new StringBuilder();
            HttpURLConnection con = null;


            try {
                // params[0] is the full URL built by Constant.getMemberUrl.
                URL u = new URL(params[0]);
                con = (HttpURLConnection)u.openConnection();
                InputStream in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
            } catch (IOException e) {
                // On a read failure the partial or empty body is still returned; the JSON parse in
                // onPostExecute then fails and is caught.
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result){

            super.onPostExecute(result);

            try {

                // A body without a "datas" array throws JSONException, which skips every list
                // change and the page increment while the indicators below are still cleared.
                JSONObject root = new JSONObject(result);
                JSONArray jsonArray = root.getJSONArray("datas");

                if (page.equals(1)) {
                    //1ページ目は先頭にライン用の項目を追加
                    Class_item_member item = new Class_item_member();
                    item.setLineFlag(true);
                    item_arr.add(item);
                }

                for(int i=0; i <jsonArray.length(); i++){
                    JSONObject jsonItem = jsonArray.getJSONObject(i);

                    // This local android_id shadows the fragment field and holds the listed
                    // member's id, not this device's.
                    String android_id = jsonItem.getString("android_id");
                    String picture_url   = jsonItem.getString("picture_url");
                    String nickname   = jsonItem.getString("nickname");
                    String msg   = jsonItem.getString("msg");
                    String country   = jsonItem.getString("country");
                    String area   = jsonItem.getString("pref");
                    String sex   = jsonItem.getString("sex");
                    String year   = jsonItem.getString("year");
                    String updatetime   = jsonItem.getString("updatetime");
                    String error_flag   = jsonItem.getString("error_flag");
                    // error_code must be present and numeric; otherwise getInt throws and the loop
                    // stops, keeping this page's earlier rows.
                    Integer error_code   = jsonItem.getInt("error_code");

                    // Stays empty if the time cannot be parsed, so such a row shows no update
                    // time.
                    String disp_updatetime = "";

                    // The pattern reads up to minutes, with no seconds, and the time is read in
                    // the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = null;
                    long timestamp = 0;
                    try {
                        date = simpleDateFormat.parse(updatetime);
                        timestamp = date.getTime();

                        Class_disptime class_disptime = new Class_disptime();
                        class_disptime.setContext(mContext);
                        // The text from Class_disptime is wrapped in brackets with a trailing
                        // space, so a result X becomes "[ X ] ".
                        disp_updatetime = "[ " + class_disptime.display(timestamp) +  " ] ";


                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The row's error flag is true only when error_flag is exactly "1"; "0", an
                    // empty string or any other value gives false.
                    Class_item_member item = new Class_item_member();
                    item.setAndroidid(android_id);
                    item.setThumbnail(picture_url);//ここに画像のパスを挿入
                    item.setNickname(nickname);
                    item.setMsg(msg);
                    item.setAddMsg(disp_updatetime);//その他情報,update日時など
                    item.setAdFlag(false);
                    item.setSex(sex);
                    item.setYear(year);
                    item.setArea(area);

                    //error_flag
                    if (TextUtils.equals(error_flag , "1")){
                        //NG
                       item.setErrorFlag(true);
                    }else{
                        //OK
                       item.setErrorFlag(false);
                    }

                    // The code is stored whatever the flag says, so OK rows carry it too.
                    item.setErrorCode(error_code);

                    item_arr.add(item);

                }

                // Page 1 gets a new adapter over the rebuilt item_arr; later pages only notify the
                // adapter made then.
                if (page.equals(1)) {

                    customAdapter = new F_Top_Update_Adapter(mContext, item_arr);

                    recyclerView.setAdapter(customAdapter);

                }else{
                    //二回目以降はnotifyDataSetChanged
                    customAdapter.notifyDataSetChanged();
                }

                // The page goes up only after a parsed response, so a failed page is asked for again.
                page++;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after both success and a parse failure, so both indicators are always cleared.
            mSwipeRefreshLayout.setRefreshing(false);
            //プログレスバ−消す
            mProgressBar.setVisibility(ProgressBar.GONE);
        }

    }

}
