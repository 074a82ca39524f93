/*
 * Shows a paged timeline in a pull-to-refresh list, fetching each page as JSON over HTTP from the
 * URL that Constant.getTimeline builds from the shared data map. The first load, a swipe, the
 * dialog callback and the Application's update flag (checked when the page becomes visible) all
 * reset page to 1 and start a fresh request. Reaching the bottom of the list asks for the next
 * page, at an offset of 15 rows per page. GetData reads the body off the main thread, and its
 * onPostExecute parses it, appends to item_arr, and either installs a new adapter (page 1) or
 * notifies the existing one.
 */
package jp.velnolor.sakurachat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velnolor.sakurachat.adapter.F_Top_Timeline_adapter;
import jp.velnolor.sakurachat.dialog.Dialog_timeline;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_item_timeline;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F_Top_Timeline extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Dialog_timeline.Callback{

    /**
     * Builds the request URLs and supplies the device id that every request sends as "from".
     */
    public Constant constant = new Constant();

    public Context mContext;
    /**
     * The next page to request, counting from 1. It goes up by one after every parsed response, so
     * every reload must set it back to 1 before fetching.
     */
    public Integer page;
    /**
     * The request last started. The scroll loader waits for it to finish, and a reload cancels it.
     */
    public AsyncTask<String, Void, String> mGetData;
    /**
     * Rows for the adapter: after page 1, index 0 is the line-flag header item, followed by posts
     * in response order.
     */
    public List<Class_item_timeline> item_arr;
    public F_Top_Timeline_adapter customAdapter;
    public LinearLayoutManager linearLayoutManager;

    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView recyclerView;
    public ProgressBar mProgressBar;
    /**
     * Query parameters for the next request; it is cleared before each fill so keys from an
     * earlier request never carry into a new one.
     */
    public Map<String, String> data = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_top_xxx, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // フラグメント内の変数を作成、初期化
        mContext = getContext();

        // Set before the first request so its response takes the page-1 branch, which adds the
        // header and creates the adapter.
        page =  1;

        //プログレスバー
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.VISIBLE);

        //引っ張って更新
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);
        //更新アニメーションの色を指定
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
        //更新アニメーション終了時のリスナ
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //リサイクラービュー
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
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

                // This is false whenever the list cannot move further down, so it fires on every
                // scroll event at the bottom, not once per arrival; a running request is waited for.
                if (!recyclerView.canScrollVertically(1) && mGetData.getStatus() == AsyncTask.Status.FINISHED) {
                    //下端に達したら次のページを読み込む

                    mSwipeRefreshLayout.setRefreshing(true);

                    // Page size is fixed at 15: with page 3 the offset is (3 - 1) * 15 = 30, so
                    // rows from 30 onward are asked for.
                    Integer offset = (page - 1) * 15;

                    data.clear();
                    data.put("offset",offset + "");
                    data.put("from",constant.getAndroidID(mContext));
                    // Replacing mGetData makes the FINISHED check above block further page loads
                    // until this response has been handled.
                    mGetData = new GetData().execute(constant.getTimeline(data));
                }

            }

        });

        // Must exist before the first response arrives, since onPostExecute appends to it.
        item_arr = new ArrayList<>();

        data.clear();
        data.put("offset","0");
        data.put("from",constant.getAndroidID(mContext));
        // Offset 0 matches page 1; the progress bar shown above stays visible until onPostExecute
        // hides it.
        mGetData = new GetData().execute(constant.getTimeline(data));

        //FAB
        FloatingActionButton mFab1 = (FloatingActionButton)view.findViewById(R.id.fab1);
        mFab1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //click
                Dialog_timeline oDialog = new Dialog_timeline();
                oDialog.onAttach(mContext);
                oDialog.show(getChildFragmentManager(), "my_dialog");//第2引数はTagです。
            }
        });

        FloatingActionButton mFab2 = (FloatingActionButton)view.findViewById(R.id.fab2);
        // Only the first button is used on this screen; the second is hidden.
        mFab2.hide();
    }

    @Override
    public void onRefresh(){
        // Called by the swipe layout and by setUserVisibleHint; page is reset first so the
        // response is handled as page 1.
        page =  1;
        // A pending page is cancelled, and a new empty list is made so the page-1 response rebuilds
        // it from the header item. The shown adapter keeps the old list until then.
        mGetData.cancel(false);
        item_arr = new ArrayList<>();
        data.clear();
        data.put("offset","0");
        data.put("from",constant.getAndroidID(mContext));
        mGetData = new GetData().execute(constant.getTimeline(data));

    }

    @Override
    public void onResult() {
        // Dialog callback; it repeats onRefresh step for step, so the list reloads from offset 0
        // after the dialog reports a result.
        page =  1;
        mGetData.cancel(false);
        item_arr = new ArrayList<>();
        data.clear();
        data.put("offset","0");
        data.put("from",constant.getAndroidID(mContext));
        mGetData = new GetData().execute(constant.getTimeline(data));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when the page is shown. The flag lives on the Application, so another screen
        // can ask for a reload; F_Top_Update.onResult sets it. Clearing it after onRefresh starts
        // keeps later visits from reloading again.
        if(isVisibleToUser){
            //タイムライン更新フラグが立っていれば再読み込み
            Class_item_app item_app = ((Class_item_app)(getActivity().getApplication()));
            if(item_app.getTimelineUpdate()){
                onRefresh();
                item_app.setTimelineUpdate(false);
            }
        }

    }

    /**
     * Fetches one page: doInBackground returns the raw body, and onPostExecute, on the main
     * thread, parses it and updates the list. A task cancelled through mGetData.cancel gets
     * onCancelled instead of onPostExecute, so a stale page never lands in the new list.
     */
    private class GetData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... params){
            StringBuilder sb= new StringBuilder();
            HttpURLConnection con = null;

            // The only parameter is the full request URL.
            String url = params[0];

            try {
                URL u = new URL(url);
                con = (HttpURLConnection)u.openConnection();
                InputStream in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
                String line;
                // Lines are joined without their line breaks, which does not change the parsed
                // JSON.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result){

            super.onPostExecute(result);
            Log.d("result" , result+"");

            try {

                // The body must be an object with a "datas" array. Anything else throws
                // JSONException, which skips every list change and the page increment but still
                // stops the indicators below.
                JSONObject root = new JSONObject(result);
                JSONArray jsonArray = root.getJSONArray("datas");

                if (page.equals(1)) {
                    //1ページ目は先頭にライン用の項目を追加
                    Class_item_timeline item = new Class_item_timeline();
                    item.setLineFlag(true);
                    item_arr.add(item);
                }

                for(int i=0; i <jsonArray.length(); i++){
                    JSONObject jsonItem = jsonArray.getJSONObject(i);

                    Log.d("json",jsonItem+"");

                    // Each key is required: getString throws if one is missing, which ends the
                    // loop with this page's earlier items already in item_arr.
                    String id      = jsonItem.getString("id");
                    String android_id = jsonItem.getString("android_id");
                    String msg   = jsonItem.getString("msg");
                    String nickname   = jsonItem.getString("nickname");
                    String area   = jsonItem.getString("pref");
                    String sex   = jsonItem.getString("sex");
                    String year   = jsonItem.getString("year");
                    String createtime   = jsonItem.getString("createtime");
                    String member_img   = jsonItem.getString("member_img_path");
                    String img   = jsonItem.getString("path_img");
                    String mp3   = jsonItem.getString("path_mp3");
                    String mp4   = jsonItem.getString("path_mp4");

                    Class_item_timeline item = new Class_item_timeline();
                    // Rows from the server are never ad rows.
                    item.setAdFlag(false);
                    item.setId(id);
                    item.setAndroidid(android_id);
                    item.setMsg(msg);
                    item.setSex(sex);
                    item.setNickname(nickname);
                    item.setPref(area);
                    item.setYear(year);
                    item.setMemberImg(member_img);//パブリックのthumbnail
                    item.setImage(img);//TLに表示する画像
                    item.setMp3(mp3);
                    item.setMp4(mp4);
                    item.setCreatetime(createtime);

                    item_arr.add(item);

                }

                // The first page gets a new adapter over the rebuilt item_arr; later pages only
                // notify the adapter made for page 1.
                if (page.equals(1)) {

                    F_Top_Timeline_adapter.Callback callback = new F_Top_Timeline_adapter.Callback(){
                        @Override
                        public void onResult() {

                        }
                    };

                    customAdapter = new F_Top_Timeline_adapter(mContext, item_arr);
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


            // Runs after both success and a parse failure, so the swipe indicator and the
            // first-load progress bar are always cleared.
            mSwipeRefreshLayout.setRefreshing(false);
            //プログレスバ−消す
            mProgressBar.setVisibility(ProgressBar.GONE);
        }

    }

}
