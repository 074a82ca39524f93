/*
 * Dialog for composing a timeline post: a message plus an optional cropped photo and an optional
 * voice recording, sent to the server as one multipart request. Photos come from the camera or the
 * gallery, both routed through Page_crop, and the cropped image is decoded into the bitmap field;
 * recordings come from Page_rec as a file path kept in voicepath. onActivityResult ties these
 * steps together by request code, and the send button reads whatever those fields hold at that
 * moment. After the server answers, the parent fragment, which must implement Callback, is told to
 * reload and the dialog closes.
 */
package jp.velnolor.sakurachat.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_ngword;
import jp.velnolor.sakurachat.func.Class_saveserver2;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;
import jp.velnolor.sakurachat.page.Page_crop;
import jp.velnolor.sakurachat.page.Page_rec;

/**
 * タイムライン投稿ダイアログ
 */
public class Dialog_timeline extends DialogFragment  {

    //写真の変数群
    public final static int REQUEST_GALLERY = 10000;
    /**
     * These codes and REQUEST_GALLERY above are all distinct, so onActivityResult and
     * onRequestPermissionsResult can tell which flow a result belongs to.
     */
    public final static int REQUEST_CAMERA = 10001;
    public final static int REQUEST_CROP = 10002;
    public static final int REQUEST_CAMERA_PERMISSION = 10003;
    public static final int REQUEST_VOICE = 10004;
    /**
     * Absolute path of the last temp file made for the camera, set by createImageFile.
     */
    public String mCurrentPhotoPath;
    /**
     * Content Uri given to the camera as its output target; read back when the REQUEST_CAMERA
     * result arrives to start cropping.
     */
    public Uri photoURI;
    /**
     * Decoded cropped photo; null until a REQUEST_CROP result is loaded, and attached to the
     * upload only when non-null.
     */
    public Bitmap bitmap;

    public EditText msg;
    public Button button;
    public ImageView img_picture;
    public ImageView img_voice;
    public TextView add_voice_txt;
    public TextView textview;

    /**
     * Set in onAttach and used for the NG-word checker, toasts, the saving dialog and the upload.
     */
    public Context mContext;
    public Dialog_saving dialog_saving;

    public Class_ngword _class_ngword;

    //音声
    public String voicepath;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.app_name));
        return inflater.inflate(R.layout.dialog_timeline,container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, after attach, because it needs mContext.
        _class_ngword =new Class_ngword(mContext);

        //入力欄
        msg = (EditText) view.findViewById(R.id.msg);
        img_voice = (ImageView) view.findViewById(R.id.add_voice);
        add_voice_txt = (TextView)view.findViewById(R.id.add_voice_txt);
        // Hidden until a recording returns from Page_rec, when it shows the file name.
        add_voice_txt.setVisibility(View.GONE);
        img_picture = (ImageView) view.findViewById(R.id.add_picture);
        button = (Button) view.findViewById(R.id.button);

        textview = (TextView) view.findViewById(R.id.textview);
        textview.setText(getString(R.string.chatstart_1));
        textview.setHint(getString(R.string.chatstart_hint));



        //写真クリック時
        img_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageActivity();
            }
        });

        //音声クリック時
        img_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startVoiceActivity();
            }
        });

        //送信クリック時
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //バリデーションチェック
                if(validationcheck()){
                    //保存中ダイアログ表示
                    dialog_saving = new Dialog_saving(mContext);
                    dialog_saving.showDialog();

                    //保存
                    Class_saveserver2 class_saveserver = new Class_saveserver2(mContext, new Class_saveserver2.Callback() {
                        // Runs when the server replies: closes the progress dialog, asks the
                        // parent fragment to reload (it must implement Callback), then closes this
                        // dialog.
                        @Override
                        public void onResult(String result) {

                            //保存中ダイアログ消す
                            dialog_saving.dismissDialog();
                            //タイムラインリロード
                            ((Dialog_timeline.Callback)getParentFragment()).onResult();
                            //ダイアログ消す
                            Dialog_timeline.this.dismiss();
                        }
                    });

                    //URL情報
                    class_saveserver.setUrl(new Constant().getServerUrl() + "app/set_timeline.01.php");
                    //Android固有ID
                    class_saveserver.addPost(new Constant().getAndroidID(getActivity()),"from");
                    //メッセージ
                    class_saveserver.addPost(msg.getText().toString(),"msg");
                    //画像のバイナリ
                    if(bitmap != null) {
                        Log.d("addbitmap","add");
                        // Sent under the file name image.jpg.
                        class_saveserver.addBitmap(bitmap, "image.jpg");
                    }
                    //音声のバイナリ
                    if (voicepath != null) {
                        Log.d("addvoice","path");
                        // The upload name keeps the recording's extension, e.g. a voicepath ending
                        // in rec.3gp gives movie.3gp; with no dot getSuffix returns null and
                        // string concatenation gives movie.null.
                        class_saveserver.addBinary(voicepath,"movie."+ getSuffix(voicepath));
                    }
                    //処理実行
                    class_saveserver.execute();
                }
            }
        });
    }

    //コールバック
    public interface Callback {
        public void onResult();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Uses the default dialog; its content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window to 90% of the screen width and 80% of its height, e.g. 1080x1920 pixels
        // gives 972x1536; this runs once the dialog exists, since its window is needed.
        lp.width = (int)((double)dm.widthPixels * 0.9);
        lp.height = (int)((double)dm.heightPixels * 0.8);
        dialog.getWindow().setAttributes(lp);
    }

    public boolean validationcheck(){
        // Messages need at least two characters: an empty or one-character message fails with
        // chatstart_err1, and a longer one fails if the NG-word checker reports a match.
        if(msg.getText().toString().length() > 1) {
            if(_class_ngword.check(msg.getText().toString())){
                new Class_toast(mContext).exec("error",getString(R.string.page_step99_err_msg3));
                return false;
            }
        }else{
            new Class_toast(mContext).exec("error",getString(R.string.chatstart_err1));
            return false;
        }
        return true;
    }

    // 音声選択ダイアログ
    private void startVoiceActivity() {

        Intent intent = new Intent(getActivity(),Page_rec.class);
        // Page_rec reports back under REQUEST_VOICE with the recording path in the PATH extra.
        startActivityForResult(intent, REQUEST_VOICE);
    }

    // 写真選択ダイアログ
    private void startImageActivity() {

        //文字列をResourceから取得
        String camera_str = getString(R.string.chatstart_camera);
        String album_str = getString(R.string.chatstart_alubum);

        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.chatstart_select))
                .setItems(new String[]{camera_str, album_str}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Item order matches the array: index 0 is the camera, 1 the album.
                        switch (which) {
                            case 0:
                                //カメラをタップした際に発火
                                camera();
                                break;
                            case 1:
                                //アルバムをタップした際に発火
                                album();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    private void album() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // Any app that can return image content may answer; the chosen Uri comes back under
        // REQUEST_GALLERY.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void camera() {
        // Without the camera permission, a request is made and launchCamera waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            launchCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults means the request was cancelled, so it is treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                new Class_toast(mContext).exec("error",getString(R.string.chatstart_cannot));
            }
        }
    }

    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        // Nothing happens if no app can handle image capture.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                file = createImageFile();
            } catch (IOException e) {

            }
            // If createImageFile threw, the IOException is dropped and file stays null, so the
            // camera is not started.
            if (file != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws IllegalArgumentException.
                photoURI = FileProvider.getUriForFile(getActivity(), "jp.velnolor.sakurachat.crop.fileprovider", file);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        // The name gets a timestamp prefix and createTempFile appends a generated number, so two
        // captures in the same second still get distinct files in the app's own pictures
        // directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Gallery and camera results both go to Page_crop with the source Uri as original_uri;
        // only its REQUEST_CROP result sets bitmap.
        if (requestCode == REQUEST_GALLERY && resultCode == getActivity().RESULT_OK) {
            Log.d("debug", "REQUEST_GALLERY");
            // Any failure here, such as a result with no data, is swallowed and leaves the dialog
            // unchanged.
            try {
                Uri uri = intent.getData();
                Intent cropIntent = new Intent(getActivity(), Page_crop.class);
                cropIntent.putExtra("original_uri", uri.toString());
                startActivityForResult(cropIntent, REQUEST_CROP);
            } catch (Exception e) {
            }
        }
        if (requestCode == REQUEST_CAMERA && resultCode == getActivity().RESULT_OK) {
            Intent cropIntent = new Intent(getActivity(), Page_crop.class);
            // Uses photoURI saved in launchCamera, since the captured image was written to that
            // Uri.
            cropIntent.putExtra("original_uri", photoURI.toString());
            startActivityForResult(cropIntent, REQUEST_CROP);
        }

        if (requestCode == REQUEST_CROP && resultCode == getActivity().RESULT_OK) {
            // Page_crop returns the cropped image's Uri in the saved_uri extra; decoding it sets
            // bitmap, which the send button later attaches, and shows it as the preview.
            Uri photo_uri = (Uri) intent.getExtras().get("saved_uri");
            //bitmapに変換
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photo_uri);
                img_picture.setImageBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        //音声を選択した場合
        if(requestCode == REQUEST_VOICE && resultCode == getActivity().RESULT_OK) {

            // The recording path is kept for the upload and its file name is shown as
            // confirmation.
            voicepath = intent.getStringExtra("PATH");
            add_voice_txt.setVisibility(View.VISIBLE);
            add_voice_txt.setText(new File(voicepath).getName());

        }

    }

    /**
     * Returns the text after the last dot, e.g. rec.3gp gives 3gp; null input or a name without a
     * dot gives null.
     */
    public static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }

        return null;
    }

    public Map<String, String> data = new HashMap<>();


}
