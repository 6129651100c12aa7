/*
 * Immutable parameters of a call-handled report: imsi, number, call id and the handled flag. The
 * flag is a boxed Boolean, so it may be null, and getHandled returns it as given.
 */
package net.zenrevia.ripdialer.client;

public class CallHandledRequest {
    private final String mImsi;
    private final String mNumber;
    private final String mCallId;
    private final Boolean mHandled;

    public CallHandledRequest(String imsi, String number, String callId, Boolean handled) {
        mImsi = imsi;
        mNumber = number;
        mCallId = callId;
        mHandled = handled;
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

    public Boolean getHandled() {
        return mHandled;
    }
}
