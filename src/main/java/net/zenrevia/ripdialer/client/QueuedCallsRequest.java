/*
 * Immutable imsi and number pair for a queued-calls request; both are stored and returned exactly
 * as passed, null included.
 */
package net.zenrevia.ripdialer.client;

public class QueuedCallsRequest {
    private final String mImsi;
    private final String mNumber;

    public QueuedCallsRequest(String imsi, String number) {
        mImsi = imsi;
        mNumber = number;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getNumber() {
        return mNumber;
    }
}
