/*
 * Drives MainActivity under Robolectric through launch and new intents, its WebViewClient and
 * WebChromeClient callbacks, permission results and the object it exposes to page scripts as
 * EvmevelNoti, then checks what it loads and evaluates in its WebView. Helpers build intents
 * carrying an evmevel_url extra, fake WebResourceRequests and parse the diagnostic script the
 * activity evaluates to report its push state. Token tests rely on the FirebaseMessaging stub,
 * whose token is ready at once and constant within a process, and on the evmevel_noti preferences
 * file that the activity shares with the messaging service.
 */
package com.evmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PORTAL = "https://www.app-portal.example/mt/";

    /** Keeps every script the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView; a test that reads it clears it first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps getLastEvaluatedJavascript working for code that reads it.
            super.evaluateJavascript(script, callback);
        }
    }

    private static Intent intent(String url) {
        // A null url still puts the key in the intent; the tests expect that to open the start
        // page.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("evmevel_url", url);
    }

    private static ActivityController<MainActivity> launch(String url) {
        return Robolectric.buildActivity(MainActivity.class, intent(url)).setup();
    }

    private static WebView webView(Activity activity) {
        return (WebView) shadowOf(activity).getContentView();
    }

    /**
     * Package-private because EvmevelFirebaseMessagingServiceTest reads the WebView of the
     * activity a notification tap opens.
     */
    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers only getUrl and isForMainFrame; every other method returns null, so
        // code under test may call no other method with a primitive result, since unboxing that
        // null throws NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url)
                                : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * Expects the script to start with the prefix, then a JavaScript string literal holding JSON,
     * then ";try{". JSONTokener reads that literal as a JSON string, unescaping it once, and the
     * result is parsed again as an object. For example, "{\"role\":\"client\"}" becomes the text
     * {"role":"client"} and then an object with role client. A literal that is not a string makes
     * the cast throw.
     */
    private static JSONObject diagnostic(String script) throws Exception {
        String prefix = "window.EVMEVEL_FCM_DIAGNOSTIC=";
        assertTrue(script, script.startsWith(prefix) && script.contains("'evmevel-fcm-diagnostic'"));
        String quoted = script.substring(prefix.length(), script.indexOf(";try{"));
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** A page finishes, the registration script runs and the page answers it; returns the script and the state. */
    private static String[] register(Activity activity, String answer) throws Exception {
        ShadowWebView web = web(activity);
        web.getWebViewClient().onPageFinished(webView(activity), BuildConfig.START_URL);
        // Runs exactly one queued main-looper task, so the script read next is the registration
        // script that task evaluated, not one queued after it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String script = web.getLastEvaluatedJavascript();
        ((MainActivity) web.getJavascriptInterface("EvmevelNoti")).onRegistrationResult(answer);
        // Running the rest of the queue lets the activity evaluate its diagnostic script, which is
        // then the last one read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 holds the registration script and index 1 the registration_state reported after
        // the answer.
        return new String[]{script, diagnostic(web.getLastEvaluatedJavascript()).getString("registration_state")};
    }

    @Test
    public void opensThePortal() {
        MainActivity activity = launch(null).get();
        RoboWebSettings settings = (RoboWebSettings) webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getGeolocationEnabled());
        // The app's own user-agent suffix must follow the WebView's default string.
        assertTrue(settings.getUserAgentString().endsWith(" EvmevelApp/1.1 EvmevelRole/client"));
        assertEquals(BuildConfig.START_URL, web(activity).getLastLoadedUrl());
    }

    @Test
    public void opensAPortalLinkAtLaunchAndOnNewIntent() {
        ActivityController<MainActivity> controller = launch(PORTAL + "orders.php");
        assertEquals(PORTAL + "orders.php", web(controller.get()).getLastLoadedUrl());
        controller.newIntent(intent(PORTAL + "invoices.php"));
        assertEquals(PORTAL + "invoices.php", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void opensNoLinkOutsideThePortal() {
        ActivityController<MainActivity> controller = launch("https://www.app-portal.example/other/orders.php");
        assertEquals(BuildConfig.START_URL, web(controller.get()).getLastLoadedUrl());
        controller.newIntent(intent("https://evil.example/mt/orders.php"));
        // An intent with no link extra is included too; neither it nor the outside link may move
        // the page off the start URL.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(BuildConfig.START_URL, web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void setsUpNotificationsAndAsksOnlyWithoutPermission() {
        MainActivity activity = launch(null).get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("evmevel_noti"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));

        grant(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh launch after the grant must not ask again, so no permission request is recorded.
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void savesThePushToken() {
        MainActivity activity = launch(null).get();
        // getResult works at once because the stub's token task is already complete.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                activity.getSharedPreferences("evmevel_noti", Activity.MODE_PRIVATE).getString("fcm_token", null));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void aPageBeforeTheTokenUsesTheStoredOneElseWaits() throws Exception {
        for (String stored : new String[]{"", "stored-token"}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("evmevel_noti", Activity.MODE_PRIVATE)
                    .edit().putString("fcm_token", stored).commit();
            RecordingWebView.scripts.clear();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(null)).create();
            // The page finishes after create but before start, resume and visible, that is, before
            // the activity has the new token.
            web(controller.get()).getWebViewClient().onPageFinished(webView(controller.get()), BuildConfig.START_URL);
            controller.start().resume().visible();
            // The second recorded script is the one checked, so the test depends on the order in
            // which the activity evaluates its scripts.
            String beforeToken = RecordingWebView.scripts.get(1);
            if (stored.isEmpty()) {
                // With no stored token, the activity only reports that it waits.
                assertEquals("waiting_for_token", diagnostic(beforeToken).getString("registration_state"));
            } else {
                // With a stored token, it posts that token without waiting for the new one.
                assertTrue(beforeToken, beforeToken.contains("noti-device-api.php") && beforeToken.contains("\"stored-token\""));
            }
        }
    }

    @Test
    public void registersTheTokenWithThePortal() throws Exception {
        MainActivity activity = launch(null).get();
        // The answer mimics the page's callback: fetch's ok flag, the HTTP status and the body.
        String[] result = register(activity, "{\"ok\":true,\"status\":200,\"body\":\"{}\"}");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Each fragment must appear in the registration script: a POST to the portal's device
        // endpoint carrying the token, the client role, version 1.1 and the device name, and a
        // result reported back through EvmevelNoti.
        for (String part : new String[]{"fetch('/mt/noti-device-api.php'", "method:'POST'", "token:\"" + token + "\"",
                "app:'zyros-'+\"client\"", "app_version:\"1.1\"", "device_name:\"" + Build.MANUFACTURER + " " + Build.MODEL + "\"",
                "EvmevelNoti.onRegistrationResult(JSON.stringify({ok:r.ok"}) {
            assertTrue(part, result[0].contains(part));
        }
        assertEquals("registered", result[1]);
    }

    @Test
    public void aFailedOrMissingAnswerIsNotRegistered() throws Exception {
        MainActivity activity = launch(null).get();
        // ok false with status 500 fails, and so does a null answer; both go through the same
        // activity one after the other.
        assertEquals("registration_failed", register(activity, "{\"ok\":false,\"status\":500}")[1]);
        assertEquals("registration_failed", register(activity, null)[1]);
    }

    @Test
    public void tellsThePageItsState() throws Exception {
        MainActivity activity = launch(null).get();
        // Right after launch, the last evaluated script is the diagnostic one, sent before any
        // registration answer, so the state is still posting.
        JSONObject state = diagnostic(web(activity).getLastEvaluatedJavascript());
        assertEquals("client", state.getString("role"));
        assertEquals("token_ready", state.getString("fcm_state"));
        assertEquals("", state.getString("fcm_error"));
        assertTrue(state.getBoolean("has_token"));
        assertEquals("posting", state.getString("registration_state"));
        assertEquals("1.1", state.getString("app_version"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, state.getString("device_name"));
    }

    @Test
    public void allowsLocationAtOnceWhenPermitted() {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] allowed = new boolean[1];
        web(launch(null).get()).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL,
                (origin, allow, retain) -> allowed[0] = allow && origin.equals(PORTAL));
        assertTrue(allowed[0]);
    }

    @Test
    public void asksForLocationAndPassesTheAnswerOn() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            MainActivity activity = launch(null).get();
            // A Boolean array, so null means that the page has had no answer yet.
            Boolean[] allowed = new Boolean[1];
            web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL,
                    (origin, allow, retain) -> allowed[0] = allow);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    Arrays.asList(request.requestedPermissions));
            assertNull(allowed[0]);
            // Fine location is always denied here and coarse gets the loop's answer, so {DENIED,
            // GRANTED} must allow and {DENIED, DENIED} must refuse: a coarse grant alone is
            // enough.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, allowed[0]);
        }
    }

    @Test
    public void browsesInsideTheAppAndGoesBack() {
        MainActivity activity = launch(null).get();
        ShadowWebView web = web(activity);
        // A portal link is handled by loading it in the same WebView, and true stops the WebView
        // from loading it itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), request(PORTAL + "orders.php", true)));
        assertEquals(PORTAL + "orders.php", web.getLastLoadedUrl());
        for (String link : new String[]{"https://other.example/page", "tel:+3212345678",
                "intent://scan/#Intent;scheme=zxing;component=com.other/.Scan;end"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), request(link, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(link.startsWith("intent:") ? "zxing://scan/" : link, opened.getDataString());
            // No component is set, so the component named in the intent: link is not kept and the
            // system picks the app.
            assertTrue(Intent.ACTION_VIEW.equals(opened.getAction()) && opened.getComponent() == null);
        }
        // Outside links leave the WebView on the portal page it showed.
        assertEquals(PORTAL + "orders.php", web.getLastLoadedUrl());

        web.setCanGoBack(true);
        // Back goes back in the WebView while it has history; without history the activity
        // finishes.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorPageOnlyForTheMainFrameAndCancelsSslErrors() {
        MainActivity activity = launch(null).get();
        WebViewClient client = web(activity).getWebViewClient();
        // A failed subresource must leave the page alone; the error argument is null, so the
        // client must not read it.
        client.onReceivedError(webView(activity), request(PORTAL + "logo.png", false), null);
        assertNull(web(activity).getLastLoadData());
        client.onReceivedError(webView(activity), request(PORTAL + "orders.php", true), null);
        // A failed main-frame load replaces the page with the built-in error HTML.
        assertTrue(web(activity).getLastLoadData().data.contains("<h2>Connection Error</h2>"));

        boolean[] cancelled = new boolean[1];
        client.onReceivedSslError(webView(activity), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        // The SSL error is null here, so the client must cancel without reading it.
        assertTrue(cancelled[0]);
    }
}
