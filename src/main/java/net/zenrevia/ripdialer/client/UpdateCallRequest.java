/*
 * Immutable holder pairing an int id and an int idCallerId with an imsi string; values are stored
 * as passed, with no range or null checks.
 */
package net.zenrevia.ripdialer.client;

public class UpdateCallRequest {

    private final int mId;
    private final String mImsi;
    private final int mIdCallerId;

    public UpdateCallRequest(int id, String imsi, int idCallerId) {
        mId = id;
        mImsi = imsi;
        mIdCallerId = idCallerId;
    }

    public int getId() {
        return mId;
    }

    public String getImsi() {
        return mImsi;
    }

    public int getIdCallerId() {
        return mIdCallerId;
    }
}
