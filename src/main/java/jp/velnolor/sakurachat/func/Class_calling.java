/*
 * Animates a message in a TextView like typing: a Handler runnable shows ever longer prefixes
 * every 50 ms and starts over at three characters once the whole text has shown, until stop
 * removes it.
 */
package jp.velnolor.sakurachat.func;

import android.os.Handler;
import android.widget.TextView;

public class Class_calling {
    //メンバ変数
    private TextView mTextView;         //ビューとしてのテキスト
    private String   mMsg;              //スタートメッセージ
    private Handler  handler   = new Handler();
    private Runnable runnable;

    //コンストラクタ
    public Class_calling(TextView textlog, String msg) {
        // メンバに各項目を反映させる
        mTextView = textlog;
        mMsg      = msg;
    }

    //チャット開始メッセージ処理
    public void exec(){
        runnable = new Runnable() {
            //変数の定義
            int offset=3;

            public void run() {
                // Since offset starts at 3, a message shorter than three characters makes
                // substring throw; e.g. "Hello" shows Hel, Hell, Hello, then Hel again.
                if (offset > mMsg.length()) {
                    //メッセージの終了
                    offset=3;
                }
                String sLogMsg = mMsg.substring(0, offset);
                mTextView.setText(sLogMsg);

                handler.postDelayed(this, 50);
                offset++;
            }
        };

        handler.post(runnable);
    }

    public void stop(){
        try{
        handler.removeCallbacks(runnable);
        }catch (Exception e){
        }
    }




}
