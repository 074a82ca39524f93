package jp.velnolor.sakurachat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.util.Log;

/**
 * One schema serves every version. onUpgrade reruns onCreate, so each statement must be safe to
 * repeat: IF NOT EXISTS, INSERT OR IGNORE, and column checks before ALTER.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    private static final String DB_NAME = "sakura.chat.db";
    /**
     * Raising this makes existing installs run onUpgrade. SQLiteOpenHelper's default onDowngrade
     * throws, so it must never be lowered.
     */
    private static final int DB_VER    = 106;
    
    public DatabaseHelper(Context c){
        super(c, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String profileSql = "";
        profileSql += "create table IF NOT EXISTS profile (";
        profileSql += "name text primary key,";
        profileSql += "val text";
        profileSql += ")";

        db.execSQL(profileSql);
        
        // Rows added with only a name start with val NULL. OR IGNORE keeps stored values when this
        // reruns.
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('picture')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('nickname')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('msg')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('pref')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('pref2')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('sex')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('year')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('length')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('blood_type')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('income')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('sake')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('tabako')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('taike')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('holiday')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('android_id')");
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('doui')");
        
        // These defaults apply only when the row is absent, so an upgrade never resets a user's
        // setting.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_vibration','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_sound','50')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_vibration','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_sound','50')");
        // Stores the device's default ringtone URI at the time the row is first created.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_sound_path','"+ RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()+"')");
        
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('country')");    
        
        // 検索設定用の項目
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('search_country')"); 
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('search_sex')"); 
        
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('call_status','1')");
        // The value is in seconds, one hour before now. For example, 10,000,000 ms becomes 10,000
        // − 3,600 = 6,400.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('call_lastaction','"+(System.currentTimeMillis()/1000-3600)+"')");
        
        String chatSql = "";
        chatSql += "create table IF NOT EXISTS chat (";
        chatSql += "android_id text primary key not null ,";
        chatSql += "nickname text,";
        chatSql += "last_msg text,";
        chatSql += "createtime integer";
        chatSql += ")";
        db.execSQL(chatSql);
        
        Cursor mCursor=null;
        try { 
            // LIMIT 0 fetches only the column names. A missing year column means all three columns
            // are absent, since they are always added together.
            mCursor = db.rawQuery("SELECT * FROM chat LIMIT 0", null);    
            if (mCursor.getColumnIndex("year") == -1) {
                db.execSQL("ALTER TABLE chat ADD COLUMN year text");
                db.execSQL("ALTER TABLE chat ADD COLUMN area text");
                db.execSQL("ALTER TABLE chat ADD COLUMN sex  text");
            }
            mCursor.close();
        } catch (Exception se) {
        }
        
        
        String favoriteSql = "";
        favoriteSql += "create table IF NOT EXISTS favorite (";
        favoriteSql += "android_id text primary key not null ,";
        favoriteSql += "nickname text,";
        favoriteSql += "last_msg text,";
        favoriteSql += "createtime integer";
        favoriteSql += ")";
        db.execSQL(favoriteSql);
        
        try { 
            mCursor = db.rawQuery("SELECT * FROM favorite LIMIT 0", null);  
            Log.d("mCursor.getColumnIndex",mCursor.getColumnIndex("year")+"");
            if (mCursor.getColumnIndex("year") == -1) {
                db.execSQL("ALTER TABLE favorite ADD COLUMN year text");
                db.execSQL("ALTER TABLE favorite ADD COLUMN area text");
                db.execSQL("ALTER TABLE favorite ADD COLUMN sex  text");
            }
            mCursor.close();
        } catch (Exception se) {
        }
        
        String callSql = "";
        // This table is created with year, area and sex already, so it needs no column check.
        callSql += "create table IF NOT EXISTS call (";
        callSql += "android_id text primary key not null ,";
        callSql += "nickname text,";
        callSql += "year text,";
        callSql += "area text,";
        callSql += "sex text,";
        callSql += "last_msg text,";
        callSql += "createtime integer";
        callSql += ")";
        db.execSQL(callSql);
        
        String limitMemberSql = "";
        limitMemberSql += "create table IF NOT EXISTS limit_member (";
        limitMemberSql += "val text primary key not null ";
        limitMemberSql += ")";
        db.execSQL(limitMemberSql);
        
        String limitPictureSql = "";
        limitPictureSql += "create table IF NOT EXISTS limit_picture (";
        limitPictureSql += "val text primary key not null ";
        limitPictureSql += ")";
        db.execSQL(limitPictureSql);
        
        String blockSql = "";
        blockSql += "create table IF NOT EXISTS block (";
        blockSql += "android_id text primary key not null ";
        blockSql += ")";
        db.execSQL(blockSql);
        
        
        String voiceSql = "";
        voiceSql += "create table IF NOT EXISTS voice (";
        // AUTOINCREMENT ids are never reused, even after rows are deleted.
        voiceSql += "id integer primary key autoincrement,  ";
        voiceSql += "type text not null,  ";
        voiceSql += "path text, ";
        voiceSql += "size integer default 0, ";
        voiceSql += "time integer default 0, ";
        voiceSql += "createtime integer";
        voiceSql += ")";
        db.execSQL(voiceSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored. Every upgrade just replays the idempotent onCreate.
        onCreate(db);
    }
}
