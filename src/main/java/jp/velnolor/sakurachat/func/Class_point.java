package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.net.Uri;

/**
 * ポイントのURL (この端末のポイント)
 * The server answers each address with the balance as a plain integer.
 */
public class Class_point {

    private String mAndroidId;
    private String mBase;

    public Class_point(Context context) {
        Constant constant = new Constant();
        mAndroidId = constant.getAndroidID(context);
        mBase = constant.getServerUrl();
    }

    //現在のポイント
    public String getNowPoint() {
        return mBase + "point/now.php?android_id=" + Uri.encode(mAndroidId);
    }

    //ポイント追加 (null は "")
    public String addPoint(Integer point) {
        return mBase + "point/add.php?android_id=" + Uri.encode(mAndroidId) + "&point=" + (point == null ? "" : point);
    }

    //ポイント消費
    public String removePoint(int point) {
        return mBase + "point/remove.php?android_id=" + Uri.encode(mAndroidId) + "&point=" + point;
    }
}
