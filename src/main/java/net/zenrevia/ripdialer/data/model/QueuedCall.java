/*
 * Holds one queued call as the server reports it: an id, the caller's and callee's names and
 * numbers, a time stamp and a reserved flag. Every field is fixed at construction except the
 * reserved flag, which setReserved can change afterwards.
 */
package net.zenrevia.ripdialer.data.model;

/**
 * A call waiting in the server's call queue.
 */
public class QueuedCall {
    private final String mId;
    private final String mFromName;
    private final String mFromNumber;
    private final String mToName;
    private final String mToNumber;
    /**
     * This is the only non-final field, so it is the only state that changes after construction.
     */
    private boolean mReserved;
    private final long mTimestamp;

    public QueuedCall(String id, String fromName, String fromNumber, String toName, String toNumber,
                      boolean reserved, long timestamp) {
        mId = id;
        mFromName = fromName;
        mFromNumber = fromNumber;
        mToName = toName;
        mToNumber = toNumber;
        mReserved = reserved;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public String getFromName() {
        return mFromName;
    }

    public String getFromNumber() {
        return mFromNumber;
    }

    public String getToName() {
        return mToName;
    }

    public String getToNumber() {
        return mToNumber;
    }

    public boolean isReserved() {
        return mReserved;
    }

    public void setReserved(boolean reserved) {
        mReserved = reserved;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
