/*
 * Formats times for display: clock strings for recent timestamps, rough elapsed-time labels,
 * parsing and formatting of date strings, and recording durations. setContext must be called
 * before display, which reads its unit strings from resources.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.velnolor.sakurachat.R;

public class Class_disptime {
    public long time;
    public Context mcontext;
    //コンテキスト設定
    public void setContext(Context c){
        mcontext = c;
    }
    //現在時刻をunix-timestamp(ミリ秒)で取得
    public long getNow_int(){
        time = new Date().getTime();
        return time;
    }

    //unix-timestamp(ミリ秒)からHH:mmまたはMM/dd HH:mmに変換
    public String changeFromIntToData(long time){
        Date d = new Date(time);
        SimpleDateFormat f;
        getNow_int();
        // Within 24 hours (86,400,000 ms) of now only HH:mm is shown and older times get MM/dd
        // HH:mm; the call above only refreshes the time field.
        if (getNow_int() - time <86400000) {
            f = new SimpleDateFormat("HH:mm", Locale.JAPANESE);
        }
        else {
            f = new SimpleDateFormat("MM/dd HH:mm", Locale.JAPANESE);
        }
        return(f.format(d.getTime()));
    }

    public String display(long unix_time){
        long current = (new Date()).getTime();
        long disptime = unix_time;
        //秒に変換
        disptime = (current - disptime)/1000;
        if(disptime<3601){
            return(String.valueOf((int)disptime/60)+mcontext.getString(R.string.timeclass_min));
        }
        else if(disptime<86401){
            return(String.valueOf((int)disptime/3600)+mcontext.getString(R.string.timeclass_hour));
        }
        else if(disptime<2678401){
            return(String.valueOf((int)disptime/86400)+mcontext.getString(R.string.timeclass_day));
        }
        else if(disptime<31536001){
            return(String.valueOf((int)disptime/2592000)+mcontext.getString(R.string.timeclass_month));
        }
        else
            return(String.valueOf((int)disptime/31536000)+mcontext.getString(R.string.timeclass_year));
    }
    public long changeFromDataToInt(String sdate){
        //文字列からDateオブジェクトにする
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
        // An unparsable string is logged and yields 0.
        long millis = 0;
        try {
            millis = sdf.parse(sdate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }
    //秒数から時分秒を出力
    public String rectime(Integer record_time){

        // E.g. 3,725 seconds gives 01:02:05.
        Integer hour   = record_time / 3600;
        Integer minute = record_time % 3600 / 60;
        Integer second = record_time % 60;
        return String.format("%02d",hour) + ":" + String.format("%02d",minute) + ":" + String.format("%02d",second);
    }

    public String changeUnixtimeToDate(long unixtime){
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern );
        // Takes seconds, unlike the millisecond methods above, so it multiplies by 1000.
        return sdf.format(unixtime*  1000L);
    }
}
