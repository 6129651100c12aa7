/*
 * Immutable holder for a single code string, stored as given.
 */
package net.zenrevia.ripdialer.client;

public class VerifyMivmoCodeRequest {

    private final String mCode;

    public VerifyMivmoCodeRequest(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
