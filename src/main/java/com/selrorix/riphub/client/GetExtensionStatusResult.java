/*
 * Immutable status row that DialerApiClient builds from one element of the extension-status array.
 * Each flag comes from Boolean.valueOf on the server's text, so it is true only for "true" in any
 * case and false for anything else.
 */
package com.selrorix.riphub.client;

/**
 * Presence of one extension.
 */
public class GetExtensionStatusResult {
    private final String mExt;
    private final boolean mRegistered;
    private final boolean mBusy;
    private final boolean mDnd;
    private final boolean mUnread;

    public GetExtensionStatusResult(String ext, boolean registered, boolean busy, boolean dnd, boolean unread) {
        mExt = ext;
        mRegistered = registered;
        mBusy = busy;
        mDnd = dnd;
        mUnread = unread;
    }

    public String getExt() {
        return mExt;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public boolean isBusy() {
        return mBusy;
    }

    public boolean isDnd() {
        return mDnd;
    }

    public boolean hasUnread() {
        return mUnread;
    }
}
