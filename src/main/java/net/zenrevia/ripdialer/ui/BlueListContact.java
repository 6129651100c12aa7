/*
 * Immutable record of a delete request: the group and child positions the row had when bound, plus
 * the contact itself, passed from BlueListAdapter to its delete listener.
 */
package net.zenrevia.ripdialer.ui;

import net.zenrevia.ripdialer.data.model.DialerContact;

public class BlueListContact {
    private final int mGroupPosition;
    private final int mChildPosition;
    private final DialerContact mContact;
    public BlueListContact(int groupPosition, int childPosition, final DialerContact contact) {
        mGroupPosition = groupPosition;
        mChildPosition = childPosition;
        mContact = contact;
    }
    public int getGroupPosition() { return mGroupPosition; }
    public int getChildPosition() { return mChildPosition; }
    public DialerContact getContact() {
        return mContact;
    }
}
