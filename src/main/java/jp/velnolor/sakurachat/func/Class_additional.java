/*
 * Converts profile codes to display labels and back: sex and year turn stored codes into Japanese
 * labels, rsex and ryear reverse them. Any unknown input yields the dash placeholder, and a null
 * argument throws NullPointerException from the string switch. Each call overwrites the shared
 * result field, so one instance should not serve several threads at once.
 */
package jp.velnolor.sakurachat.func;

import android.util.Log;

public class Class_additional {
    private String year;
    private String result;

    //性別
    public String sex(String sex_int) {
        Log.d("sex",""+sex_int);
        // Code 1 maps to the male label and 2 to the female label.
        switch (sex_int) {
            case "1":
                result = "男性";
                break;
            case "2":
                result = "女性";
                break;
            default:
                result = "―";
                break;
        }
        return result;
    }
    //性別
    public String rsex(String sex_str) {
        // Exact inverse of sex for the two labels; the dash from sex comes back as the dash, not
        // as a code.
        switch (sex_str) {
            case "男性":
                result = "1";
                break;
            case "女性":
                result = "2";
                break;
            default:
                result = "―";
                break;
        }
        return result;
    }
    //年齢
    public String year(String year_int) {
        Log.d("year",""+year_int);
        // Codes 1 to 10 pick age bands in rising order, e.g. "4" gives the 30 to 34 band; codes
        // above 10 fall to the dash.
        switch (year_int) {
            case "1":
                result = "18歳～20歳";
                break;
            case "2":
                result = "20歳～24歳";
                break;
            case "3":
                result = "25歳～29歳";
                break;
            case "4":
                result = "30歳～34歳";
                break;
            case "5":
                result = "35歳～39歳";
                break;
            case "6":
                result = "40歳～44歳";
                break;
            case "7":
                result = "45歳～49歳";
                break;
            case "8":
                result = "50歳～59歳";
                break;
            case "9":
                result = "60歳～69歳";
                break;
            case "10":
                result = "70歳～";
                break;
            default:
                result = "―";
                break;
        }
        return result;
    }
    //年齢
    public String ryear(String year_str) {
        // Must use the very same label strings as year, including the full-width tilde, for a
        // round trip such as "30歳～34歳" back to "4".
        switch (year_str) {
            case "18歳～20歳":
                result = "1";
                break;
            case "20歳～24歳":
                result = "2";
                break;
            case "25歳～29歳":
                result = "3";
                break;
            case "30歳～34歳":
                result = "4";
                break;
            case "35歳～39歳":
                result = "5";
                break;
            case "40歳～44歳":
                result = "6";
                break;
            case "45歳～49歳":
                result = "7";
                break;
            case "50歳～59歳":
                result = "8";
                break;
            case "60歳～69歳":
                result = "9";
                break;
            case "70歳～":
                result = "10";
                break;
            default:
                result = "―";
                break;
        }
        return result;
    }
}
