/*
 * Looks up contacts through the platform contacts provider and turns the first matching row into a
 * DialerContact of lookup key, display name and phone type. A lookup key is first resolved to a
 * contact URI and then read through getByUri, while a number goes through the PhoneLookup filter
 * URI. Each method returns null when nothing matches.
 */
package net.zenrevia.ripdialer.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import net.zenrevia.ripdialer.data.model.DialerContact;

public class PhoneContactsRepository {

    private final ContentResolver mResolver;

    public PhoneContactsRepository(Context context) {

        mResolver = context.getContentResolver();
    }

    /**
     * Queries with a null projection, so every column comes back; the phone type column exists
     * only for some URIs, and when it is absent the type defaults to 0. Returns null when the
     * cursor is null or empty.
     */
    public DialerContact getByUri(Uri uri) {
        
        DialerContact contact = null;
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()){
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                int phoneTypeColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE);
                int phoneType = 0;
                if (phoneTypeColumn > -1) {
                    phoneType = cursor.getInt(phoneTypeColumn);
                }

                contact = new DialerContact(lookupKey, name, phoneType);
            }
            cursor.close();
        }

        return contact;
    }

    public DialerContact getByLookupKey(String lookupKey) {

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        // lookupContact resolves a possibly stale lookup key to the current contact URI, or gives
        // null for a contact that no longer exists.
        uri = ContactsContract.Contacts.lookupContact(mResolver, uri);

        // A null URI means the contact no longer exists, so null is returned without a query.
        DialerContact result = uri == null ? null : getByUri(uri);
        return result;
    }

    /**
     * An empty number returns null without a query, and number must not be null. Uri.encode keeps
     * characters such as "+" or "#" from breaking the path segment.
     */
    public DialerContact getByNumber(String number) {

        DialerContact contact = null;
        if (!number.isEmpty()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));

            Cursor cursor = mResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // PhoneLookup rows carry the TYPE column, so it is read here without the
                    // presence check used in getByUri.
                    int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));

                    contact = new DialerContact(lookupKey, name, phoneType);
                }
                cursor.close();
            }
        }

        return contact;
    }
}
