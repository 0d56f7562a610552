/*
 * Checks what the messaging service does with the intents the FirebaseMessagingService stub turns
 * into onNewToken and onMessageReceived calls: it must store tokens in the evmevel_noti
 * preferences and post notifications whose tap intent opens MainActivity on a portal link. Each
 * push goes through deliver, and the notification is read back from the NotificationManager
 * shadow. Tapping is checked by replaying the saved content intent into MainActivity and reading
 * its WebView through MainActivityTest.web.
 */
package com.evmevel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EvmevelFirebaseMessagingServiceTest {
    private static final String LOGIN = "https://www.app-portal.example/mt/client-login.php";

    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(Intent intent) {
        // The stub only dispatches intents carrying ACTION_MESSAGING_EVENT; without this action
        // the service would run neither callback.
        Robolectric.buildService(EvmevelFirebaseMessagingService.class,
                intent.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);
    }

    /** Delivers a push made of key/value extras and returns the notification it posts. */
    private Notification push(String... extras) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications so that get(0) below is this push's own one, even when a
        // test pushes twice.
        manager.cancelAll();
        Intent intent = new Intent();
        // Arguments are key, value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        deliver(intent);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private static String tapUrl(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("evmevel_url");
    }

    @Test
    public void storesANewTokenAndANullOneAsEmpty() {
        deliver(new Intent().putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, "new-token"));
        assertEquals("new-token", app.getSharedPreferences("evmevel_noti", 0).getString("fcm_token", null));
        // The cast picks the putExtra(String, String) overload. The key is still present, so the
        // stub calls onNewToken(null), and the service must store that as an empty string.
        deliver(new Intent().putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, (String) null));
        assertEquals("", app.getSharedPreferences("evmevel_noti", 0).getString("fcm_token", null));
    }

    @Test
    public void aPushBecomesANotificationThatOpensItsPortalLink() {
        String url = "https://www.app-portal.example/mt/orders.php";
        Notification notification = push("title", "Order", "body", "Shipped", "url", url);
        assertEquals("evmevel_noti", notification.getChannelId());
        assertEquals("Order", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Shipped", text(notification, Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(url, MainActivityTest.web(launched.get()).getLastLoadedUrl());
        // Covers a tap while the activity already runs: the link arrives through onNewIntent
        // instead of at creation.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup().newIntent(tap);
        assertEquals(url, MainActivityTest.web(running.get()).getLastLoadedUrl());
    }

    @Test
    public void dataWinsOverThePayloadWhichFillsWhatIsMissing() {
        String title = FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE;
        String body = FirebaseMessagingService.EXTRA_NOTIFICATION_BODY;
        // Data title "Data title" beats the payload title, while the empty data body counts as
        // missing and "Payload body" fills it.
        Notification notification = push("title", "Data title", "body", "", title, "Payload title", body, "Payload body");
        assertEquals("Data title", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Payload body", text(notification, Notification.EXTRA_TEXT));

        // A blank title falls back to "Evmevel", and a push with no body gives an empty text.
        notification = push("title", " ");
        assertEquals("Evmevel", text(notification, Notification.EXTRA_TITLE));
        assertEquals("", text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void anOutsideOrMissingUrlOpensTheLoginPage() {
        // A host outside the portal and a push with no url both give a tap intent whose link is
        // the login page.
        assertEquals(LOGIN, tapUrl(push("url", "https://evil.example/mt/orders.php")));
        assertEquals(LOGIN, tapUrl(push("title", "No link")));
    }
}
