/*
 * Immutable country entry with a dialling prefix, a name, an active flag and an id.
 */
package net.zenrevia.ripdialer.data.model;

public class Country {

    private final String mPrefix;
    private final String mName;
    private final boolean mActive;
    private final String mId;

    public Country(String prefix, String name, boolean activated, String id) {
        mPrefix = prefix;
        mName = name;
        mActive = activated;
        mId = id;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getName() {
        return mName;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns only the name, so anything that shows a Country through its string form displays
     * just the name.
     */
    @Override
    public String toString() {
        return mName;
    }
}
