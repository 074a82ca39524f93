/*
 * Runs an on-screen call timer and, for outgoing calls only, a one-off point check three seconds
 * in. start shows an elapsed-time counter in the given TextView and refreshes it every second
 * through handler. When the flag is false, it also schedules a task on a second handler that
 * fetches the server time and compares it with the locally stored last call time. That task
 * deducts CALL_POINT when the gap is within 86400 and then stores the new time. stop cancels both
 * scheduled tasks.
 */
package jp.velnolor.sakurachat.func;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class Class_incall {

    private Handler handler = new Handler();
    private Handler handler_after3sec = new Handler();
    private Runnable runnable;
    private Runnable runnable_after3sec;

    /**
     * Wall-clock start of the call in milliseconds, set by display and read on every timer tick.
     */
    long start;

    TextView mTextview;
    private Boolean mTyakusin_flag; //着信なのか発信なのか

    private Context mContext;
    private Constant constant;

    //通話時のポイント
    private static final int CALL_POINT = 200;


    public Class_incall(Context context, TextView textview, Boolean tyakusin_flag){
        mContext = context;
        mTextview = textview;

        constant = new Constant();

        mTyakusin_flag = tyakusin_flag;

    }

    public void start(){
        display();

        //発信の場合のみ3秒後の処理を予約
        if (!mTyakusin_flag){
            after3sec();
        }
    }


    public void display(){

        start = System.currentTimeMillis();

        runnable = new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis();
                long elapsed = (end - start)/1000;

                // Splits the elapsed seconds into hours, minutes and seconds. For example, 3725 s
                // gives 1 hour with 125 s left, then 2 minutes and 5 seconds, shown as "01:02:05".
                long _hour = elapsed/60/60;
                long _rest = elapsed - (_hour * 60 * 60);
                long _min = _rest/60;
                long _sec = _rest - (_min*60);

                String str = String.format("%02d:%02d:%02d", _hour,_min,_sec);

                mTextview.setText("通話中　"+str);

                // Reposts itself so the label refreshes once a second until stop removes this
                // runnable.
                handler.postDelayed( this, 1000 );
            }
        };
        handler.post( runnable );
    }

    public void after3sec(){

        //3秒後に現在時刻を取得して前回の通話時刻と比較・記録
        runnable_after3sec = new Runnable() {
            @Override
            public void run() {

                //前回の通話時刻との差を確認
                Class_saveserver getNow2 = new Class_saveserver(mContext, new Class_saveserver.Callback() {
                    @Override
                    public void onResult(String result) {
                        long nowTime = Long.parseLong(result);

                        Class_sqlite sqlite3 = new Class_sqlite(mContext);
                        long lastAction = sqlite3.getSqlInt("call_lastaction");

                        // Difference between the server time and the last stored call time. It is
                        // compared directly with 86400, so both values must share a unit.
                        long sa = nowTime - lastAction;

                        //1日以内の場合はポイントを減算
                        long ichi = 60*60*24;
                        if (sa <= ichi){

                            Class_point class_point = new Class_point(mContext);
                            Class_saveserver setWinPoint = new Class_saveserver(mContext, new Class_saveserver.Callback() {
                                @Override
                                public void onResult(String result) {}
                            });
                            setWinPoint.setUrl(class_point.removePoint(CALL_POINT));
                            setWinPoint.execute();

                        }

                    }
                });
                getNow2.setUrl(constant.getNow());
                getNow2.execute();



                //最終アクセスを保存
                Class_saveserver getNow = new Class_saveserver(mContext, new Class_saveserver.Callback() {
                    @Override
                    public void onResult(String result) {
                        Class_sqlite sqlite = new Class_sqlite(mContext);
                        // Records the server time under "call_lastaction", which the next outgoing
                        // call compares against.
                        sqlite.setSqlProfile(result,"call_lastaction");
                        Log.d("saved", "3sec");
                    }
                }); getNow.setUrl(constant.getNow()); getNow.execute();

            }
        };
        handler_after3sec.postDelayed( runnable_after3sec, 3000 );
    }


    /**
     * Each removal has its own try, so a failure in one still lets the other run.
     */
    public void stop(){
        try {
            handler.removeCallbacks( runnable );
        }catch (Exception e){}

        try {
            handler_after3sec.removeCallbacks(runnable_after3sec);
        }catch (Exception e){}
    }



}
