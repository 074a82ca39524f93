/*
 * Creates the chat app's local SQLite database. It holds a name/value profile table seeded with
 * setting keys, plus tables for chats, favorites, calls, two limit lists, a block list and voice
 * records. onUpgrade simply reruns onCreate. That works because every table uses IF NOT EXISTS and
 * every seed row uses INSERT OR IGNORE, so a rerun keeps existing rows and values and only adds
 * missing tables, keys and columns.
 */
package jp.velnolor.sakurachat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper{
    private static final String DB_NAME = "sakura.chat.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which rebuilds missing parts
     * through onCreate.
     */
    private static final int DB_VER    = 106;
    
    public DatabaseHelper(Context c){
        super(c, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each setting key appears at most once and INSERT OR IGNORE
        // can be repeated safely.
        String sql1 = "";
        sql1 += "create table IF NOT EXISTS profile (";
        sql1 += "name text primary key,";
        sql1 += "val text";
        sql1 += ")";

        db.execSQL(sql1);
        
        // These keys are created with a null val, so readers get null until a value is saved.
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
        
        // These defaults are written only when the key is missing, so an upgrade keeps any value
        // the user already changed.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_vibration','1')");
        // Stored as the text '50', like every val in this table.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_sound','50')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_vibration','1')");
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_sound','50')");
        // The device's default ringtone URI is read once, when the row is first inserted.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('notification_call_sound_path','"+ RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()+"')");
        
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('country')");    
        
        // 検索設定用の項目
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('search_country')"); 
        db.execSQL("INSERT OR IGNORE INTO profile (name) VALUES ('search_sex')"); 
        
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('call_status','1')");
        // Stores seconds since the epoch minus one hour. For example, 1,700,000,000,000 ms becomes
        // 1,700,000,000 − 3600 = 1,699,996,400.
        db.execSQL("INSERT OR IGNORE INTO profile (name,val) VALUES ('call_lastaction','"+(System.currentTimeMillis()/1000-3600)+"')");
        
        String sql2 = "";
        sql2 += "create table IF NOT EXISTS chat (";
        sql2 += "android_id text primary key not null ,";
        sql2 += "nickname text,";
        sql2 += "last_msg text,";
        sql2 += "createtime integer";
        sql2 += ")";
        db.execSQL(sql2);
        
        // A LIMIT 0 query returns no rows but still exposes the column names. An index of -1 for
        // year means the table predates the extra columns, so year, area and sex are added
        // together.
        Cursor mCursor=null;
        try { 
            mCursor = db.rawQuery("SELECT * FROM chat LIMIT 0", null);    
            if (mCursor.getColumnIndex("year") == -1) {
                db.execSQL("ALTER TABLE chat ADD COLUMN year text");
                db.execSQL("ALTER TABLE chat ADD COLUMN area text");
                db.execSQL("ALTER TABLE chat ADD COLUMN sex  text");
            }
            mCursor.close();
        } catch (Exception se) {
        }
        
        
        String sql3 = "";
        sql3 += "create table IF NOT EXISTS favorite (";
        sql3 += "android_id text primary key not null ,";
        sql3 += "nickname text,";
        sql3 += "last_msg text,";
        sql3 += "createtime integer";
        sql3 += ")";
        db.execSQL(sql3);
        
        try { 
            // Same column check and upgrade as for chat, applied to favorite.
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
        
        String sql4 = "";
        // call is created with year, area and sex from the start, so it needs no ALTER step.
        sql4 += "create table IF NOT EXISTS call (";
        sql4 += "android_id text primary key not null ,";
        sql4 += "nickname text,";
        sql4 += "year text,";
        sql4 += "area text,";
        sql4 += "sex text,";
        sql4 += "last_msg text,";
        sql4 += "createtime integer";
        sql4 += ")";
        db.execSQL(sql4);
        
        // A single primary-key column makes this table a set of unique strings.
        String sql5 = "";
        sql5 += "create table IF NOT EXISTS limit_member (";
        sql5 += "val text primary key not null ";
        sql5 += ")";
        db.execSQL(sql5);
        
        // Also a set of unique strings, separate from limit_member.
        String sql6 = "";
        sql6 += "create table IF NOT EXISTS limit_picture (";
        sql6 += "val text primary key not null ";
        sql6 += ")";
        db.execSQL(sql6);
        
        // Each blocked android_id is stored at most once.
        String sql7 = "";
        sql7 += "create table IF NOT EXISTS block (";
        sql7 += "android_id text primary key not null ";
        sql7 += ")";
        db.execSQL(sql7);
        
        
        // Rows get autoincrement ids, and size and time default to 0 when left out.
        String sql8 = "";
        sql8 += "create table IF NOT EXISTS voice (";
        sql8 += "id integer primary key autoincrement,  ";
        sql8 += "type text not null,  ";
        sql8 += "path text, ";
        sql8 += "size integer default 0, ";
        sql8 += "time integer default 0, ";
        sql8 += "createtime integer";
        sql8 += ")";
        db.execSQL(sql8);
    }

    /**
     * The old and new versions are ignored, so every upgrade goes through the same idempotent
     * onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
