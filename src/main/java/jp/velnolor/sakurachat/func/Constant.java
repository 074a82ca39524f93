package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.util.Map;

/**
 * サーバーのURLと端末ID
 * Every address starts with getServerUrl(); the map values go into the query string encoded,
 * and a null value is sent as an empty one.
 */
public class Constant {

    /**
     * サーバーのベースURL (最後は "/")
     * The system property "sakurachat.server" points the app at another server.
     */
    public String getServerUrl() {
        return System.getProperty("sakurachat.server", "http://127.0.0.1:8080/");
    }

    /**
     * 端末ID (Settings.Secure.ANDROID_ID)。取れないときは ""
     */
    public String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "";
        }
        return id;
    }

    // パスとパラメータからURLを作る
    private String build(String path, Map<String, String> map) {
        StringBuilder url = new StringBuilder(getServerUrl() + path + "?");
        String and = "";
        for (Map.Entry<String, String> e : map.entrySet()) {
            String val = e.getValue() == null ? "" : e.getValue();
            url.append(and).append(Uri.encode(e.getKey())).append("=").append(Uri.encode(val));
            and = "&";
        }
        return url.toString();
    }

    //メンバー一覧
    public String getMemberUrl(Map<String, String> map) {
        return build("member/list.php", map);
    }

    //メンバー詳細
    public String getMemberDetailsUrl(Map<String, String> map) {
        return build("member/details.php", map);
    }

    //プロフィール更新
    public String setMemberUrl(Map<String, String> map) {
        return build("member/set.php", map);
    }

    //位置情報更新
    public String setGEOUrl(Map<String, String> map) {
        return build("member/geo.php", map);
    }

    //メンバー画像
    public String getImageMember(Map<String, String> map) {
        return build("member/img.php", map);
    }

    //タイムライン
    public String getTimeline(Map<String, String> map) {
        return build("app/timeline.php", map);
    }

    //タイムライン削除
    public String delTimeline(Map<String, String> map) {
        return build("app/del_timeline.php", map);
    }

    //自分のタイムライン全削除
    public String delAllTimeline(Map<String, String> map) {
        return build("app/del_timeline_all.php", map);
    }

    //チャット画像
    public String getImageChat(Map<String, String> map) {
        return build("app/chat_img.php", map);
    }

    //チャット送信
    public String setChat(Map<String, String> map) {
        return build("app/set_chat.php", map);
    }

    //サーバーの現在時刻 (秒)
    public String getNow() {
        return getServerUrl() + "app/now.php";
    }

    //IPアドレス
    public String ipaddress() {
        return getServerUrl() + "app/ip.php";
    }
}
