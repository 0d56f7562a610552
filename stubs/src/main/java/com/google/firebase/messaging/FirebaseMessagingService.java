// Stand-in for Firebase Cloud Messaging's service base class (stubs/). The push service (here a launcher or a test)
// starts the app's service with an ACTION_MESSAGING_EVENT intent: one with EXTRA_NEW_TOKEN goes to onNewToken, any
// other is a push, whose string extras are its data, but for EXTRA_NOTIFICATION_TITLE and EXTRA_NOTIFICATION_BODY,
// its notification payload.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_NEW_TOKEN = "new_token";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_NEW_TOKEN)) {
                // Runs the callbacks synchronously on the calling thread; the real service runs
                // them on a background thread.
                onNewToken(intent.getStringExtra(EXTRA_NEW_TOKEN));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
