/*
 * Lets the user write a direct message to one other user, named by the "to_name" and
 * "to_android_id" arguments, with an optional cropped picture and an optional voice recording. The
 * picture and the recording come back through onActivityResult from the camera or gallery, the
 * crop page and the recording page. They are held in bitmap and voicepath until the send button
 * reads them. Sending checks the text, shows a saving spinner, uploads the text and any
 * attachments through Class_saveserver2, pushes a Class_item_chat record to Firebase, and adds a
 * line to the local sqlite chat list. The spinner and this dialog close only when the upload
 * callback fires.
 */
package jp.velnolor.sakurachat.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_bitmap;
import jp.velnolor.sakurachat.func.Class_chatroom;
import jp.velnolor.sakurachat.func.Class_item_chat;
import jp.velnolor.sakurachat.func.Class_saveserver2;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.page.Page_crop;
import jp.velnolor.sakurachat.page.Page_rec;

public class Dialog_chat extends DialogFragment {

    /**
     * Set in onAttach, which runs before onViewCreated, so every later use sees the host context.
     */
    public Context mContext;

    /**
     * Holds the to, from and msg fields that Constant.setChat turns into the upload URL.
     */
    public Map<String, String> data;//送信するデータ

    public Class_sqlite class_sqlite;
    public Dialog_saving dialog_saving;
    public Constant constant;

    public String ToName;
    public String ToAndroidId;

    public String android_id;
    public TextView textview;
    public EditText msg;
    public ImageView add_picture;
    public ImageView add_voice;
    public Button button;
    public TextView add_voice_txt;

    //追加画像
    public Bitmap bitmap;

    //追加Voice
    public String voicepath;

    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell the gallery,
     * camera, crop, permission and recording replies apart; each value is distinct, so only one
     * branch matches.
     */
    public static final int REQUEST_GALLERY = 10000;
    //カメラ
    public static final int REQUEST_CAMERA = 10001;
    public static final int REQUEST_CROP = 10002;
    public static final int REQUEST_CAMERA_PERMISSION = 10003;
    //録音
    public static final int REQUEST_VOICE = 10004;

    // カメラ・ギャラリーのURI
    public Uri photoURI;
    public String mCurrentPhotoPath;

    /**
     * Inflates dialog_timeline into the dialog's own window; the title can be set here because
     * getDialog() already exists when onCreateView runs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // タイトルにアプリ名を設定する
        getDialog().setTitle(getString(R.string.app_name));

        //R.layout.dialog_timelineはダイアログ用に作成したxmlファイル
        return inflater.inflate(R.layout.dialog_timeline, container);
    }

    //onCreateViewの後に呼び出される。通常のActivityでいうOnCreate。
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both arguments are read without a null check, so the dialog must be created with an
        // arguments Bundle that holds them.
        ToName = getArguments().getString("to_name");
        ToAndroidId = getArguments().getString("to_android_id");

        class_sqlite = new Class_sqlite(mContext);
        constant = new Constant();
        android_id = constant.getAndroidID(mContext);

        msg = (EditText)view.findViewById(R.id.msg);
        add_voice =(ImageView) view.findViewById(R.id.add_voice);/* VOICE関連 */
        add_voice_txt = (TextView) view.findViewById(R.id.add_voice_txt);
        // Stays hidden until a recording comes back from the recording page, which then shows its
        // file name here.
        add_voice_txt.setVisibility(View.GONE);

        add_picture =(ImageView) view.findViewById(R.id.add_picture);/* 画像関連 */
        button = (Button)view.findViewById(R.id.button);
        textview = (TextView)view.findViewById(R.id.textview);
        // The header wraps the recipient's name between two string resources.
        textview.setText(getString(R.string.chatdirect_plus0)+ToName+getString(R.string.chatdirect_plus1));
        textview.setHint(getString(R.string.chatdirect_hint));

        add_picture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startImageActivity();

            }
        });

        add_voice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startVoiceActivity();

            }
        });

        //判定
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing is sent unless the message has at least two characters; see
                // validationcheck.
                if (validationcheck() == true) {

                    //データ登録ダイアログ
                    dialog_saving = new Dialog_saving(mContext);
                    // The spinner stays up until the upload callback below dismisses it.
                    dialog_saving.showDialog();

                    //サーバへ送信
                    Constant constant = new Constant();

                    DatabaseReference database = FirebaseDatabase.getInstance().getReference();
                    //データプロバイダー
                    final Class_item_chat class_item = new Class_item_chat();
                    // The record carries the sender's id, the nickname saved in sqlite, the send
                    // time and the text; a picture file name and a voice name are added below only
                    // when those attachments exist.
                    class_item.setAndroidid(constant.getAndroidID(mContext));
                    class_item.setName(class_sqlite.getSqlString("nickname"));
                    class_item.setTime();
                    class_item.setMsg(msg.getText().toString());

                    //サーバアップロード部分
                    data = new HashMap<String, String>();
                    // to is the recipient's id and from is this device's id.
                    data.put("to", ToAndroidId);
                    data.put("from", constant.getAndroidID(mContext));
                    data.put("msg", class_item.getMsg());

                    // Constant.setChat builds the upload URL from this map.
                    String url = constant.setChat(data);
                    //コールバック付きアップロード
                    Class_saveserver2 class_saveserver2;
                    // The callback closes the spinner and then this whole dialog, whatever result
                    // string it receives.
                    class_saveserver2 = new Class_saveserver2(mContext, new Class_saveserver2.Callback() {
                            @Override
                            public void onResult(String data){
                                dialog_saving.dismissDialog();
                                dismiss();

                            }
                        });
                    //callback付きアップロードここまで

                    class_saveserver2.setUrl(url);

                    //画像がある場合
                    if (bitmap != null) {
                        Log.d("addbitmap","add");
                        Class_bitmap class_bitmap = new Class_bitmap();
                        //リサイズする
                        bitmap = class_bitmap.changeBitmapSize(bitmap);
                        // One random UUID name is used both for the uploaded file and in the chat
                        // record, so the record names the same file the server receives.
                        String filename = (UUID.randomUUID()).toString() + ".jpg";
                        class_saveserver2.addBitmap(bitmap, filename);

                        class_item.setFilename(filename);
                    }

                    //ボイスデータがある場合
                    if(!TextUtils.isEmpty(voicepath)){
                        // The voice file is paired the same way: the server file is named with a
                        // UUID plus the recording's own extension, so "rec.m4a" becomes a UUID
                        // followed by ".m4a", and that name goes into the record.
                        String bin_id = (UUID.randomUUID()).toString();//シリアルコード

                        //拡張子
                        String suffix = getSuffix(voicepath);
                        String server_filename = bin_id+"." + suffix;

                        class_saveserver2.addBinary(voicepath, server_filename);
                        class_item.setVoice(server_filename);
                    }

                    //アップロードを実行する
                    class_saveserver2.execute();

                    //トークルーム用のデータベースに送信
                    String reference = "";
                    // Both ids are given to Class_chatroom; getRoom then returns the Firebase path
                    // that the record is pushed under.
                    Class_chatroom class_chatroom = new Class_chatroom();
                    class_chatroom.setAndroidid(ToAndroidId);
                    class_chatroom.setAndroidid(constant.getAndroidID(getContext()));
                    reference = class_chatroom.getRoom();
                    // push() adds the record under a new child key, so earlier messages at that
                    // path are kept; this runs right after execute() and does not wait for the
                    // upload callback.
                    database.child(reference).push().setValue(class_item);

                    //自分のchatリストに追加する
                    String keyword = ToName + "さんへメッセージを送信しました";
                    // Adds the recipient to the local chat list, with the sent-message note in
                    // keyword.
                    class_sqlite.setChat(ToAndroidId, ToName, keyword);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // No custom dialog is built here; the content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);

    }



    //ダイアログの大きさを設定する。
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //親ダイアログ
        Dialog dialog = getDialog();

        // ダイアログサイズ設定
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window to 90% of the screen width and 80% of its height; on a 1080 x 1920
        // screen that gives 972 x 1536 pixels, truncated by the int casts.
        lp.width  = (int) ((double)dm.widthPixels *0.9);
        lp.height = (int) ((double)dm.heightPixels * 0.8);

        dialog.getWindow().setAttributes(lp);

    }

    //バリデーションチェック
    public boolean validationcheck(){
        boolean check = false;
        // length()>1 needs two or more characters, so a one-character message fails and shows the
        // chatdirect_err1 toast.
        if(msg.getText().toString().length()>1) {
            check = true;
        }else {
            Class_toast toast;
            toast = new Class_toast(mContext);
            toast.exec("error", getString(R.string.chatdirect_err1));
        }
        return check;
    }

    // ギャラリーから、またはカメラからのいずれかを選択するダイアログ
    private void startImageActivity() {
        // The item order fixes the which values below: 0 is the camera and 1 is the gallery.
        String[] items = {getString(R.string.chatdirect_camera), getString(R.string.chatdirect_alubum)};
        new AlertDialog.Builder(getContext())
                // タイトル/選択後の処理
                .setTitle(R.string.chatdirect_select)
                .setItems(items, (_dialog, which) -> {
                    // どれが押されたかは which が教えてくれる
                    switch (which) {
                        // カメラ
                        case 0:
                            camera();

                            break;

                        // ギャラリー
                        case 1:
                            album();

                            break;
                    }
                })
                .show();
    }

    // アルバムを開く処理
    private void album(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked image comes back in onActivityResult under REQUEST_GALLERY.
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    // カメラで写真を撮る処理
    private void camera() {
        // Without the camera permission, the permission is requested and the reply is handled in
        // onRequestPermissionsResult; with it, the camera starts at once.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);

        } else {
            launchCamera();
        }
    }

    //パーミッション変更後の処理
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch( requestCode ) {
            case REQUEST_CAMERA_PERMISSION:
                // Only a granted first result starts the camera; an empty or denied result shows
                // the chatdirect_cannot toast.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    Class_toast class_toast;
                    class_toast = new Class_toast(mContext);
                    class_toast.exec("error",getString(R.string.chatdirect_cannot));
                }
        }
        return;
    }
    private void launchCamera(){
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture starts only when some app can handle ACTION_IMAGE_CAPTURE and the output
        // file could be created; otherwise nothing happens.
        if (camera.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                // The file is exposed through this FileProvider authority so the camera app can
                // write into it. photoURI is kept because the REQUEST_CAMERA branch never reads
                // the result intent and passes this URI to the crop page instead.
                photoURI = FileProvider.getUriForFile(getActivity(),
                        "jp.velnolor.sakurachat.crop.fileprovider",
                        photoFile);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(camera, REQUEST_CAMERA);
            }
        }
    }

    // カメラから画像を取得する際に必要な写真ファイルを生成するメソッド
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in the app-specific pictures directory; createTempFile puts a unique part
        // between the "JPEG_" plus timestamp prefix and ".jpg".
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    //録音ページへ移動させる。
    private void startVoiceActivity() {
        // The recording page replies under REQUEST_VOICE with a "PATH" extra.
        Intent intent = new Intent(getActivity(), Page_rec.class);
        startActivityForResult(intent, REQUEST_VOICE);

    }

    //画像選択・撮影・トリミング・録音の結果を受け取る処理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery and camera results both go to Page_crop, and only the crop result sets bitmap,
        // so a picture always passes through cropping before it can be sent.
        if(requestCode == REQUEST_GALLERY){
            if(resultCode == getActivity().RESULT_OK){
                Log.d("debug", "REQUEST_GALLERY");
                ///////// 以下、トリミングのActivityへ飛ばす処理。
                Uri original_uri;
                try {
                    // If reading the URI or starting the crop throws, the picture step ends
                    // without a crop.
                    original_uri = data.getData();
                    Intent intent = new Intent(getActivity(), Page_crop.class);
                    intent.putExtra("original_uri", original_uri.toString());
                    startActivityForResult(intent, REQUEST_CROP);
                } catch (Exception e) {
                    // 失敗した場合は何もしない
                }
            }
        }

        if(requestCode == REQUEST_CAMERA){
            if(resultCode == getActivity().RESULT_OK) {
                Intent intent = new Intent(getActivity(), Page_crop.class);
                // Uses the photoURI saved by launchCamera, since the camera wrote the full-size
                // picture to that file.
                intent.putExtra("original_uri", photoURI.toString());
                startActivityForResult(intent, REQUEST_CROP);
            }
        }


        if(requestCode == REQUEST_CROP){
            if(resultCode == getActivity().RESULT_OK){
                Bundle extras = data.getExtras();
                // Page_crop returns the cropped image's URI as the "saved_uri" extra; the image is
                // loaded into bitmap and previewed in add_picture.
                Uri saved_uri = (Uri) extras.get("saved_uri");
                try{
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), saved_uri);

                    //imageview変更
                    add_picture.setImageBitmap(bitmap);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            if(requestCode == REQUEST_VOICE){
                if(resultCode == getActivity().RESULT_OK){

                    //録音ファイルのパスを保持する。
                    voicepath = data.getStringExtra("PATH");
                    Log.d("voicepath",""+voicepath);

                    add_voice_txt.setVisibility(View.VISIBLE);
                    add_voice_txt.setText(new File(voicepath).getName());

                }
            }
    }
    /**
     * onAttach()は、Fragment がその親 Activity に接続されたときにコールされます
     * Fragment 内からアクティビティを取得するためには、このメソッドでコンテキストを取得します。
     *
     * @param context　接続する親Activityのコンテキストを指定します。
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onViewCreated, so mContext is ready for Class_sqlite, Constant and the
        // toasts.
        mContext = context;
    }

    /**
     * 接尾辞の取得
     * @param filename 対象ファイル名
     * @return 拡張子（ない場合はnull）
     */
    public static String getSuffix(String filename) {
        if (filename == null) {
            return null;
        }
        // Uses the last dot, so "a.b.3gp" gives "3gp"; a name with no dot, or null, gives null.
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            return filename.substring(index + 1);
        } else {
            return null;
        }
    }

}
