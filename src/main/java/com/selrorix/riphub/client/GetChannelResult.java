package com.selrorix.riphub.client;

/**
 * Channel of a business number: its label, the number dialled and the caller-ID prefix.
 */
public class GetChannelResult {
    private final String mName;
    private final String mNumber;
    private final String mCallerIdPrefix;

    /**
     * The client builds this only when the reply's name is non-empty.
     */
    public GetChannelResult(String name, String number, String callerIdPrefix) {
        mName = name;
        mNumber = number;
        mCallerIdPrefix = callerIdPrefix;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getCallerIdPrefix() {
        return mCallerIdPrefix;
    }

    /**
     * Label and number for display, as "Sales (100)".
     */
    @Override
    public String toString() {
        return mName + " (" + mNumber + ")";
    }
}
