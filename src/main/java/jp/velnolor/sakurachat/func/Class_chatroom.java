/*
 * Builds a room name from two Android IDs by sorting them, so both users get the same name;
 * getRoom needs at least two IDs added.
 */
package jp.velnolor.sakurachat.func;

import java.util.ArrayList;
import java.util.Collections;

public class Class_chatroom {

    ArrayList list = new ArrayList();
   //android_idの追加
    public void setAndroidid(String android_id){
        list.add(android_id);
    }
    //ルーム名
    public String getRoom(){
        Collections.sort(list);
        return (String) list.get(0)+"_"+(String) list.get(1);
    }
    public void RoomClass()
    {
    }
}
