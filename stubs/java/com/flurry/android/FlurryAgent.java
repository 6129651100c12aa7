/*
 * Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): the static members
 * the app calls, doing nothing but keeping the session flag.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private static boolean sSessionActive;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void onStartSession(Context context) {
        sSessionActive = true;
    }

    public static void onEndSession(Context context) {
        sSessionActive = false;
    }

    public static boolean isSessionActive() {
        return sSessionActive;
    }

    /**
     * Drops the event; Flurry records it.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
    }
}
