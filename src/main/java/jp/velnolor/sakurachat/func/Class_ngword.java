package jp.velnolor.sakurachat.func;

import android.content.Context;

import java.text.Normalizer;
import java.util.Locale;

/**
 * NGワードチェック
 * Obscene and adult words (see the notice on the profile page). The text is NFKC-normalised,
 * lower-cased and its katakana turned into hiragana, so the list holds hiragana and lower case.
 */
public class Class_ngword {

    private static final String[] NG_WORDS = {
            "せっくす", "えっち", "ちんこ", "ちんぽ", "まんこ", "おなにー", "ふぇら", "やりもく", "援交", "売春", "乱交", "巨乳",
            "fuck", "porn", "pussy", "blowjob", "nude",
    };

    private Context mContext;

    public Class_ngword(Context context) {
        mContext = context;
    }

    /**
     * NGワードが含まれていれば true
     */
    public boolean check(String text) {
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // カタカナ -> ひらがな
            sb.append(c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c);
        }
        for (String word : NG_WORDS) {
            if (sb.indexOf(word) >= 0) {
                return true;
            }
        }
        return false;
    }
}
