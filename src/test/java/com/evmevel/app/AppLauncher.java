/*
 * Launches the app the way Android does and, when push properties are set, delivers a push and
 * follows its notification. The activity class comes from the manifest's launcher entry, and the
 * messaging service from whichever service answers the messaging action, so neither is named in
 * this class. The launch comes first because the push step reuses its activity controller and
 * WebView: each posted notification's tap intent is replayed into that running activity.
 */
package com.evmevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, run by the README's command (not by plain `mvn test`): launches the app the way
 * Android does, optionally with -Devmevel_url, and with -Dpush.title/-Dpush.body/-Dpush.url delivers a push to the
 * messaging service as the push service would. It prints what happened and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Resolved from the package's launcher entry, then loaded with Class.forName, so a change
        // of launcher activity needs no change here.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("evmevel_url");
        if (url != null) launch.putExtra("evmevel_url", url);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // The activity's content view must itself be the WebView, or this cast throws
        // ClassCastException.
        WebView webView = (WebView) shadowOf(controller.get()).getContentView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Last script: " + shadowOf(webView).getLastEvaluatedJavascript());

        String title = System.getProperty("push.title");
        String body = System.getProperty("push.body");
        String pushUrl = System.getProperty("push.url");
        // With none of the three push properties given, the run ends after the launch output.
        if (title == null && body == null && pushUrl == null) return;
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        // The first service in this package that answers the messaging action is used; if none
        // does, get(0) throws IndexOutOfBoundsException.
        String serviceName = pm.queryIntentServices(push, 0).get(0).serviceInfo.name;
        if (title != null) push.putExtra("title", title);
        if (body != null) push.putExtra("body", body);
        if (pushUrl != null) push.putExtra("url", pushUrl);
        Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), push).create().startCommand(0, 1);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
            // Delivers the saved tap intent to the activity that is already running, so the next
            // line shows what a tap opens while the app is open.
            controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            System.out.println("Tapping it opens: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
