package com.selrorix.riphub.client;

/**
 * An action on the channel of a call: TRANSFER with the target extension as data, or DTMF with
 * the comma-separated digits.
 */
public class PostChannelRequest {
    private final String mNumber;
    private final String mDirection;
    private final String mAction;
    private final String mData;

    /**
     * The client sends all four as name-value pairs named number, direction, action and data.
     * number identifies the call's channel.
     */
    public PostChannelRequest(String number, String direction, String action, String data) {
        mNumber = number;
        mDirection = direction;
        mAction = action;
        mData = data;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getDirection() {
        return mDirection;
    }

    public String getAction() {
        return mAction;
    }

    public String getData() {
        return mData;
    }
}
