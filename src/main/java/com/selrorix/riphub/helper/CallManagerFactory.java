package com.selrorix.riphub.helper;

import android.content.Context;

import com.selrorix.riphub.receiver.CallReceiver;

public class CallManagerFactory {
    /**
     * Create a call manager to suit the bearer in use.
     * @param context Calling context.
     * @return A {@link CallManager} sub-class, or <code>null</code> if the call type is unknown.
     */
    public static CallManager create(Context context) {
        // Chosen from the call type last recorded by CallReceiver; assumes it is not null.
        String type = CallReceiver.getCallType();
        if (type.equals("GSM")) {
            return new GsmCallManager(context);
        } else if (type.equals("VOIP")) {
            return new VoipCallManager();
        } else {
            // Any other type, including before any call has been seen, yields null, so callers
            // must check.
            return null;
        }
    }
}
