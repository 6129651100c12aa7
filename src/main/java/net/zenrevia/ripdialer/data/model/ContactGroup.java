package net.zenrevia.ripdialer.data.model;

/**
 * A phone contact group. Groups are equal when their titles are, so the same group synced from
 * several accounts is listed once.
 */
public class ContactGroup {
    private final String mId;
    private final String mTitle;
    private boolean mSelected;

    public ContactGroup(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Only the title counts; id and selection are ignored. A null title makes equals and hashCode
     * throw, so titles must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ContactGroup && mTitle.equals(((ContactGroup) o).mTitle);
    }

    @Override
    public int hashCode() {
        return mTitle.hashCode();
    }
}
