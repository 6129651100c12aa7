/*
 * Immutable parameters of a call-reserved report: imsi, number, call id and the reserved flag. The
 * flag is a boxed Boolean, so it may be null, and getReserved returns it as given.
 */
package net.zenrevia.ripdialer.client;

public class CallReservedRequest {
    private final String mImsi;
    private final String mNumber;
    private final String mCallId;
    private final Boolean mReserved;

    public CallReservedRequest(String imsi, String number, String callId, Boolean reserved) {
        mImsi = imsi;
        mNumber = number;
        mCallId = callId;
        mReserved = reserved;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getCallId() {
        return mCallId;
    }

    public Boolean getReserved() {
        return mReserved;
    }
}
