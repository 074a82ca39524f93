/*
 * Maps a purchase item id to the points it grants; any id not listed gives 0.
 */
package jp.velnolor.sakurachat.func;

public class Class_item_point {

    public Integer item_point(String item){

        String item_result = item;

        Integer temp_point = 0;
        // Amounts need not match the id: "sakura_3000" grants 3150. A null id throws, because a
        // switch on a String dereferences it.
        switch (item_result) {
            case "sakura_1000":
                temp_point = 1000;
                break;
            case "sakura_3000":
                temp_point = 3150;
                break;
            case "sakura_5000":
                temp_point = 5500;
                break;
            case "sakura_10000":
                temp_point = 12000;
                break;
            default:
                break;
        }

        return temp_point;
    }

}
