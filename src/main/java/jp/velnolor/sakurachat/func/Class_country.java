/*
 * Country option for area pickers: each instance pairs a code with a localized name, and
 * getCountrylist, called on an instance built with a Context, builds the fixed option list from
 * string resources.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.velnolor.sakurachat.R;

/**
 * 国コード
 */
public class Class_country {

    private String id;
    private String name;
    private Context mContext;

    public Class_country(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only this constructor sets mContext, which getCountrylist needs; instances from the
     * two-string constructor have no context.
     */
    public Class_country(Context context) {
        mContext = context;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The name is what lists such as ArrayAdapter show, since they render items through
        // toString.
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on the code only, so indexOf can find an entry of getCountrylist from
        // any instance with the same id, e.g. JP.
        return obj instanceof Class_country &&
                TextUtils.equals(((Class_country) obj).getId(),id);
    }

    public ArrayList<Class_country> getCountrylist(){
        //国リスト作成
        ArrayList<Class_country> list = new ArrayList<Class_country>();

        // The entry with an empty code comes first and ALL second, ahead of the country codes.
        list.add(new Class_country("", mContext.getString(R.string.area_select)));
        list.add(new Class_country("ALL", mContext.getString(R.string.area_all)));
        list.add(new Class_country("AU", mContext.getString(R.string.area_au)));
        list.add(new Class_country("CA", mContext.getString(R.string.area_ca)));
        list.add(new Class_country("CN", mContext.getString(R.string.area_cn)));
        list.add(new Class_country("IN", mContext.getString(R.string.area_in)));
        list.add(new Class_country("ID", mContext.getString(R.string.area_id)));
        list.add(new Class_country("JP", mContext.getString(R.string.area_jp)));
        list.add(new Class_country("KR", mContext.getString(R.string.area_kr)));
        list.add(new Class_country("TW", mContext.getString(R.string.area_tw)));
        list.add(new Class_country("GB", mContext.getString(R.string.area_gb)));
        list.add(new Class_country("US", mContext.getString(R.string.area_us)));

        return list;

    }
}
