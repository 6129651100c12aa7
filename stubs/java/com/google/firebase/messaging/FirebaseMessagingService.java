/*
 * Stand-in for Firebase's push-message service (a push service, not rebuilt): the app's subclass
 * overrides onMessageReceived. A push arrives as a start intent (action
 * com.google.firebase.MESSAGING_EVENT) whose extras are the message data, with the reserved
 * "google.message_id" and "google.sent_time" extras, as the real service delivers it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.")) {
                data.put(key, extras.getString(key));
            }
        }
        onMessageReceived(new RemoteMessage(data, extras.getString("google.message_id"),
                extras.getLong("google.sent_time")));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
