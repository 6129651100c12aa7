/*
 * Immutable pair of flags, haveAccessNumber and verified, each set once in the constructor and
 * read through its own getter.
 */
package net.zenrevia.ripdialer.client;

public class VerifySimResult {

    private final boolean mHaveAccessNumber;
    private final boolean mVerified;

    public VerifySimResult(boolean haveAccessNumber, boolean verified) {
        mHaveAccessNumber = haveAccessNumber;
        mVerified = verified;
    }

    public boolean haveAccessNumber() {
        return mHaveAccessNumber;
    }

    public boolean isVerified() {
        return mVerified;
    }
}
