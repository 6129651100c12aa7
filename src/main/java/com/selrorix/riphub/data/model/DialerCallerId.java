package com.selrorix.riphub.data.model;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.data.model.DialerContact;

/**
 * CRUD model for (a part of) the data returned for a caller ID
 */
public class DialerCallerId {
    private int mId;
    private String mName;
    private String mNumber;
    /**
     * Mutable list returned by reference from getContacts; callers change this object's contents
     * directly.
     */
    private List<DialerContact> mContacts;
    private boolean mDefault;

    // @formatter:off
    /**
     * Constructor.
     * @param id Caller ID unique identifier.
     * @param name Caller ID formal name.
     * @param number Caller ID phone number.
     * @param isDefault Is default caller ID flag.
     */

    // @formatter:on
    public DialerCallerId(int id, String name, String number, boolean isDefault) {
        this.mId = id;
        this.mName = name;
        this.mNumber = number;
        // Starts empty so getContacts never returns null for this constructor.
        this.mContacts = new ArrayList<DialerContact>();
        this.mDefault = isDefault;
    }

    public DialerCallerId(int id, String name, String number, boolean isDefault, List<DialerContact> contacts) {
        this.mId = id;
        this.mName = name;
        this.mNumber = number;
        // The supplied list is kept as given, not copied, and may be null.
        this.mContacts = contacts;
        this.mDefault = isDefault;
    }

    /**
     * @return Caller ID unique identifier.
     */
    public int getId() {
        return this.mId;
    }

    /**
     * @return Caller ID formal name.
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Setter.
     * @param name Caller ID formal name.
     */
    public void setName(final String name) {
        this.mName = name;
    }

    /**
     * @return Caller ID phone number.
     */
    public String getNumber() {
        return this.mNumber;
    }

    /**
     * @return List of contacts associated with this caller ID.
     */
    public List<DialerContact> getContacts() {
        return this.mContacts;
    }

    /**
     * Setter.
     * @param isDefault Is default caller ID flag.
     */
    public void setDefault(final boolean isDefault) {
        this.mDefault = isDefault;
    }

    /**
     * @return Is default caller ID flag.
     */
    public boolean getDefault() {
        return this.mDefault;
    }
}
