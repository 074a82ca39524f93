/*
 * Wraps DatabaseHelper and opens the writable database on every call, for reads as well. The
 * profile table is a name-to-text store: the getters turn missing or NULL values into "" or 0, and
 * the setters write with INSERT OR REPLACE. The chat and call tables hold one row per party keyed
 * by android_id, which upsert maintains.
 */
package jp.velnolor.sakurachat.func;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import jp.velnolor.sakurachat.DatabaseHelper;

/**
 * 端末内DB (profile, chat, call)
 * Profile values are text; a NULL value reads as "" or 0, because fresh rows start NULL.
 */
public class Class_sqlite {

    private DatabaseHelper helper;

    public Class_sqlite(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * プロフィールの値 (NULLは "")
     */
    public String getSqlString(String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT val FROM profile WHERE name = ?", new String[]{name});
        try {
            // No matching row and a NULL val both fall through to "".
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return "";
    }

    /**
     * プロフィールの値を数値で (NULLや数値でないときは 0)
     */
    public Integer getSqlInt(String name) {
        try {
            // The text is trimmed first, so " 30 " gives 30. "" or "abc" throws
            // NumberFormatException and gives 0.
            return Integer.valueOf(getSqlString(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rules as getSqlInt, for values wider than int, such as a time stored in seconds.
     */
    public long getSqlLong(String name) {
        try {
            return Long.parseLong(getSqlString(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * プロフィール保存 (値, 名前の順)
     */
    public void setSqlProfile(String val, String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The arguments are reordered into (name, val) to match the column list.
        db.execSQL("INSERT OR REPLACE INTO profile (name,val) VALUES (?,?)", new Object[]{name, val});
    }

    public void setSqlProfile(long val, String name) {
        setSqlProfile(String.valueOf(val), name);
    }

    /**
     * チャット履歴 (相手ごとに1行、時刻はミリ秒)
     */
    public void setChat(String android_id, String nickname, String msg) {
        ContentValues values = new ContentValues();
        values.put("nickname", nickname);
        values.put("last_msg", msg);
        // Milliseconds since the epoch. Each new message to the same party replaces the row's time
        // and last message.
        values.put("createtime", new Date().getTime());
        upsert("chat", android_id, values);
    }

    /**
     * 通話履歴 (peerIdは "端末ID_性別_年代"、性別・年代は表示名で保存、相手ごとに1行、時刻はミリ秒)
     * The table has no column for the direction, so incoming is not stored.
     */
    public void setCall(String peerId, boolean incoming) {
        // For "devB_2_3", parts is ["devB", "2", "3"]. The row is keyed by devB, and sex and year
        // hold Class_additional's labels for 2 and 3. An id without "_" gives one part: the whole
        // id becomes the key and both labels are "".
        String[] parts = peerId.split("_");
        ContentValues values = new ContentValues();
        Class_additional additional = new Class_additional();
        values.put("sex", parts.length > 1 ? additional.sex(parts[1]) : "");
        values.put("year", parts.length > 2 ? additional.year(parts[2]) : "");
        values.put("createtime", new Date().getTime());
        // Repeated calls from one party update a single row, so the history has one line per party
        // with the latest time.
        upsert("call", parts[0], values);
    }

    // 更新して、なければ追加
    private void upsert(String table, String android_id, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // update returns the number of rows changed, and insert runs only when it is 0. android_id
        // is added to the values only for the insert, because the update already targets that key.
        if (db.update(table, values, "android_id = ?", new String[]{android_id}) == 0) {
            values.put("android_id", android_id);
            db.insert(table, null, values);
        }
    }
}
