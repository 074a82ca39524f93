/*
 * Holds one recording entry and can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor carry id, file, recording time, creation time and ad
 * flag, in that order.
 */
package jp.velnolor.sakurachat.func;

import android.os.Parcel;
import android.os.Parcelable;

public class Class_item_rec implements Parcelable {

    Integer mId;
    String mType;
    String mFile;
    Integer mRecordingtime;
    Long mCreatetime;
    Long mSize;

    Integer mAdFlag;


    public Class_item_rec(){

    }

    public void setId(Integer id){
        this.mId = id;
    }
    public Integer getId() {
        return mId;
    }

    public void setType(String type){
        this.mType = type;
    }
    public String getType(){ return mType; }

    public void setFile(String file){
        this.mFile = file;
    }
    public String getFile(){ return mFile; }

    public void setRecordingtime(Integer recordingtime){
        this.mRecordingtime = recordingtime;
    }
    public Integer getRecordingtime(){ return mRecordingtime; }

    public void setCreatetime(Long createtime){
        this.mCreatetime = createtime;
    }
    public Long getCreatetime(){ return mCreatetime; }

    public void setSize(Long size){
        this.mSize = size;
    }
    public Long getSize(){ return mSize; }

    public void setAdFlag(Integer adFlag){
        this.mAdFlag = adFlag;
    }
    public Integer getAdFlag(){ return mAdFlag; }


    /**
     * Lets Android rebuild single instances and arrays of them from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Class_item_rec> CREATOR
            = new Parcelable.Creator<Class_item_rec>() {
        @Override
        public Class_item_rec createFromParcel(Parcel in) {
            return new Class_item_rec(in);
        }

        @Override
        public Class_item_rec[] newArray(int size) {
            return new Class_item_rec[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    public Class_item_rec(Parcel in){
        mId = in.readInt();
        mFile = in.readString();
        mRecordingtime = in.readInt();
        mCreatetime = in.readLong();
        mAdFlag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mFile);
        dest.writeInt(mRecordingtime);
        dest.writeLong(mCreatetime);
        dest.writeInt(mAdFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
