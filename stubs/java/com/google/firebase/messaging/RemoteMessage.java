/*
 * Stand-in for Firebase's push message (a push service, not rebuilt): the data map, the message
 * id and the sent time in milliseconds.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final String mMessageId;
    private final long mSentTime;

    public RemoteMessage(Map<String, String> data, String messageId, long sentTime) {
        mData = data;
        mMessageId = messageId;
        mSentTime = sentTime;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public long getSentTime() {
        return mSentTime;
    }
}
