/*
 * Caller ID entry with a numeric id, a name, a number, a default flag and a list of linked
 * contacts; the name and the default flag can change later, while the id and number cannot.
 */
package net.zenrevia.ripdialer.data.model;

import java.util.ArrayList;
import java.util.List;

public class DialerCallerId {
    private int mId;
    private String mName;
    private String mNumber;
    private List<DialerContact> mContacts;
    private boolean mDefault;

    /**
     * Starts with an empty, modifiable contacts list.
     */
    public DialerCallerId(int id, String name, String number, boolean usedefault) {
        mId = id;
        mName = name;
        mNumber = number;
        mContacts = new ArrayList<>();
        mDefault = usedefault;
    }

    /**
     * Stores the given list itself, so later changes through either reference show in both, and a
     * null list stays null.
     */
    public DialerCallerId(int id, String name, String number, boolean usedefault, List<DialerContact> contacts) {
        mId = id;
        mName = name;
        mNumber = number;
        mContacts = contacts;
        mDefault = usedefault;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<DialerContact> getContacts() {
        return mContacts;
    }

    public void setDefault(boolean usedefault) {
        mDefault = usedefault;
    }

    public boolean getDefault() {
        return mDefault;
    }
}
