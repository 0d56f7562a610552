// Stand-in for Firebase Cloud Messaging's push message (stubs/), made by FirebaseMessagingService from a push intent's
// extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only the two payload keys are kept out here; the real class also drops reserved keys
            // such as from and google.* ones.
            if (value instanceof String && !key.equals(FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE)
                    && !key.equals(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY)) {
                data.put(key, (String) value);
            }
        }
        String title = bundle.getString(FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE);
        String body = bundle.getString(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY);
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
