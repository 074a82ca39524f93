/*
 * Plain holder for one member entry: profile text, thumbnail URL, time, android id, an ad flag, a
 * line flag, and an error flag with an error code. Values are stored exactly as given, with no
 * trimming or checks, unlike the chat item's setters.
 */
package jp.velnolor.sakurachat.func;

public class Class_item_member {

    private boolean mLineFlag;
    private boolean mAdFlag;
    private String mUrl;
    private String mNickname;
    private String mMsg,mAddMsg;
    private String mSex, mArea, mYear, mCountry;
    /**
     * Boxed, so getTime returns null until setTime is called. The boolean flags start false and
     * the error code starts at 0.
     */
    private Long mTm;
    private String mAndroidid;
    /**
     * The error flag and error code are set separately; setting one never changes the other.
     */
    private boolean mErrorflag;
    private int mErrorcode;

    public void setThumbnail(String url){
        this.mUrl = url;
    }
    public String getThumbnail() {
        return mUrl;
    }

    public void setNickname(String nickname){
        this.mNickname = nickname;
    }
    public String getNickname() { return mNickname; }

    public void setMsg(String msg){
        this.mMsg = msg;
    }
    public String getMsg() {
        return mMsg;
    }

    public void setAddMsg(String msg){
        this.mAddMsg = msg;
    }
    public String getAddMsg() {
        return mAddMsg;
    }

    public void setSex(String sex){
        this.mSex = sex;
    }
    public String getSex() {
        return mSex;
    }

    public void setArea(String area){
        this.mArea = area;
    }
    public String getArea() {
        return mArea;
    }

    public void setYear(String year){
        this.mYear = year;
    }
    public String getYear() {
        return mYear;
    }

    public void setCountry(String country){
        this.mCountry = country;
    }
    public String getCountry() {
        return mCountry;
    }

    public void setAndroidid(String androidid){
        this.mAndroidid = androidid;
    }
    public String getAndroidid() {
        return mAndroidid;
    }

    public void setTime(Long time){
        this.mTm = time;
    }
    public Long getTime() {
        return mTm;
    }

    public void setAdFlag(boolean flag){
        this.mAdFlag = flag;
    }
    public boolean getAdFlag() {
        return mAdFlag;
    }

    public void setErrorFlag(boolean flag){
        this.mErrorflag = flag;
    }
    public boolean getErrorFlag() { return mErrorflag; }

    public void setErrorCode(int code){
        this.mErrorcode = code;
    }
    public int getErrorCode() { return mErrorcode; }

    public void setLineFlag(boolean flag){
        this.mLineFlag = flag;
    }
    public boolean getLineFlag() { return mLineFlag; }

}
