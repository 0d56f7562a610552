/*
 * Turns each incoming push message into a notification that reopens MainActivity at a chosen URL,
 * and stores the current messaging token in private preferences. Title, body and url come from the
 * data payload first, then from the notification block, then from defaults, and the url must pass
 * MainActivity.isAllowedEvmevelUrl before it goes on the intent.
 */
package com.evmevel.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class EvmevelFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A null token is stored as an empty string, so readers of "fcm_token" never get null back
        // once a token has arrived.
        getSharedPreferences("evmevel_noti", MODE_PRIVATE).edit().putString("fcm_token", token == null ? "" : token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String targetUrl = data.get("url");

        // Non-empty data values win; the notification block only fills a title or body that is
        // missing or empty.
        if (message.getNotification() != null) {
            if (title == null || title.isEmpty()) title = message.getNotification().getTitle();
            if (body == null || body.isEmpty()) body = message.getNotification().getBody();
        }

        if (title == null || title.trim().isEmpty()) title = "Evmevel";
        if (body == null) body = "";
        // Only links inside the portal are opened; anything else falls back to the login page.
        if (!MainActivity.isAllowedEvmevelUrl(targetUrl)) {
            targetUrl = BuildConfig.START_URL;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("evmevel_url", targetUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A clock-based request code keeps PendingIntents apart, so FLAG_UPDATE_CURRENT does not
        // overwrite the url extra of an earlier, still-showing notification.
        int requestCode = (int) (System.currentTimeMillis() & 0x0FFFFFFF);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MainActivity.NOTI_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // A SecurityException while posting is swallowed, so the message is dropped with no
        // notification shown.
        try {
            NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() & 0x7FFFFFFF), builder.build());
        } catch (SecurityException ignored) {}
    }
}
