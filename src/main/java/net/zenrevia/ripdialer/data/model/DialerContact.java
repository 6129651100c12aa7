package net.zenrevia.ripdialer.data.model;

/**
 * A phone contact as the lists use it: lookup key, display name and phone type, plus a check
 * state for list screens.
 */
public class DialerContact {
    private final String mKey;
    private final String mName;
    private final int mPhoneType;
    private boolean mSelected;

    /**
     * lookupKey is what getKey returns, and the white and blue lists are queried by it. There is
     * no equals override, so contacts compare by identity.
     */
    public DialerContact(String lookupKey, String name, int phoneType) {
        mKey = lookupKey;
        mName = name;
        mPhoneType = phoneType;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
