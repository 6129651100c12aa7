/*
 * Immutable holder of an int id, an imsi string and a name; the constructor stores the arguments
 * as given and never validates them.
 */
package net.zenrevia.ripdialer.client;

public class UpdateCallerIdRequest {

    private final int mId;
    private final String mImsi;
    private final String mName;

    public UpdateCallerIdRequest(int id, String imsi, String name) {
        mId = id;
        mImsi = imsi;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getName() {
        return mName;
    }

}
