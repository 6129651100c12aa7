/*
 * Success flag of a channel action: true only when the server answered with status 200.
 */
package com.selrorix.riphub.client;

public class PostChannelResult {
    private final boolean mSuccess;

    public PostChannelResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
