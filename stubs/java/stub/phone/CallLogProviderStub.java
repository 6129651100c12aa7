/*
 * Stand-in for the phone's call log provider (authority call_log, CallLog.Calls.CONTENT_URI),
 * which Robolectric lacks: a small SQLite table with the real provider's column names. The phone
 * writes a row for each call it places (tests and the start command insert them through the
 * ContentResolver, as the phone would); queries, updates and deletes take the caller's selection
 * and sort order, and every change notifies the observers of the URI (an update or delete that
 * matched no row notifies none, as the real provider).
 */
package stub.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProviderStub extends ContentProvider {
    private static final int CALLS = 1;
    private static final int CALL_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
    }

    private Db mDb;

    @Override
    public boolean onCreate() {
        mDb = new Db(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            return null;
        }
        // No READ_CALL_LOG check is made here; the phone's call log provider requires that
        // permission.
        return mDb.getReadableDatabase().query("calls", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder,
                uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
    }

    @Override
    public String getType(Uri uri) {
        // Null here; the phone's call log provider gives the calls directory or item MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.getWritableDatabase().insert("calls", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.getWritableDatabase().delete("calls", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.getWritableDatabase().update("calls", values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String where(Uri uri, String selection) {
        return MATCHER.match(uri) == CALL_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CALL_ID) {
            return selectionArgs;
        }
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "stub_calllog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " presentation INTEGER DEFAULT 1, date INTEGER, duration INTEGER, type INTEGER,"
                    + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
                    + " is_read INTEGER, geocoded_location TEXT, normalized_number TEXT, formatted_number TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
