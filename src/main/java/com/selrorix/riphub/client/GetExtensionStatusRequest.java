/*
 * Host and extension list for the extension-status query. Both go into the query string unchanged,
 * so the list keeps its comma-separated form.
 */
package com.selrorix.riphub.client;

public class GetExtensionStatusRequest {
    private final String mHost;
    /**
     * Comma-separated, e.g. "101,205".
     */
    private final String mExtensions;

    public GetExtensionStatusRequest(String host, String extensions) {
        mHost = host;
        mExtensions = extensions;
    }

    public String getHost() {
        return mHost;
    }

    public String getExtensions() {
        return mExtensions;
    }
}
