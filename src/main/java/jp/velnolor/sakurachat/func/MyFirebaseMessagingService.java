/*
 * Handles incoming push data messages. It reads the sender fields from the payload, drops messages
 * whose sender id is in the local block table, and stores the chat through Class_sqlite. It then
 * posts a custom notification that opens the chat page for that sender. While posting, it sets the
 * notification stream volume to a stored percentage of its maximum and afterwards restores the
 * earlier level. Sound and vibration are turned on only when the stored settings equal 1: on Oreo
 * and later they go on the channel, and getNotification also sets them on the builder.
 */
package jp.velnolor.sakurachat.func;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.DatabaseHelper;
import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.page.Page_chat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public Constant constant;
    public AudioManager audioManager;
    public Class_sqlite class_sqlite;
    public Context mContext;

    /**
     * The same id is used to create the channel and in the notification builder; the two must
     * match for the notification to appear in this channel on Oreo and later.
     */
    public String CHANNEL_ID = "sakura"; //通知チャネルのID

    /**
     * Filled from the message data. When a key is absent, the field keeps whatever value it held
     * before on this service instance, because nothing clears it.
     */
    public String title , body , nickname , android_id , msg;
    /**
     * メッセージ受信時に呼ばれる。
     *
     * @param remoteMessage 受信したメッセージ
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMessaging", "received...");
        mContext = this;

        // メッセージごとのデータを取得
        Map<String, String> data = remoteMessage.getData();
        if(data.containsKey("title")) {
            title = data.get("title");
        }
        if(data.containsKey("body")) {
            body = data.get("body");
        }
        if(data.containsKey("nickname")) {
            nickname = data.get("nickname");
        }
        if(data.containsKey("android_id")) {
            android_id = data.get("android_id");
        }

        //ブラックリストチェック
        if(blacklist(android_id) == true) {
            return;
        }

        class_sqlite = new Class_sqlite(this);
        // The chat is stored before any volume or notification work happens.
        class_sqlite.setChat(android_id , nickname , body);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int originalVol = 0;        //Androidシステムの通知音量
        int maxVol = 0;     //通知音量の最大値
        maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION); //音量の最大値を取得
        originalVol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);       //元の音量をとっておく

        //通知音量の設定
        int per = Integer.valueOf(class_sqlite.getSqlInt("notification_sound")); //パーセントの取得
        // Multiplying before dividing keeps small values from being cut to zero. With maxVol 7 and
        // per 50, 7*50/100 gives 3.
        int newVol = (maxVol*per/100) ;
        // setVol relies on audioManager having been assigned two steps above.
        setVol( newVol );

        // Oreo以上か否かで通知を分けて表示する処理を変える
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Oreo以上

            CharSequence mChannelName = getString(R.string.channel_name);
            String mChannelDescription = getString(R.string.channel_description);
            int mImportance = NotificationManager.IMPORTANCE_DEFAULT; //表示重要度（デフォルト）
            //Channel ID　ここで設定したオブジェクトが通知のカテゴリになる。
            //通知にはチャネルを必ず対応させなければならない。
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    mChannelName, mImportance);
            // この通知チャネルに通知を表示するときの説明を設定する
            notificationChannel.setDescription(mChannelDescription);

            //サウンドの設定
            if(class_sqlite.getSqlInt("notification").equals(1)) {
                Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131689473");
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(uri , audioAttributes);
            }

            if(class_sqlite.getSqlInt("notification_vibration").equals(1)) {
                // The pattern is in milliseconds: start at once, vibrate 1000, pause 500, vibrate
                // 1000.
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            }
            // Vibration is turned on for the channel even when the vibration setting is off; in
            // that case only the default pattern applies.
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel again with an id that already exists keeps the sound and
            // vibration it was first created with. Only its name and description are updated.
            notificationManager.createNotificationChannel(notificationChannel);
            // With a fixed id of 1, each new message replaces the previous notification instead of
            // adding another.
            final int notificationId = 1;
            Notification oreoNotification = getNotification();//通知を作成
            notificationManager.notify(notificationId, oreoNotification);
        }else {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            int notificationId = 1;
            notificationManager.notify(notificationId, getNotification());

        }
        // Puts back the level saved before the change, leaving the user's notification volume as
        // it was.
        setVol(originalVol); //通知音量を元の大きさに戻す
    }

    /**
     * デバイストークンが更新されたときに呼ばれる。
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
    }

    /**
     * Downloads the image at imageUrl, decodes it and crops it to a circle with
     * Class_circletransform. Any IOException, including an unreachable URL, falls back to the
     * bundled sakura_50 drawable. The caller blocks until the download ends.
     */
    public Bitmap getBitmap(String imageUrl){
        Bitmap bitmap = null;
        try {
            InputStream is = new URL(imageUrl).openStream();
            bitmap = ((BitmapDrawable) Drawable.createFromStream(is, "member_image")).getBitmap();
            is.close();
            //丸くする
            Class_circletransform circletransform = new Class_circletransform();
            bitmap = circletransform.transform(bitmap);
        } catch (IOException e) {
            //画像が無いときはデフォルトの画像をセットする
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sakura_50);
        }

        return bitmap;
    }

    /**
     * Returns true when at least one row in the block table has this android_id.
     */
    public Boolean blacklist(String android_id) {
        DatabaseHelper helper;
        SQLiteDatabase db;
        String sql;
        Cursor c;
        Boolean isBlocked = false;
        helper = new DatabaseHelper(this);
        db = helper.getWritableDatabase();
        sql = "SELECT * FROM block WHERE android_id = ?";
        // String.valueOf turns a null id into the text "null" before it is bound to the query.
        c = db.rawQuery(sql , new String[]{String.valueOf(android_id)});
        if(c.getCount() > 0) {
            isBlocked = true;
        }
        c.close();
        db.close();
        return isBlocked;
    }


    /**
     * 通知の作成をする。
     */
    public Notification getNotification() {

        //Intentを作成して、activityを起動する準備をする。
        android.content.Intent intent = new android.content.Intent(this, Page_chat.class);
        // The chat page receives the sender's id so that it opens that conversation.
        intent.putExtra("android_id", android_id);
        int requestCode = 0;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // replaces its extras with the latest sender id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

        remoteViews.setTextViewText(R.id.name, "さくらチャット&トーク");
        remoteViews.setTextViewText(R.id.msg, body);
        Constant constant = new Constant();
        Map<String,String> param = new HashMap<>();
        param.put("android_id" , android_id);
        param.put("size" , "small");
        // Constant builds the avatar URL from the sender id and the small size.
        String url = constant.getImageMember(param);
        remoteViews.setImageViewBitmap(R.id.image, getBitmap(url));

        // 通知作成するためのビルダーを生成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext() , CHANNEL_ID);
        // The result of this build() is discarded. The builder is kept and built again at the end,
        // after sound and vibration have been added.
        builder.setContentIntent(pendingIntent)
                .setContent(remoteViews)
                .setSmallIcon(R.drawable.bottom_navigation_heart)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true).build();


        //サウンドの設定
        if(class_sqlite.getSqlInt("notification").equals(1)) {
            Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/2131689473");
            builder.setSound(uri);
        }
        //バイブの設定
        if(class_sqlite.getSqlInt("notification_vibration").equals(1)) {
            builder.setVibrate(new long[]{0, 1000, 500, 1000});
        }


        return builder.build();
    }

    /**
     * Any exception while setting the volume is printed and ignored, so the message handling
     * carries on.
     */
    public void setVol(Integer newVol) {    //通知音量を変更する

        try {
            audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    newVol,
                    0
            );
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

}
