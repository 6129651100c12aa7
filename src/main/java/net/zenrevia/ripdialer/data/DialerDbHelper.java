package net.zenrevia.ripdialer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The dialer's local database: caller-ID cache, blue list, white list, group grey list and news
 * notifications.
 */
public class DialerDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ripdialer.db";
    private static final int DATABASE_VERSION = 1;

    public DialerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. onUpgrade changes nothing, so
        // existing databases keep the schema they were created with.
        db.execSQL("CREATE TABLE caller_id_cache (id INTEGER, name TEXT, number TEXT, def INTEGER)");
        // UNIQUE means a contact key can appear at most once in each list.
        db.execSQL("CREATE TABLE blue_list (id_caller_id INTEGER, contact_key TEXT UNIQUE)");
        db.execSQL("CREATE TABLE white_list (contact_key TEXT UNIQUE)");
        db.execSQL("CREATE TABLE group_grey_list (group_id TEXT UNIQUE)");
        db.execSQL("CREATE TABLE notifications (id TEXT PRIMARY KEY, time INTEGER, data TEXT, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties every table except the grey lists (white list and group grey list).
     */
    public void deleteTablesExceptGreylist(SQLiteDatabase db) {
        // A null where clause removes every row; the tables themselves stay.
        db.delete("caller_id_cache", null, null);
        db.delete("blue_list", null, null);
        db.delete("notifications", null, null);
    }
}
