package com.selrorix.riphub.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import net.zenrevia.ripdialer.data.model.DialerContact;

/**
 * Fetch phone contact data
 */
public class PhoneContactsRepository {
    /**
     * Shared by every query below; resolved once from the host context.
     */
    private final ContentResolver mResolver;

    /**
     * Constructor.
     * @param context Calling/host context.
     */
    public PhoneContactsRepository(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Query a given contact URI.
     * @param uri Contacts URI.
     * @return Phone contact data corresponding to the URI supplied, or <code>null</code> if nothing was found.
     */
    public DialerContact getByUri(Uri uri) {
        DialerContact contact = null;
        // Null projection returns all columns, so the TYPE column may or may not be present
        // depending on the URI kind.
        Cursor cursor = mResolver.query(uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

            // Get the type which describes what the contact number is used for (e.g. home or mobile).
            // Note: Not always available (depends on URI type).
            int type = 0;
            int idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            if (idx > -1) {
                type = cursor.getInt(idx);
            }
            // Closed before building the result so the cursor is released on the success path too.
            cursor.close();

            // Only the first row is used; further matches are ignored.
            contact = new DialerContact(key, name, type);
        } else if (cursor != null) {
            cursor.close();
        }

        return contact;
    }

    /**
     * Query by lookup key.
     * @param key The lookup key for a contact.
     * @return Corresponding {@link DialerContact} instance, or <code>null</code> if lookup key not found.
     */
    public DialerContact getByLookupKey(String key) {
        // Make the lookup URI.
        Uri lookup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);

        // Resolve the lookup URI to the contact's current URI.
        lookup = ContactsContract.Contacts.lookupContact(mResolver, lookup);
        // A stale or unknown key resolves to null, and then no query is made.
        if (lookup == null) {
            return null;
        }

        return getByUri(lookup);
    }

    /**
     * Query with a phone number.
     * @param number Phone number.
     * @return {@link DialerContact} instance, if the phone number matches to a contact.
     */
    public DialerContact getByNumber(String number) {
        DialerContact contact = null;
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        // The number is URI-encoded so characters such as '#' or '+' do not break the path
        // segment.
        Cursor cursor = mResolver.query(lookupUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            // Unlike getByUri, TYPE is read unguarded, so this relies on the phone lookup URI
            // always exposing that column.
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
            cursor.close();

            contact = new DialerContact(key, name, type);
        } else if (cursor != null) {
            cursor.close();
        }

        return contact;
    }
}
