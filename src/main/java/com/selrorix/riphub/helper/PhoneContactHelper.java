/*
 * Reads the Android contacts provider to list contacts that have phone numbers, either all of them
 * or only those in a given group, to list contact groups, to fetch one contact's numbers and to
 * test whether a contact belongs to a group. Contact lists are gathered in a LinkedHashSet, so
 * rows that PhoneContact's equality treats as the same are dropped while the provider's sort order
 * is kept. A group named by id is widened to every group that shares its title before membership
 * is tested, because the same title can exist once per account. Each method opens its own cursors
 * and closes them before returning.
 */
package com.selrorix.riphub.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selrorix.riphub.data.model.PhoneContact;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.zenrevia.ripdialer.data.model.ContactGroup;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class PhoneContactHelper {

    /**
     * Finds each non-deleted group matching the title or id, then collects the phone-bearing
     * contacts of each group, sorted by display name within each group. A title can match several
     * groups, one per account, and their members are merged into the same set.
     */
    public static List<PhoneContact> getAllContactsFromGroup(Context context, String groupTitleOrId, boolean isGroupTitle) {


        Set<PhoneContact> result = new LinkedHashSet<>();
        // The first placeholder is bound to "0" so deleted groups are skipped, and the second to
        // the title or id depending on isGroupTitle.
        String groupWhere = ContactsContract.Groups.DELETED + "=?" + " and ";
        if (isGroupTitle) {
            groupWhere +=  ContactsContract.Groups.TITLE + "=?";
        } else {
            groupWhere += ContactsContract.Groups._ID + "=?";
        }

        String[] groupWhereParams = new String[]{"0", groupTitleOrId};
        Cursor cursorGroup = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, groupWhere, groupWhereParams, null);
        // A null group cursor gives an empty list, not null.
        if (cursorGroup == null) {
            return new ArrayList<PhoneContact>(result);
        }
        while (cursorGroup.moveToNext()) {
            String groupId = cursorGroup.getString(cursorGroup.getColumnIndex(ContactsContract.Groups._ID));
            // For group-membership rows in the Data table, data1 holds the group's row id, so this
            // selects the rows that place a contact in this group.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    "data1=? and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "= '1'", new String[]{groupId},
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String image_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    result.add(new PhoneContact(lookup, id, name, image_uri));
                }
                // Each member cursor is closed before the next group is queried.
                cursor.close();
            }
        }
        cursorGroup.close();
        return new ArrayList<PhoneContact>(result);
    }

    /**
     * The Phone table has one row per number, so a contact with two numbers comes back twice; the
     * set keeps only one when PhoneContact's equality treats the two rows as equal.
     */
    public static List<PhoneContact> getAllContacts(Context context) {
        Set<PhoneContact> result = new LinkedHashSet<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "= '1'", null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cur == null) {
            return new ArrayList<PhoneContact>(result);
        }
        while (cur.moveToNext()) {
            String lookup = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String image_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            result.add(new PhoneContact(lookup, id, name, image_uri));
        }
        cur.close();
        return new ArrayList<PhoneContact>(result);
    }

    /**
     * Lists non-deleted groups that belong to an account, sorted by title. The summary URI adds
     * member counts, which are used to drop groups with no phone-bearing members unless
     * showEmptyGroups is true.
     */
    public static List<ContactGroup> getGroups(Context context, boolean showEmptyGroups) {
        List<ContactGroup> result = new ArrayList<>();
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + " NOT NULL AND " +
                ContactsContract.Groups.ACCOUNT_NAME + " NOT NULL AND " + ContactsContract.Groups.DELETED + "=0";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, selection, null, ContactsContract.Groups.TITLE + " ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {

                // Example: with SUMMARY_WITH_PHONES 0 and showEmptyGroups false, the group is
                // skipped; with a count of 3 it is kept either way.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.SUMMARY_WITH_PHONES)) < 1
                        && !showEmptyGroups) {
                    continue;
                }

                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
                String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                ContactGroup group = new ContactGroup(id, title);

                // Groups with a null title are left out, and contains relies on ContactGroup's
                // equality to skip repeats; it scans the list, so the cost grows with the square
                // of the group count.
                if (title != null && !result.contains(group)) {
                    result.add(group);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Resolves a group id to the ids of every group sharing its title. If no title is found, the
     * input id is returned alone. Example: groups 5 and 9 both titled the same give {"5","9"} for
     * input "5".
     */
    private static String[] getGroupIds(Context context, String groupId) {
        String[] projection = new String[]{ContactsContract.Groups.TITLE};
        String selection = ContactsContract.Groups._ID + " = ?";
        String[] selectionArgs = new String[]{groupId};
        Cursor cursor = context.getContentResolver()
                .query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);
        String groupTitle = null;
        // If several rows come back, the last title read is used.
        while (cursor.moveToNext()) {
            groupTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
        }
        cursor.close();

        if (groupTitle == null) {
            return new String[]{groupId};
        } else {
            String[] groupTitleProject = new String[]{ContactsContract.Groups._ID};
            selection = ContactsContract.Groups.TITLE + " = ?";
            selectionArgs = new String[]{groupTitle};
            cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, groupTitleProject, selection, selectionArgs, null);
            // The array has one slot per row, and rows fill slots 0 to count-1 by cursor position.
            String[] ids = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                ids[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
            }
            cursor.close();
            return ids;
        }
    }

    /**
     * Any exception, for example from a URI that cannot be opened or decoded, makes this return
     * null.
     */
    public static Bitmap getBitmapFromUri(Context context, String uri) {
        try {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uri));
        } catch (Exception error) {
        }
        return null;
    }

    /**
     * Returns a contact's numbers, ordered by their raw text and passed through
     * PhoneNumberHelper.removeSpaces. Duplicates are removed after that step, so two raw forms
     * that come out as the same string appear once.
     */
    public static List<String> getPhoneNumbers(Context context, String contactId) {
        Cursor phoneNumberCursor = context
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC");
        Set<String> phoneNumbers = new LinkedHashSet<>();
        // A null cursor gives an empty list.
        if (phoneNumberCursor == null) {
            return new ArrayList<String>(phoneNumbers);
        }
        while (phoneNumberCursor.moveToNext()) {
            String number = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(PhoneNumberHelper.removeSpaces(number));
        }
        phoneNumberCursor.close();
        return new ArrayList<String>(phoneNumbers);
    }

    /**
     * Tests membership against all groups that share the given group's title, so a contact in the
     * same-named group of another account also counts. The lookup key is matched with LIKE.
     */
    public static boolean isContactInGroup(Context context, String lookupKey, String groupIdOrTitle) {
        String[] groupIds = getGroupIds(context, groupIdOrTitle);
        String[] params = new String[groupIds.length + 1];
        for (int i = 0; i < groupIds.length; i++) {
            params[i] = "?";
        }
        String selection = ContactsContract.Data.LOOKUP_KEY + " LIKE ? and " + ContactsContract.Data.DATA1 + " IN (" + TextUtils.join(",", params)
                + ")";
        String[] selectionArgs = new String[groupIds.length + 1];
        // The lookup key fills the first placeholder, and the group ids follow in the order
        // getGroupIds returned them.
        selectionArgs[0] = lookupKey;
        for (int i = 0; i < groupIds.length; i++) {
            selectionArgs[i + 1] = groupIds[i];
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
        boolean memberOfSelectedGroup = false;
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            // Any matching row means membership; a null cursor or zero rows gives false.
            if (count >= 1) {
                memberOfSelectedGroup = true;
            }
        }
        return memberOfSelectedGroup;
    }
}
