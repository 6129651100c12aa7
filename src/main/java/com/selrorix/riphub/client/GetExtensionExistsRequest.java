/*
 * Host and extension for the extension-exists query; DialerApiClient puts both into the query
 * string, with the extension in decimal.
 */
package com.selrorix.riphub.client;

public class GetExtensionExistsRequest {
    private final String mHost;
    private final long mExt;

    public GetExtensionExistsRequest(String host, long ext) {
        mHost = host;
        mExt = ext;
    }

    public String getHost() {
        return mHost;
    }

    public long getExt() {
        return mExt;
    }
}
