/*
 * Holds one timeline post. It keeps the post id and the author's android id, plus message,
 * nickname, pref, sex, year and creation time as text. It also has ad and line flags and paths for
 * the member image, an attached image, an mp3 and an mp4. Every value is stored as given, with no
 * conversion or checks.
 */
package jp.velnolor.sakurachat.func;

public class Class_item_timeline {

    private String mId;
    private String mAndroidid;
    /**
     * All of these are strings, including the creation time, which keeps whatever text form the
     * caller supplies.
     */
    private String mMsg, mNickname, mPref, mSex, mYear, mCreatetime;

    /**
     * Both flags start false until set.
     */
    private boolean mAdFlag;
    private boolean mLineFlag;



    /**
     * Path fields stay null until set, so readers must handle posts with no image, mp3 or mp4.
     */
    private String mMember_img_path;
    private String mPath_img;
    private String mPath_mp3, mPath_mp4;


    public void setId(String id){
        this.mId = id;
    }
    public String getId() {
        return mId;
    }

    public void setAndroidid(String id){
        this.mAndroidid = id;
    }
    public String getAndroidid() {
        return mAndroidid;
    }

    public void setMsg(String msg){ this.mMsg = msg; }
    public String getMsg() {
        return mMsg;
    }

    public void setNickname(String name){
        this.mNickname = name;
    }
    public String getNickname() {
        return mNickname;
    }

    public void setPref(String pref){ this.mPref = pref; }
    public String getPref() {
        return mPref;
    }

    public void setSex(String sex){ this.mSex = sex; }
    public String getSex() {
        return mSex;
    }

    public void setYear(String year){ this.mYear = year; }
    public String getYear() {
        return mYear;
    }

    public void setCreatetime(String tm){ this.mCreatetime = tm; }
    public String getCreatetime() {
        return mCreatetime;
    }

    public void setAdFlag(boolean flag){ this.mAdFlag = flag; }
    public boolean getAdFlag() {
        return mAdFlag;
    }

    public void setLineFlag(boolean flag){ this.mLineFlag = flag; }
    public boolean getLineFlag() {
        return mLineFlag;
    }




    public void setMemberImg(String path){ this.mMember_img_path = path; }
    public String getMemberImg() {
        return mMember_img_path;
    }

    public void setImage(String path){ this.mPath_img = path; }
    public String getImage() {
        return mPath_img;
    }

    public void setMp3(String path){ this.mPath_mp3 = path; }
    public String getMp3() {
        return mPath_mp3;
    }

    public void setMp4(String path){ this.mPath_mp4 = path; }
    public String getMp4() {
        return mPath_mp4;
    }

}
