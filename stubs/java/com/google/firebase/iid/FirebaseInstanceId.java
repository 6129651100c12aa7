/*
 * Stand-in for Firebase's instance-ID service (a push service, not rebuilt): one random push
 * token per install, as the real service hands out.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase.
     */
    public String getToken() {
        return mToken;
    }
}
