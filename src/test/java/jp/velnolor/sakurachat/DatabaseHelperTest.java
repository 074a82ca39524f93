/*
 * Checks on a fresh Robolectric application that DatabaseHelper creates the profile table with its
 * seeded rows and seven empty tables, then that onUpgrade from 105 to 106 leaves a value the user
 * changed in place.
 */
package jp.velnolor.sakurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's local database: tables and the seeded profile rows of a fresh install, and an upgrade keeping them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Reads the val column of the profile row with this name; the row must exist, because
     * moveToFirst's result is not checked before getString.
     */
    private static String val(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("SELECT val FROM profile WHERE name=?", new String[]{name})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void freshInstallSeedsProfileAndUpgradeKeepsUserValues() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // The nickname row is seeded but holds no value, while notification and its call sound
        // start at 1 and 50.
        assertNull(val(db, "nickname"));
        assertEquals("1", val(db, "notification"));
        assertEquals("50", val(db, "notification_call_sound"));
        for (String table : new String[]{"chat", "favorite", "call", "limit_member", "limit_picture", "block", "voice"}) {
            try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
                c.moveToFirst();
                assertEquals(table, 0, c.getInt(0));
            }
        }
        try (Cursor c = db.rawQuery("SELECT * FROM chat", null)) {
            assertEquals(7, c.getColumnCount());   // year, area and sex added to the old shape
        }

        // Setting notification to 0 first makes the check after the upgrade fail if upgrading
        // reseeds the default 1.
        db.execSQL("UPDATE profile SET val=? WHERE name=?", new Object[]{"0", "notification"});
        helper.onUpgrade(db, 105, 106);
        assertEquals("0", val(db, "notification"));
        helper.close();
    }
}
