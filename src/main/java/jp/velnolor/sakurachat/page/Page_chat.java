/*
 * Shows a one-to-one chat with the member whose id arrives in the "android_id" intent extra,
 * backed by a Firebase Realtime Database node named by class_chatroom.getRoom(). onCreate loads
 * the partner's avatar and profile from the member-details server, then attaches a
 * ChildEventListener whose onChildAdded hands each message snapshot to display. display inflates a
 * right-hand row with a delete button for this device's own messages, or a left-hand row for
 * others, and puts it at the top of the list. Swipe-to-refresh, the reload menu item and child
 * removals all clear the rows and re-attach the same listener, so the whole room is replayed. The
 * overflow menu writes the partner into the local SQLite "block" or "favorite" table, using the
 * profile fields the server callback stored.
 */
package jp.velnolor.sakurachat.page;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.dialog.Dialog_chat;
import jp.velnolor.sakurachat.func.Class_chatroom;
import jp.velnolor.sakurachat.func.Class_circletransform;
import jp.velnolor.sakurachat.func.Class_disptime;
import jp.velnolor.sakurachat.func.Class_item_app;
import jp.velnolor.sakurachat.func.Class_item_chat;
import jp.velnolor.sakurachat.func.Class_saveserver2;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page_chat extends AppCompatActivity {

    /**
     * Holds the message decoded by the latest display call and is overwritten on every call, so
     * click handlers built there use captured locals or the id maps instead of this field.
     */
    public Class_item_chat chatMessage;
    public Class_item_chat chat;
    public Query query;
    public ChildEventListener childEventListener;
    public LinearLayout linearlayout;
    public DatabaseReference mDatabase;
    public  Context mContext;
    public Context mcontext;
    public String to_android_id;
    public String android_id;
    public String to_name;
    public String firebasekey;
    public  TextView logo_text;
    public  String pref;
    public  String sex;
    public  String year;
    public  String from_name;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase db;
    public NestedScrollView nestedscrollview;
    public ImageView disp_attachments;
    public ImageView mp3;
    public ImageView logo;
    public String msg;
    public TextView attension;
    public FloatingActionButton fab;
    public Constant constant;
    public Class_item_app class_item_app = new Class_item_app();
    /**
     * Counter raised once per displayed message; its value becomes the attachment and voice views'
     * id and the key into map_image and map_voice, so a click handler finds its file through
     * v.getId(). It is never reset, so rows shown after a reload get new, higher ids while the old
     * map entries stay.
     */
    public Integer i = 0;
    /**
     * Maps a row's counter id to that message's attachment filename; map_voice does the same for
     * the voice file.
     */
    public Map<Integer,String> map_image = new HashMap<Integer,String>();
    public Map<Integer,String> map_voice = new HashMap<Integer,String>();
    public Class_sqlite class_sqlite;
    public Class_chatroom class_chatroom = new Class_chatroom();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

                // Clearing the rows first matters: adding a listener again makes Firebase deliver
                // onChildAdded for every existing child, so without removeAllViews each message
                // would appear twice.
                linearlayout.removeAllViews();
                query.removeEventListener(childEventListener);
                query.addChildEventListener(childEventListener);

            // The spinner stops at once, while the replayed messages arrive afterwards through the
            // listener.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);
        setContentView(R.layout.page_chat);
        dbHelper = new DatabaseHelper(mContext);
        // Writable handle kept for the page's lifetime; block and favorite write through it.
        db = dbHelper.getWritableDatabase();

        // SwipeRefreshLayoutの取得・設定
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 3点ボタンの colortint を white に変更する
        Drawable d = toolbar.getOverflowIcon();
        if (d != null) {
            // Wrapping and mutating gives this toolbar its own copy of the icon, so the tint does
            // not leak into other users of the same drawable.
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d.mutate(), getResources().getColor(R.color.white));
            toolbar.setOverflowIcon(d);
        }

        nestedscrollview = (NestedScrollView) findViewById(R.id.nestedscrollview);

        linearlayout = (LinearLayout) findViewById(R.id.linerlayout);
        logo = (ImageView)findViewById(R.id.logo);
        logo_text = (TextView)findViewById(R.id.logo_text);
        attension = (TextView)findViewById(R.id.attension);
        Intent intent = getIntent();
        // Id of the chat partner; it feeds the avatar, the profile request, the dialog arguments
        // and the block and favorite rows.
        to_android_id = intent.getStringExtra("android_id");

        Constant constant = new Constant();
        Map<String,String> conditions = new HashMap<String,String>();
        conditions.put("size", "small");
        conditions.put("android_id", to_android_id);

        // The avatar URL is built from the small size and the partner id, and
        // Class_circletransform crops the image into a circle.
        Picasso.get().load(constant.getImageMember(conditions)).transform(new Class_circletransform()).into(logo);

        chat = new Class_item_chat();
        chat.setAndroidid(constant.getAndroidID(this));
        chat.setName(class_sqlite.getSqlString("nickname"));
        from_name = class_sqlite.getSqlString("nickname");

        // The map is reused, so it is cleared first to keep "size" out of the member-details
        // request.
        conditions.clear();
        conditions.put("android_id", to_android_id);

        Class_saveserver2 class_saveserver = new Class_saveserver2(mContext, new Class_saveserver2.Callback() {

            @Override
            public void onResult(String response) {

                // Expects {"datas":[...]}; each element overwrites to_name, msg, pref, sex, year
                // and the title, so with several entries the last one wins. Malformed JSON is only
                // logged and those fields stay null, and favorite then stores the nulls.
                try {
                    String ignored;
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("datas");
                    for (int i=0 ; i < jsonArray.length() ; i++){
                        JSONObject memberJson = jsonArray.getJSONObject(i);
                        ignored = memberJson.getString("android_id");
                        ignored = memberJson.getString("fcm_id");
                        ignored = memberJson.getString("ip");
                        to_name = memberJson.getString("nickname");
                        msg = memberJson.getString("msg");
                        pref = memberJson.getString("pref");
                        sex = memberJson.getString("sex");
                        year = memberJson.getString("year");
                        ignored = memberJson.getString("length");
                        ignored = memberJson.getString("bloodtype");
                        ignored = memberJson.getString("income");
                        ignored = memberJson.getString("sake");
                        ignored = memberJson.getString("tabako");
                        ignored = memberJson.getString("taike");
                        ignored = memberJson.getString("holiday");
                        ignored = memberJson.getString("updatetime");
                        ignored = memberJson.getString("createtime");

                        // The title set here is also what the fab sends to the dialog as to_name.
                        logo_text.setText(to_name.trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        class_saveserver.setUrl(constant.getMemberDetailsUrl(conditions));
        class_saveserver.execute();


        class_chatroom.setAndroidid(to_android_id);
        class_chatroom.setAndroidid(constant.getAndroidID(this));
        Log.d( "" , "" + class_chatroom.getRoom() );


        // This local shadows the field msg, which keeps the partner's status text from the server
        // for favorite.
        String msg = getString(R.string.chat_message);
        // Renders the markup in the string resource; it is cleared as soon as the first message
        // arrives, so it only stays visible while the room is empty.
        attension.setText(Html.fromHtml(msg));

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Every message is a direct child of this room node.
        query = mDatabase.child(class_chatroom.getRoom());

        // The same instance is removed and re-added by every reload path, because
        // removeEventListener only detaches the listener object it is given.
        childEventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {


                display(dataSnapshot);
                attension.setText("");
                                Log.d("onChildAdded:", dataSnapshot.toString());
            }



            // Edits to an existing message are ignored, so a changed message shows its old text
            // until the next reload.
            public void onChildChanged(DataSnapshot dataSnapshot,String previousChildName){

            }
            // Rows are not keyed by Firebase key, so a single removed message cannot be dropped on
            // its own and the whole list is rebuilt instead.
            public void onChildRemoved(DataSnapshot dataSnapshot){
                // 子要素が削除されたときに呼び出されます。
                Log.d("onChildRemoved:", dataSnapshot.toString());

                // Reset event listener
                linearlayout.removeAllViews();
                query.removeEventListener(childEventListener);
                query.addChildEventListener(childEventListener);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // 注: このメソッドは、ユーザーに読み取りアクセス許可がない場合に呼び出されます。
                // 詳細については、Firebase Database のセキュリティ ルールをご確認ください。

            }
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName){

                // 子要素が移動したときに呼び出されます。これはソートされたデータでのみ発生します。
            }
        };

        query.addChildEventListener(childEventListener);
        nestedscrollview.fullScroll(View.FOCUS_DOWN);

        // The button opens Dialog_chat with the partner's name and id as its arguments.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog_chat dialog_chat = new Dialog_chat();
                dialog_chat.onAttach(mContext);
                Bundle bundle = new Bundle();
                // Reads the title at click time, so the name is whatever the title shows then; the
                // server callback sets it once the profile loads.
                bundle.putString("to_name", logo_text.getText().toString());
                bundle.putString("to_android_id", to_android_id);
                dialog_chat.setArguments(bundle);
                dialog_chat.show(getSupportFragmentManager(), "pop");
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The room listener holds this page; a closed or rotated page stops listening.
        query.removeEventListener(childEventListener);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to each attached fragment, so a fragment shown here that asked for
        // a permission gets the outcome.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Same reset as swipe-to-refresh, triggered from the overflow menu.
     */
    public void reload(){
        // Reset event listener
        linearlayout.removeAllViews();
        query.removeEventListener(childEventListener);
        query.addChildEventListener(childEventListener);

    }
    //トークデータを表示
    public void display(final DataSnapshot snapshot){

        // getValue maps the snapshot's fields onto Class_item_chat by name; the key is captured so
        // the delete button targets this exact node.
        chatMessage = snapshot.getValue(Class_item_chat.class);
        String _firebasekey = snapshot.getKey();

        View view;
        LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        Constant constant = new Constant();

        // The side is chosen by sender: the device's own id equal to the message's android id
        // gives the right layout with a trash icon; any other id, including a missing one, gives
        // the left layout.
        if(constant.getAndroidID(mContext).equals(chatMessage.getAndroidid())){
            view = layoutInflater.inflate(R.layout.page_chat_right, null);
            // ゴミ箱
            ImageView gomibako = (ImageView)view.findViewById(R.id.gomibako);
            gomibako.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // アラートダイアログ
                    new AlertDialog.Builder(mContext)
                    .setTitle("削除")
                    .setMessage("本当に削除しますか？")
                    .setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the node triggers onChildRemoved, which rebuilds the list
                        // without this message.
                        mDatabase.child(class_chatroom.getRoom()).child(_firebasekey).removeValue();
                        Log.d("_firebasekey", _firebasekey);
                    }
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
                }
            });

        }else{
            view = layoutInflater.inflate(R.layout.page_chat_left, null);

        }

        ImageView chat_img = (ImageView)view.findViewById(R.id.chat_img);
        TextView msg = (TextView)view.findViewById(R.id.msg);
        disp_attachments = (ImageView)view.findViewById(R.id.attachments);
        mp3 = (ImageView)view.findViewById(R.id.mp3);

        TextView nickname = (TextView)view.findViewById(R.id.nickname);
        // Incremented before use, so the first message gets id 1 and map keys start at 1.
        ++i;

        map_image.put(i,chatMessage.getFilename());
        map_voice.put(i,chatMessage.getVoice());

        Map<String,String> conditions = new HashMap<String,String>();
        conditions.put("android_id", chatMessage.getAndroidid() );
        conditions.put("size", "small" );
        Picasso.get().load(constant.getImageMember(conditions)).transform(new Class_circletransform()).into(chat_img);
        msg.setText(chatMessage.getMsg());

        // TextUtils.equals(x, null) is true only when x is null, so the attachment shows only for
        // a non-null, non-empty filename.
        if(!TextUtils.equals(chatMessage.getFilename(),null) && !TextUtils.equals(chatMessage.getFilename(),"")){
            disp_attachments.setVisibility(View.VISIBLE);
            // Replaces the layout id with the counter, which the click handler reads back as
            // v.getId().
            disp_attachments.setId(i);
            disp_attachments.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {

                    try{
                    // The URL is the chat-data base path plus the stored filename, e.g. "a.jpg"
                    // becomes that path followed by "a.jpg". Any exception, such as no app able to
                    // open it, is swallowed silently.
                    String url = class_item_app.get_path_ChatData() + map_image.get(v.getId());
                    Intent intent = new Intent(Intent.ACTION_VIEW );
                    intent.setData( Uri.parse( url ) );
                    startActivity(intent);
                    }catch(Exception e){}
                }
            });
            // The inline preview is loaded from the same URL the click opens.
            Glide.with(this).load(class_item_app.get_path_ChatData() + chatMessage.getFilename()).into(disp_attachments);
            Log.d("picasso image", class_item_app.get_path_ChatData() + chatMessage.getFilename());

        }else{
            disp_attachments.setVisibility(View.GONE);
        }
        if(!TextUtils.equals(chatMessage.getVoice(),null) && !TextUtils.equals(chatMessage.getVoice(),"")){
            mp3.setVisibility(View.VISIBLE);
            mp3.setId(i);
            mp3.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    try{
                        // Voice files use the same base path and id lookup as attachments.
                        String url = class_item_app.get_path_ChatData() + map_voice.get(v.getId());
                        Intent intent = new Intent(Intent.ACTION_VIEW );
                        intent.setData( Uri.parse( url ) );
                        startActivity(intent);
                    }catch(Exception e){}
                }
            });
        }else{
            mp3.setVisibility(View.GONE);
        }

        Long time = chatMessage.getTime();
        Class_disptime class_disptime = new Class_disptime();
        // The header joins the sender name and the formatted time with a full-width space.
        nickname.setText(chatMessage.getName()+"　"+class_disptime.changeFromIntToData(time));

        // onChildAdded delivers children oldest first, so putting each row at index 0 leaves the
        // newest message at the top.
        linearlayout.addView(view,0);
        // FOCUS_UP keeps the top of the list, where the newest row sits, in view.
        nestedscrollview.fullScroll(View.FOCUS_UP);

    }
    //3ドットメニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item returns true to consume the selection; other ids go to the
            // superclass.
            case R.id.chatmenu_10:
                favorite();
                return true;
            case R.id.chatmenu_20:
                block();
                return true;
            case R.id.chatmenu_30:
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //ブロック
    public void block(){


        // アラートダイアログ
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString ( R.string.chat_block1 ))
                .setMessage( mContext.getString ( R.string.chat_block2 ))
                .setPositiveButton( mContext.getString ( R.string.chat_block_y ), new DialogInterface.OnClickListener() {
                    // Adds the partner id to the block table and records a chat entry through
                    // class_sqlite with the block text. SQLiteDatabase.insert reports failure by
                    // returning -1, which is not checked, so the toast appears either way.
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("android_id", to_android_id);
                            db.insert("block", null, cv);

                            class_sqlite.setChat(to_android_id,to_name,mContext.getString ( R.string.do_block ));
                            Class_toast class_toast = new Class_toast(mContext);
                            class_toast.exec("bell", mContext.getString ( R.string.do_block ));
                        } catch (SQLException e) {
                        }

                    }
                })
                .setNegativeButton( mContext.getString ( R.string.chat_block_n ), null)
                .show();
    }
    //お気に入り登録
    public void favorite(){


        // アラートダイアログ
        new AlertDialog.Builder(mContext)
                .setTitle(getString ( R.string.friends_favorite2 ))
                .setMessage( getString ( R.string.friends_dialog1 ))
                .setPositiveButton( getString ( R.string.friends_dialog2 ), new DialogInterface.OnClickListener() {
                    // The favorite row comes from the profile the server callback stored: area is
                    // pref, last_msg is the partner's status text rather than a chat message, and
                    // createtime is in epoch milliseconds.
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("android_id", to_android_id);
                            cv.put("nickname", to_name);
                            cv.put("year", year);
                            cv.put("area", pref);
                            cv.put("sex", sex);
                            cv.put("last_msg", msg);
                            cv.put("createtime", new Date().getTime());
                            Log.d("cv", cv.toString());
                            db.insert("favorite", null, cv);
                            Class_toast class_toast = new Class_toast(mContext);
                            class_toast.exec("bell", mContext.getString ( R.string.chatmenu_10_ ));
                        } catch (SQLException e) {
                        }
                        // Runs after the insert every time and sets createtime on rows matching
                        // the partner id, so if a favorite for this partner already exists its
                        // timestamp is refreshed.
                        try{
                            ContentValues cv = new ContentValues();
                            cv.put("createtime", new Date().getTime());
                            db.update("favorite", cv, "android_id=?", new String[]{String.valueOf(to_android_id)} );

                        }catch(SQLException e){

                        }
                    }
                })
                .setNegativeButton( getString ( R.string.friends_dialog3 ), null)
                .show();
    }
    //ファイル拡張子
    public static String getSuffix(String fileName) {
        // Returns the text after the last dot: "a.b.jpg" gives "jpg", "file." gives "", and
        // "noext" or null gives null.
        String result = null;
        if (fileName == null)
            return null;
        int point =  fileName.lastIndexOf(".");
        if (point != -1) {
            result = fileName.substring( point + 1 );
        }

        return result;
    }
}
