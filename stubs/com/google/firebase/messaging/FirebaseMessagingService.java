// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: Google Play services can't run
// here, so a plain started intent plays its part (action com.google.firebase.MESSAGING_EVENT with
// the message's data as string extras, or com.google.firebase.messaging.NEW_TOKEN with "token").
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) onMessageReceived(new RemoteMessage(intent.getExtras()));
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) onNewToken(intent.getStringExtra("token"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
