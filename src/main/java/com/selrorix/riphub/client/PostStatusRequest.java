/*
 * Immutable parameters of the extension-status post. DialerApiClient sends imsi, host and ext as
 * given and writes dnd as "true" or "false" through String.valueOf.
 */
package com.selrorix.riphub.client;

/**
 * Sets the do-not-disturb state of the user's own extension.
 */
public class PostStatusRequest {
    private final String mImsi;
    private final String mHost;
    private final String mExt;
    private final boolean mDnd;

    public PostStatusRequest(String imsi, String host, String ext, boolean dnd) {
        mImsi = imsi;
        mHost = host;
        mExt = ext;
        mDnd = dnd;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getHost() {
        return mHost;
    }

    public String getExt() {
        return mExt;
    }

    public boolean getDnd() {
        return mDnd;
    }
}
