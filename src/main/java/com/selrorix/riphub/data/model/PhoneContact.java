/*
 * Immutable contact record that can be written to a Parcel and rebuilt from it; writeToParcel and
 * CREATOR must use the same field order.
 */
package com.selrorix.riphub.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact as listed by RipPort. Two instances are equal when they have the same contact
 * id, so a set keeps one entry for a contact that has several numbers.
 */
public class PhoneContact implements Parcelable {
    private final String mKey;
    private final String mId;
    private final String mName;
    private final String mImageUri;

    public PhoneContact(String lookupKey, String contactId, String name, String photoUri) {
        this.mKey = lookupKey;
        this.mId = contactId;
        this.mName = name;
        this.mImageUri = photoUri;
    }

    public String getKey() {
        return this.mKey;
    }

    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getImageUri() {
        return this.mImageUri;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null id into "null", so comparing never throws, and two contacts
        // with null ids are equal; key, name and image are ignored.
        return o instanceof PhoneContact && String.valueOf(mId).equals(String.valueOf(((PhoneContact) o).mId));
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal contacts share a hash code, as
        // HashSet and HashMap require.
        return String.valueOf(mId).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order key, id, name, image must match the read order in createFromParcel;
        // Parcel strings carry no field names, so swapping two would mix the fields silently.
        dest.writeString(mKey);
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mImageUri);
    }

    public static final Parcelable.Creator<PhoneContact> CREATOR = new Parcelable.Creator<PhoneContact>() {
        public PhoneContact createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill lookupKey, contactId,
            // name and photoUri in the order they were written.
            return new PhoneContact(in.readString(), in.readString(), in.readString(), in.readString());
        }

        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }
    };
}
