package com.selrorix.riphub.data.model;

import android.util.Log;

/**
 * Model for a RipHub contact (extension and name).
 */
public class RipHubContact {
    private int mId;
    /**
     * Held as long so extensions wider than int fit when parsed from a string.
     */
    private long mExt;
    private String mName;
    private boolean mCustom;

    // @formatter:off
    /**
     * Constructor.
     * @param id Contact identifier.
     * @param ext Contact extension.
     * @param name Contact name.
     */

    // @formatter:on
    public RipHubContact(int id, int ext, String name) {
        this.mId = id;
        this.mExt = ext;
        this.mName = name;
        // Contacts built directly are marked custom unless the four-argument constructor overrides
        // it.
        this.mCustom = true;
    }

    public RipHubContact(int id, int ext, String name, boolean custom) {
        this(id, ext, name);
        this.mCustom = custom;
    }

    public RipHubContact(int id, String full) {
        this.mId = id;
        this.mCustom = true;

        // Reference comparison: only the interned empty literal takes this branch; other empty
        // strings go through split.
        if (full == "") {
            mExt = 0;
            mName = "";
        } else {
            // Splits on runs of whitespace, including non-breaking spaces, into at most three
            // parts. For example "101 - Alice Smith" gives ["101", "-", "Alice Smith"].
            String[] elements = full.split("[\\s\\xA0]+", 3);

            try {
                // A non-numeric first token, such as text with no extension, falls back to 0
                // instead of failing.
                mExt = Long.parseLong(elements[0]);
            } catch (Exception e) {
                Log.d("riphub", "invalid extension, defaulting to 0");
                mExt = 0;
            }

            // The name is the whole rest after "ext - ", matching the form of toString.
            if (elements.length > 2) {
                mName = elements[2];
            } else {
                mName = "";
            }
        }

    }

    public RipHubContact(int id, String full, boolean custom) {
        this(id, full);
        this.mCustom = custom;
    }

    /**
     * @return Contact identifier.
     */
    public int getId() {
        return this.mId;
    }

    /**
     * Set RipHub contact ID.
     */
    public void setId(final int id) {
        this.mId = id;
    }

    public long getExt() {
        return this.mExt;
    }

    public void setExt(final long ext) {
        this.mExt = ext;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(final String name) {
        this.mName = name;
    }

    public boolean isCustom() {
        return this.mCustom;
    }

    public void setCustom(final boolean custom) {
        this.mCustom = custom;
    }

    @Override
    public String toString() {
        // Produces the same "ext - name" form the string constructor parses.
        return this.mExt + " - " + this.mName;
    }
}
