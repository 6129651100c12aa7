package net.zenrevia.ripdialer.ui;

import net.zenrevia.ripdialer.data.model.DialerCallerId;

/**
 * blueList is true when the caller ID is to be used always for the contact.
 */
public interface CallerIdSelectedListener {
    void onCallerIdSelected(DialerCallerId callerId, boolean blueList);
}
