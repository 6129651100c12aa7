/*
 * True only when the status post got an answer with HTTP status 200.
 */
package com.selrorix.riphub.client;

public class PostStatusResult {
    private final boolean mSuccess;

    public PostStatusResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
