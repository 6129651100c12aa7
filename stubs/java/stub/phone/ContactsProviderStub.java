/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a small SQLite database whose tables and views carry the real provider's column names.
 * It answers the URIs the app reads: contacts (by id, by lookup key, by lookup key and id), data,
 * data/phones, phone_lookup/NUMBER, groups and groups_summary. Contacts have no photo
 * (photo_uri stays null). Tests and the start command put contacts and groups in through the
 * static members; the app only reads.
 */
package stub.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACT_LOOKUP_ID = 4;
    private static final int DATA = 5;
    private static final int DATA_ID = 6;
    private static final int PHONES = 7;
    private static final int PHONE_LOOKUP = 8;
    private static final int GROUPS = 9;
    private static final int GROUPS_SUMMARY = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    private Db mDb;

    @Override
    public boolean onCreate() {
        mDb = new Db(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] args = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_ID:
                table = "contacts";
                where = "_id=?";
                args = new String[]{uri.getLastPathSegment()};
                break;
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                table = "contacts";
                where = "lookup=?";
                // Both lookup forms match by the key alone; the id segment of
                // contacts/lookup/KEY/ID is ignored here, while the real provider also uses that
                // id.
                args = new String[]{uri.getPathSegments().get(2)};
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                where = "_id=?";
                args = new String[]{uri.getLastPathSegment()};
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype=?";
                args = new String[]{Phone.CONTENT_ITEM_TYPE};
                break;
            case PHONE_LOOKUP:
                // Loose match as on a phone: equal digits, or the same last 7 digits.
                String digits = normalize(uri.getLastPathSegment());
                table = "view_phone_lookup";
                where = "normalized_number=? OR (length(?)>=7 AND substr(normalized_number,-7)=substr(?,-7))";
                args = new String[]{digits, digits, digits};
                break;
            case GROUPS:
                table = "groups";
                break;
            case GROUPS_SUMMARY:
                table = "view_groups_summary";
                break;
            default:
                return null;
        }
        // No notification URI is set on the cursor, so, unlike the real provider, its cursors are
        // not told of changes.
        return mDb.getReadableDatabase().query(table, projection,
                DatabaseUtils.concatenateWhere(where, selection),
                selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs),
                null, null, sortOrder);
    }

    /**
     * Always null here, unlike the real provider, which returns the MIME type of contact, data and
     * group URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Ignores the values and stores nothing, unlike the real provider, which inserts rows;
     * contacts come in only through the static methods below.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Deletes nothing and reports zero rows, unlike the real provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Updates nothing and reports zero rows, unlike the real provider.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Adds a contact with one number (type: a Phone.TYPE_* value) in the named groups, made if missing; returns its lookup key. */
    public static String addContact(Context context, String name, String number, int phoneType, String... groupTitles) {
        Db db = new Db(context);
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("display_name", name);
        cv.put("has_phone_number", 0);
        long id = w.insert("contacts", null, cv);
        String lookupKey = "0r" + id + "-stub";
        cv = new ContentValues();
        cv.put("lookup", lookupKey);
        w.update("contacts", cv, "_id=?", new String[]{String.valueOf(id)});
        for (String title : groupTitles) {
            String groupId = DatabaseUtils.stringForQuery(w,
                    "SELECT coalesce(min(_id), -1) FROM groups WHERE title=? AND deleted=0", new String[]{title});
            if (groupId.equals("-1")) {
                groupId = addGroup(context, title);
            }
            cv = new ContentValues();
            cv.put("contact_id", id);
            cv.put("mimetype", GroupMembership.CONTENT_ITEM_TYPE);
            cv.put("data1", groupId);
            w.insert("data", null, cv);
        }
        db.close();
        addNumber(context, lookupKey, number, phoneType);
        return lookupKey;
    }

    /** Gives the contact one more number (type: a Phone.TYPE_* value). */
    public static void addNumber(Context context, String lookupKey, String number, int phoneType) {
        Db db = new Db(context);
        SQLiteDatabase w = db.getWritableDatabase();
        String id = DatabaseUtils.stringForQuery(w, "SELECT _id FROM contacts WHERE lookup=?", new String[]{lookupKey});
        ContentValues cv = new ContentValues();
        cv.put("contact_id", id);
        cv.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        cv.put("data1", number);
        cv.put("data2", phoneType);
        cv.put("data4", normalize(number));
        w.insert("data", null, cv);
        cv = new ContentValues();
        cv.put("has_phone_number", 1);
        w.update("contacts", cv, "_id=?", new String[]{id});
        db.close();
    }

    /** Adds a contact group of the phone's account; returns its id. */
    public static String addGroup(Context context, String title) {
        Db db = new Db(context);
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("account_name", "phone");
        cv.put("account_type", "stub.phone.account");
        cv.put("deleted", 0);
        long id = db.getWritableDatabase().insert("groups", null, cv);
        db.close();
        return String.valueOf(id);
    }

    /** Removes every contact and group. */
    public static void clear(Context context) {
        Db db = new Db(context);
        SQLiteDatabase w = db.getWritableDatabase();
        w.delete("data", null, null);
        w.delete("contacts", null, null);
        w.delete("groups", null, null);
        db.close();
    }

    /** Digits only, with a leading '+' kept, as the phone compares numbers. */
    private static String normalize(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "stub_contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                    + " display_name TEXT, photo_uri TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " account_name TEXT, account_type TEXT, deleted INTEGER)");
            db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.contact_id AS contact_id,"
                    + " mimetype, data1, data2, data3, data4, lookup, display_name, photo_uri, has_phone_number"
                    + " FROM data JOIN contacts ON contacts._id = data.contact_id");
            db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contacts._id AS _id, lookup, display_name,"
                    + " photo_uri, has_phone_number, data1 AS number, data2 AS type,"
                    + " data3 AS label, data4 AS normalized_number"
                    + " FROM data JOIN contacts ON contacts._id = data.contact_id"
                    + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            String members = " FROM data JOIN contacts ON contacts._id = data.contact_id"
                    + " WHERE mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = groups._id";
            db.execSQL("CREATE VIEW view_groups_summary AS SELECT groups.*,"
                    + " (SELECT count(*)" + members + ") AS summ_count,"
                    + " (SELECT count(*)" + members + " AND has_phone_number = 1) AS summ_phones"
                    + " FROM groups");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
