/*
 * Converts half-width katakana and punctuation in a string to their full-width forms and leaves
 * every other character as it is. One lookup table of half-width and full-width pairs drives a
 * single left-to-right scan, which replaces each matched half-width sequence.
 */
package jp.velnolor.sakurachat.func;

public class Class_hanzen {

    /**
     * Pairs of half-width text and its full-width replacement, searched in order. The
     * two-character voiced and semi-voiced pairs come before the single letters, so "ｶﾞ" matches
     * as a whole and yields "ガ" rather than "カ" followed by an unconverted mark.
     */
    private final static String[][] kanaHanZenTbl = {
            {"ｶﾞ", "ガ"},
            {"ｷﾞ", "ギ"},
            {"ｸﾞ", "グ"},
            {"ｹﾞ", "ゲ"},
            {"ｺﾞ", "ゴ"},
            {"ｻﾞ", "ザ"},
            {"ｼﾞ", "ジ"},
            {"ｽﾞ", "ズ"},
            {"ｾﾞ", "ゼ"},
            {"ｿﾞ", "ゾ"},
            {"ﾀﾞ", "ダ"},
            {"ﾁﾞ", "ヂ"},
            {"ﾂﾞ", "ヅ"},
            {"ﾃﾞ", "デ"},
            {"ﾄﾞ", "ド"},
            {"ﾊﾞ", "バ"},
            {"ﾋﾞ", "ビ"},
            {"ﾌﾞ", "ブ"},
            {"ﾍﾞ", "ベ"},
            {"ﾎﾞ", "ボ"},
            {"ﾊﾟ", "パ"},
            {"ﾋﾟ", "ピ"},
            {"ﾌﾟ", "プ"},
            {"ﾍﾟ", "ペ"},
            {"ﾎﾟ", "ポ"},
            {"ｳﾞ", "ヴ"},
            {"ｱ", "ア"},
            {"ｲ", "イ"},
            {"ｳ", "ウ"},
            {"ｴ", "エ"},
            {"ｵ", "オ"},
            {"ｶ", "カ"},
            {"ｷ", "キ"},
            {"ｸ", "ク"},
            {"ｹ", "ケ"},
            {"ｺ", "コ"},
            {"ｻ", "サ"},
            {"ｼ", "シ"},
            {"ｽ", "ス"},
            {"ｾ", "セ"},
            {"ｿ", "ソ"},
            {"ﾀ", "タ"},
            {"ﾁ", "チ"},
            {"ﾂ", "ツ"},
            {"ﾃ", "テ"},
            {"ﾄ", "ト"},
            {"ﾅ", "ナ"},
            {"ﾆ", "ニ"},
            {"ﾇ", "ヌ"},
            {"ﾈ", "ネ"},
            {"ﾉ", "ノ"},
            {"ﾊ", "ハ"},
            {"ﾋ", "ヒ"},
            {"ﾌ", "フ"},
            {"ﾍ", "ヘ"},
            {"ﾎ", "ホ"},
            {"ﾏ", "マ"},
            {"ﾐ", "ミ"},
            {"ﾑ", "ム"},
            {"ﾒ", "メ"},
            {"ﾓ", "モ"},
            {"ﾔ", "ヤ"},
            {"ﾕ", "ユ"},
            {"ﾖ", "ヨ"},
            {"ﾗ", "ラ"},
            {"ﾘ", "リ"},
            {"ﾙ", "ル"},
            {"ﾚ", "レ"},
            {"ﾛ", "ロ"},
            {"ﾜ", "ワ"},
            {"ｦ", "ヲ"},
            {"ﾝ", "ン"},
            {"ｧ", "ァ"},
            {"ｨ", "ィ"},
            {"ｩ", "ゥ"},
            {"ｪ", "ェ"},
            {"ｫ", "ォ"},
            {"ｬ", "ャ"},
            {"ｭ", "ュ"},
            {"ｮ", "ョ"},
            {"ｯ", "ッ"},
            {"｡", "。"},
            {"｢", "「"},
            {"｣", "」"},
            {"､", "、"},
            {"･", "・"},
            {"ｰ", "ー"}
    };

    //半角カナを全角カナに変換するメソッド
    public String HanToZenForKKana(String str) {
        StringBuffer sb = new StringBuffer();

        // i also moves inside the loop when a two-character entry matches, so each input character
        // is consumed exactly once. An empty string returns "" and a null string throws.
        for (int i = 0; i < str.length(); i++) {
            Character charTmp = new Character(str.charAt(i));
            // Only characters from U+FF61 to U+FF9F are looked up in the table; anything outside
            // that range is copied straight through.
            if (charTmp.compareTo(new Character('\uFF61')) >= 0 &&
                    charTmp.compareTo(new Character('\uFF9F')) <= 0) {
                int j = 0;
                for (j = 0; j < kanaHanZenTbl.length; j++) {
                    if (str.substring(i).startsWith(kanaHanZenTbl[j][0])) {
                        sb.append(kanaHanZenTbl[j][1]);
                        // Skips the extra characters of the matched entry: "ｶﾞ" has length 2, so i
                        // moves one more and the ﾞ is not processed again.
                        i += kanaHanZenTbl[j][0].length() - 1;
                        break;
                    }
                }
                // j reaching the table length means no entry matched, as with a lone ﾞ or ﾟ mark,
                // so the character is kept unchanged.
                if (j >= kanaHanZenTbl.length) {
                    sb.append(charTmp);
                }
            } else {
                sb.append(charTmp);
            }
        }
        return sb.toString();
    }


}
