/*
 * Keeps three SQLite tables and joins them on read with phone contacts and the caller id cache:
 * blue_list maps a contact lookup key to a caller id, white_list holds contact keys,
 * group_grey_list holds group ids. When written through these methods a contact sits in at most
 * one of blue_list and white_list, because each insert first deletes it from the other, and adding
 * a grey group removes its members from blue_list. Every write opens and closes its own database
 * handle, then publishes on the EventAggregator singleton with an empty Bundle, so one call can
 * fire several events.
 */
package net.zenrevia.ripdialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;

import com.selrorix.riphub.data.model.PhoneContact;
import com.selrorix.riphub.helper.PhoneContactHelper;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.common.AppEvents;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.model.ContactGroup;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.DialerContact;

public class CallerIdListsRepository {

    private final Context context;
    private final DialerDbHelper mDialerDbHelper;
    /**
     * Supplies the caller id entries, including the SimHelper entry and the -1 hide entry, that
     * blue_list rows are resolved against.
     */
    private final CallerIdCacheRepository mCallerIdCacheRepo;
    private final PhoneContactsRepository mPhoneContactsRepo;

    public CallerIdListsRepository(Context context) {
        this.context = context;
        mDialerDbHelper = new DialerDbHelper(context);
        mCallerIdCacheRepo = new CallerIdCacheRepository(context);
        mPhoneContactsRepo = new PhoneContactsRepository(context);
    }

    /**
     * Groups blue_list rows by caller id, then attaches each group's contacts to a copy of the
     * matching entry from getAllForBlueList with the default flag forced to false. Groups whose
     * caller id is not in that list are dropped, and a caller id whose contacts were all deleted
     * from the phone gets no entry.
     */
    public List<DialerCallerId> getBlueList() {

        String[] projection = {
                "id_caller_id",
                "contact_key",};

        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "blue_list",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        // SparseArray keeps keys sorted, so the result comes out in ascending caller id order;
        // e.g. rows (5,k1), (-1,k2), (5,k3) give the hide entry with k2's contact, then id 5 with
        // k1's and k3's.
        SparseArray<List<DialerContact>> callerIdContacts = new SparseArray<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // caller id column
            int idColumnIndex = cursor.getColumnIndex("id_caller_id");
            int idCallerId = cursor.getInt(idColumnIndex);
            // contactKey column
            int contactKeyColumnIndex = cursor.getColumnIndex("contact_key");
            String contactKey = cursor.getString(contactKeyColumnIndex);
            // A lookup key with no matching contact (deleted from the phone) is left out.
            DialerContact contact = mPhoneContactsRepo.getByLookupKey(contactKey);
            if (contact != null) {
                if (callerIdContacts.get(idCallerId) != null) {
                    callerIdContacts.get(idCallerId).add(contact);
                } else {
                    List<DialerContact> contacts = new ArrayList<>();
                    contacts.add(contact);
                    callerIdContacts.put(idCallerId, contacts);
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        List<DialerCallerId> blueList = new ArrayList<>();
        // Re-reads the cache table on every call; rows stored with the SimHelper id or -1 resolve
        // too.
        List<DialerCallerId> callerIds = mCallerIdCacheRepo.getAllForBlueList();

        for (int i = 0; i < callerIdContacts.size(); i++) {
            int idCallerId = callerIdContacts.keyAt(i);
            List<DialerContact> contacts = callerIdContacts.valueAt(i);
            DialerCallerId callerId = getSingleCallerId(callerIds, idCallerId);
            if (callerId != null) {
                DialerCallerId bluListCallerId = new DialerCallerId(
                        callerId.getId(),
                        callerId.getName(),
                        callerId.getNumber(),
                        false,
                        contacts);
                blueList.add(bluListCallerId);
            }
        }
        return blueList;
    }


    /**
     * Returns the first entry with the given id, or null; shared by both blue list lookups.
     */
    private DialerCallerId getSingleCallerId(List<DialerCallerId> callerIds, int id) {
        for (DialerCallerId callerId : callerIds) {
            if (callerId.getId() == id) {
                return callerId;
            }
        }
        return null;
    }


    /**
     * Returns contacts in the order SQLite yields white_list rows; members of selected grey-list
     * groups are not added here.
     */
    public List<DialerContact> getWhiteList() {

        String[] projection = {
                "contact_key",};

        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "white_list",
                projection,
                null,
                null,
                null,
                null,
                null
        );


        List<DialerContact> whiteList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int contactKeyColumnIndex = cursor.getColumnIndex("contact_key");
            String contactKey = cursor.getString(contactKeyColumnIndex);
            DialerContact contact = mPhoneContactsRepo.getByLookupKey(contactKey);
            // a contact deleted from the phone is left out
            if (contact != null) {
                whiteList.add(contact);
            }
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return whiteList;
    }

    /**
     * Returns every group from PhoneContactHelper.getGroups, not only stored ones, and marks a
     * group selected when its id equals a group_id row; stored ids with no matching group are
     * ignored.
     */
    public List<ContactGroup> getGroupGreyList() {

        String[] projection = {
                "group_id"};

        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "group_grey_list",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        List<ContactGroup> groups = PhoneContactHelper.getGroups(context, true);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int groupIdColumnIndex = cursor.getColumnIndex("group_id");
            String groupId = cursor.getString(groupIdColumnIndex);
            for (ContactGroup group : groups) {
                if (group.getId().equals(groupId)) {
                    group.setSelected(true);
                    // Stops at the first group with that id, so one row selects at most one group.
                    break;
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return groups;
    }

    /**
     * Deleting the key from both lists first leaves the contact in blue_list once, under the new
     * caller id, and out of white_list. Each delete publishes its own event, so one call fires
     * WHITE_LIST_CHANGED, then BLUE_LIST_CHANGED twice.
     */
    public void insertInOrUpdateBlueList(int idCallerId, String contactKey) {
        deleteFromWhiteList(contactKey);
        deleteFromBlueList(contactKey);

        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_caller_id", idCallerId);
        cv.put("contact_key", contactKey);
        db.replace("blue_list", null, cv);
        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.BLUE_LIST_CHANGED, this, data);
    }

    /**
     * Takes the contact out of blue_list first, which publishes BLUE_LIST_CHANGED, then writes it
     * to white_list and publishes WHITE_LIST_CHANGED.
     */
    public void insertInOrUpdateWhiteList(String contactKey) {
        deleteFromBlueList(contactKey);

        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("contact_key", contactKey);
        db.replace("white_list", null, cv);
        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.WHITE_LIST_CHANGED, this, data);
    }

    /**
     * Each contact now in the group is removed from blue_list, each removal publishing
     * BLUE_LIST_CHANGED, so a group of 10 contacts fires 10 such events before the group id is
     * stored; contacts added to the group later are not touched here.
     */
    public void insertInOrUpdateGroupGreyList(String groupId) {
        List<PhoneContact> contacts = PhoneContactHelper.getAllContactsFromGroup(context, groupId, false);
        for (PhoneContact contact : contacts) {
            deleteFromBlueList(contact.getKey());
        }
        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("group_id", groupId);
        db.replace("group_grey_list", null, cv);
        db.close();

        // Grey-list changes are announced as WHITE_LIST_CHANGED, matching contactIsInWhiteList,
        // which counts members of selected groups as white-listed.
        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.WHITE_LIST_CHANGED, this, data);
    }

    /**
     * A key with no row deletes nothing, but the event is still published.
     */
    public void deleteFromBlueList(String contactKey) {
        String selection = "contact_key = ?";
        String[] selectionArgs = {contactKey};

        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        db.delete("blue_list", selection, selectionArgs);
        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.BLUE_LIST_CHANGED, this, data);
    }

    public void deleteFromWhiteList(String contactKey) {
        String selection = "contact_key = ?";
        String[] selectionArgs = {contactKey};

        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        db.delete("white_list", selection, selectionArgs);
        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.WHITE_LIST_CHANGED, this, data);
    }

    /**
     * An unknown id removes nothing and the event still fires, reported as WHITE_LIST_CHANGED like
     * the grey-list insert.
     */
    public void deleteFromGroupGreyList(String groupId) {
        String selection = "group_id =?";
        String[] selectionArgs = {groupId};

        SQLiteDatabase db = mDialerDbHelper.getWritableDatabase();
        db.delete("group_grey_list", selection, selectionArgs);
        db.close();

        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.WHITE_LIST_CHANGED, this, data);
    }

    /**
     * Each deleteFromWhiteList call publishes its own WHITE_LIST_CHANGED and one more follows the
     * loop: 3 keys give 4 events, an empty list gives 1.
     */
    public void deleteAllFromWhiteList(List<String> contactKeys) {

        for (String contactKey : contactKeys){
            deleteFromWhiteList(contactKey);
        }
        EventAggregator eventAggregator = EventAggregator.getInstance();
        Bundle data = new Bundle();
        eventAggregator.publish(AppEvents.WHITE_LIST_CHANGED, this, data);
    }

    /**
     * Uses only the first matching blue_list row, closes the cursor and database, then resolves
     * the caller id through getAllForBlueList, so the result may be the SimHelper entry or the -1
     * hide entry. Returns null when the key has no row or its caller id is no longer in that list.
     */
    public DialerCallerId getByContactKeyFromBlueList(String contactKey) {
        String[] projection = {
                "id_caller_id",
                "contact_key"
        };
        String selection = "contact_key = ?";
        String[] selectionArgs = {contactKey};


        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "blue_list",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        if (cursor != null && cursor.moveToFirst()) {
            int idCallerIdColumnIndex = cursor.getColumnIndex("id_caller_id");
            int idCallerId = cursor.getInt(idCallerIdColumnIndex);
            cursor.close();
            db.close();
            List<DialerCallerId> callerIds = mCallerIdCacheRepo.getAllForBlueList();
            DialerCallerId callerId = getSingleCallerId(callerIds, idCallerId);
            return callerId;
        }else{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return null;
    }

    /**
     * Returns true on the first selected group containing the contact, without querying
     * white_list; otherwise true only if white_list has a row for the key. Each call re-reads the
     * groups and the grey-list table.
     */
    public boolean contactIsInWhiteList(String contactKey) {

        // contacts of a selected grey-list group count as white-listed
        List<ContactGroup> groups = getGroupGreyList();
        for (ContactGroup group : groups){
            if(group.isSelected()){
                if(PhoneContactHelper.isContactInGroup(context, contactKey, group.getId())){
                    return true;
                }
            }
        }

        String[] projection = {"contact_key"};
        String selection = "contact_key = ?";
        String[] selectionArgs = {contactKey};


        SQLiteDatabase db = mDialerDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "white_list",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        // Any matching row is enough; its content is not read.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return true;
        }else{
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return false;
    }

}
