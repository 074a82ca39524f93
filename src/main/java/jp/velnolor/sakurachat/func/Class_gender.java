/*
 * One gender choice, an id code and a display label, used as a list item. The context-only
 * constructor makes a helper whose getGenderlist builds the choices. Its own id and name stay
 * null.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.velnolor.sakurachat.R;

/**
 * 性別コード ("1" 男性, "2" 女性)
 */
public class Class_gender {

    private String id;
    private String name;
    private Context mContext;

    public Class_gender(String id, String name) {
        this.id = id;
        this.name = name;
    }

    //リスト作成用
    public Class_gender(Context context) {
        mContext = context;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns the label, so anything that displays the object through toString shows the
        // label.
        return name;
    }

    /**
     * Compared by id only, so new Class_gender("2", anything) equals the list's female entry
     * whatever its label.
     */
    @Override
    public boolean equals(Object obj) {
        // idだけで比較する
        return obj instanceof Class_gender &&
                TextUtils.equals(((Class_gender) obj).getId(), id);
    }

    public ArrayList<Class_gender> getGenderlist() {
        //性別リスト作成 (先頭は未選択)
        ArrayList<Class_gender> list = new ArrayList<Class_gender>();
        // The empty id stands for no selection and is always first.
        list.add(new Class_gender("", mContext.getString(R.string.gender_select)));
        list.add(new Class_gender("1", mContext.getString(R.string.gender_male)));
        list.add(new Class_gender("2", mContext.getString(R.string.gender_female)));
        return list;
    }
}
