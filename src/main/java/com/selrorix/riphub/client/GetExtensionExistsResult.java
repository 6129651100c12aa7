/*
 * Holds whether the server answered exists with the exact text "true".
 */
package com.selrorix.riphub.client;

public class GetExtensionExistsResult {
    private final boolean mExists;

    public GetExtensionExistsResult(boolean exists) {
        mExists = exists;
    }

    public boolean exists() {
        return mExists;
    }
}
