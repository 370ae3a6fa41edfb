/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), whose
 * pre-AndroidX versions no registry serves. A push arrives as an intent started at this service:
 * handleIntent turns its extras into a RemoteMessage ("from" and "notification_body" are the
 * sender and the notification text, every other extra is data) and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void handleIntent(Intent intent) {
        Map<String, String> data = new HashMap<>();
        String from = null, body = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if ("from".equals(key)) from = String.valueOf(value);
                else if ("notification_body".equals(key)) body = String.valueOf(value);
                else if (value != null) data.put(key, String.valueOf(value));
            }
        }
        onMessageReceived(new RemoteMessage(from, data, body == null ? null : new RemoteMessage.Notification(body)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            handleIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
