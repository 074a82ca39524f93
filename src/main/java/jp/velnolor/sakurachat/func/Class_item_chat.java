/*
 * Holds one chat message: sender id, name, text, file name, voice and a timestamp.
 */
package jp.velnolor.sakurachat.func;

import java.util.Date;

public class Class_item_chat {

    private String androidid;
    private String name;
    private String msg;
    private String filename;
    private String voice;
    /**
     * Stays 0 until setTime is called.
     */
    private long time;

    /**
     * Each string setter trims its argument, so a null argument throws instead of being stored.
     */
    public void setAndroidid(String androidid) {
        this.androidid = androidid.trim();
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public void setMsg(String msg) {
        this.msg = msg.trim();
    }

    public void setFilename(String filename) {
        this.filename = filename.trim();
    }

    public void setVoice(String voice) {
        this.voice = voice.trim();
    }

    /**
     * Stamps the item with the current clock in milliseconds since the epoch instead of taking a
     * value from the caller.
     */
    public void setTime() {
        Date date = new Date();
        this.time = date.getTime();
    }

    public String getAndroidid(){
        return this.androidid;
    }

    public String getName(){
        return this.name;
    }

    public String getMsg(){
        return this.msg;
    }

    public String getFilename(){
        return this.filename;
    }

    public String getVoice(){
        return this.voice;
    }

    public long getTime(){
        return this.time;
    }

}
