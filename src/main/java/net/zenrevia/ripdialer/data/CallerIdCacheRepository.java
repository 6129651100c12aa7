/*
 * Stores caller ids in the SQLite table caller_id_cache and returns them with an extra entry from
 * SimHelper at the head. replaceAll wipes the table, writes the given list and publishes
 * CALLER_IDS_CHANGED; getAll reads every row fresh, and getAllForBlueList and getById build on
 * getAll. Nothing is held in memory, so each read opens, queries and closes the database.
 */
package net.zenrevia.ripdialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.AppEvents;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.SimHelper;

public class CallerIdCacheRepository {
    private final Context mContext;
    private final DialerDbHelper mDialerDbHelper;
    private final SimHelper mSimHelper;

    public CallerIdCacheRepository(Context context) {
        mContext = context;
        mDialerDbHelper = new DialerDbHelper(context);
        mSimHelper = new SimHelper(context);
    }

    public List<DialerCallerId> getAll() {
        String[] projection = {
                "id",
                "name",
                "number",
                "def",};

        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "caller_id_cache",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        List<DialerCallerId> callerIdCache = new ArrayList<>();

        // Rows come back in whatever order SQLite yields them, since no ORDER BY is given; an
        // empty table skips the loop.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int idColumnIndex = cursor.getColumnIndex("id");
            // id is read as text and parsed, so a null or non-numeric value makes Integer.valueOf
            // throw NumberFormatException.
            int id = Integer.valueOf(cursor.getString(idColumnIndex));

            int callerIdNameColumnIndex = cursor.getColumnIndex("name");
            String callerIdName = cursor.getString(callerIdNameColumnIndex);

            int callerIdNumberColumnIndex = cursor.getColumnIndex("number");
            String callerIdNumber = cursor.getString(callerIdNumberColumnIndex);

            int defaultColumnIndex = cursor.getColumnIndex("def");
            String defaultColumn = cursor.getString(defaultColumnIndex);
            int defaultNum = Integer.valueOf(defaultColumn);
            boolean isDefault = false;
            // Only def equal to 1 marks the default; 0, 2 or any other number gives false.
            if (defaultNum==1) {
                isDefault = true;
            }

            DialerCallerId callerId = new DialerCallerId(id, callerIdName, callerIdNumber, isDefault);
            callerIdCache.add(callerId);

            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        // The SimHelper entry is inserted after the database is closed and lands at index 0, so
        // the list is never empty even when the table is.
        callerIdCache.add(0, mSimHelper.getCallerId());

        return callerIdCache;
    }

    public List<DialerCallerId> getAllForBlueList() {
        List<DialerCallerId> list = getAll();
        // Index 1 is valid because getAll returns at least the SimHelper entry; e.g. cached A, B
        // yields SimHelper entry, hide entry (id -1, empty number), A, B.
        list.add(1, new DialerCallerId(-1, mContext.getString(R.string.hide_your_number), "", false));
        return list;
    }

    /**
     * Linear search over a fresh getAll, so the SimHelper entry can match but the -1 hide entry
     * cannot; returns the first match or null.
     */
    public DialerCallerId getById(int id){
        List<DialerCallerId> callerIds = getAll();
        for (DialerCallerId callerId : callerIds){
            if(callerId.getId()==id){
                return callerId;
            }
        }
        return null;
    }

    /**
     * Every row is deleted before inserting, so an empty list clears the table; the event goes out
     * only after the database is closed, so a subscriber that re-reads sees the new rows.
     */
    public void replaceAll(List<DialerCallerId> callerIdCache){
        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();

        db.delete("caller_id_cache", null,null);

        ContentValues cv;
        for (DialerCallerId callerId : callerIdCache) {
            cv = new ContentValues();
            cv.put("id", callerId.getId());
            cv.put("name", callerId.getName());
            cv.put("number", callerId.getNumber());
            cv.put("def", callerId.getDefault());
            db.insert("caller_id_cache", null, cv);
        }

        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.CALLER_IDS_CHANGED, this, data);
    }

}
