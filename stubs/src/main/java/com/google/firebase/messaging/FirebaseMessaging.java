// Stand-in for Firebase Cloud Messaging's client (stubs/): FCM is Google's push server, reached through Google Play
// services on a device, and neither is here. It issues its own random token, the same for every call in one process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Already complete, unlike the real call, whose Task finishes asynchronously.
        return Tasks.forResult(token);
    }
}
