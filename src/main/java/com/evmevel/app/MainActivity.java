/*
 * Hosts one WebView that shows the portal, loads links under a fixed URL prefix in place and hands
 * all other links to other apps. It also fetches a Firebase Cloud Messaging token, keeps it in
 * shared preferences and registers it by running a fetch script inside the loaded page, so the
 * request carries that page's cookies. The page reports the outcome back through a JavaScript
 * bridge. After each change, the status fields are pushed into the page as a window global and a
 * custom event. Page location prompts are turned into runtime permission requests through a
 * pending origin and callback pair.
 */
package com.evmevel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * ID of the channel made in createNotificationChannel; a notification has to name this same ID
     * to be posted on that channel.
     */
    public static final String NOTI_CHANNEL_ID = "evmevel_noti";
    /**
     * Request codes tell permission results apart; only the location code is acted on in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1002;

    private WebView webView;
    /**
     * Set only while a page location prompt waits for a runtime permission answer, and cleared
     * once the callback is invoked; a second prompt before the answer overwrites the first pair.
     */
    private String pendingGeoOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;

    /**
     * Starts as "" and is never null, because saveFcmToken maps null to "".
     */
    private String currentFcmToken = "";
    /**
     * Moves from starting to stored_token_found or requesting_token, then to token_failed,
     * token_empty or token_ready.
     */
    private String fcmState = "starting";
    private String fcmError = "";
    /**
     * Moves from not_attempted to waiting_for_token or posting, then to registered,
     * registration_failed or registration_parse_failed.
     */
    private String registrationState = "not_attempted";
    private String registrationResponse = "";

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The channel is created before any notification can arrive.
        createNotificationChannel();
        requestNotificationPermissionIfNeeded();

        WebView.setWebContentsDebuggingEnabled(true);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        // JavaScript has to be on for evaluateJavascript, which runs both the registration and
        // diagnostic scripts; geolocation has to be on for the chrome client's prompt to fire.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Appends, for example, "EvmevelApp/1.1 EvmevelRole/client" from BuildConfig, so the
        // server sees the app version and role on every request.
        settings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 "
                        + "EvmevelApp/" + BuildConfig.VERSION_NAME
                        + " EvmevelRole/" + BuildConfig.EVMEVEL_ROLE
        );
        // Page scripts can call this activity's @JavascriptInterface methods as EvmevelNoti; the
        // registration script calls onRegistrationResult.
        webView.addJavascriptInterface(this, "EvmevelNoti");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Either location permission is enough; retain is false, so the WebView asks again
                // on a later prompt.
                if (hasFine || hasCoarse) {
                    callback.invoke(origin, true, false);
                    return;
                }

                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        LOCATION_PERMISSION_REQUEST
                );
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Allowed URLs load in this same WebView, and returning true stops the default
                // load.
                if (isAllowedEvmevelUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // An "intent:" URI is parsed into its own Intent; any other scheme becomes a
                    // plain ACTION_VIEW.
                    Intent intent = url.startsWith("intent:")
                            ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, request.getUrl());
                    // The browsable category plus the cleared component and selector limit the
                    // intent to apps that accept browser links, rather than a component named in
                    // the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception ignored) {
                    // No app on the device opens this link.
                }
                // Always true, so a URL outside the prefix never loads here, even when no app
                // takes it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Registration runs on every finished page load, whenever a token exists, because
                // the fetch needs the loaded page's origin and cookies.
                registerFcmTokenWithNoti();
                injectDiagnosticState();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load swaps in the error page; failures of images or
                // scripts are ignored.
                if (request != null && request.isForMainFrame()) {
                    String html = "<html><body style='font-family:Arial;padding:20px;'>"
                            + "<h2>Connection Error</h2>"
                            + "<p>Please check your internet connection and try again.</p>"
                            + "</body></html>";
                    view.loadData(html, "text/html", "UTF-8");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the request.
                handler.cancel();
            }
        });

        // The stored token is read first, so a page that finishes before the refresh completes can
        // already register with it.
        loadStoredFcmToken();
        refreshFcmToken();

        String startUrl = null;
        if (getIntent() != null) {
            startUrl = getIntent().getStringExtra("evmevel_url");
        }

        // The evmevel_url extra is used only if it passes the prefix check; a null or foreign URL
        // falls back to START_URL.
        if (isAllowedEvmevelUrl(startUrl)) {
            webView.loadUrl(startUrl);
        } else {
            webView.loadUrl(BuildConfig.START_URL);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTI_CHANNEL_ID,
                    "Evmevel Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Orders, delivery updates and operational notifications from Evmevel.");

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the result is not acted on
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST
                );
            }
        }
    }

    private void loadStoredFcmToken() {
        // Same file and key that saveFcmToken writes; the "" default means no token.
        currentFcmToken = getSharedPreferences("evmevel_noti", MODE_PRIVATE)
                .getString("fcm_token", "");

        // With nothing stored, fcmState stays "starting".
        if (!currentFcmToken.isEmpty()) {
            fcmState = "stored_token_found";
        }
    }

    private void refreshFcmToken() {
        fcmState = "requesting_token";
        // The old error is cleared and the requesting state is published before the async call.
        fcmError = "";
        injectDiagnosticState();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                fcmState = "token_failed";
                Exception exception = task.getException();
                fcmError = exception != null
                        ? exception.getClass().getSimpleName() + ": " + exception.getMessage()
                        : "Unknown Firebase token error";
                injectDiagnosticState();
                return;
            }

            String token = task.getResult();

            // A token that is only whitespace counts as empty.
            if (token == null || token.trim().isEmpty()) {
                fcmState = "token_empty";
                fcmError = "Firebase returned an empty token";
                injectDiagnosticState();
                return;
            }

            // Saved before registering, because registerFcmTokenWithNoti reads currentFcmToken.
            saveFcmToken(token.trim());
            fcmState = "token_ready";
            fcmError = "";

            registerFcmTokenWithNoti();
            injectDiagnosticState();
        });
    }

    private void saveFcmToken(String token) {
        currentFcmToken = token == null ? "" : token.trim();
        getSharedPreferences("evmevel_noti", MODE_PRIVATE)
                .edit()
                .putString("fcm_token", currentFcmToken)
                .apply();
    }

    private void registerFcmTokenWithNoti() {
        if (webView == null) return;

        // Without a token, no request is sent; the next page load or token refresh tries again.
        if (currentFcmToken == null || currentFcmToken.isEmpty()) {
            registrationState = "waiting_for_token";
            injectDiagnosticState();
            return;
        }

        registrationState = "posting";
        registrationResponse = "";

        // JSONObject.quote turns each value into a quoted, escaped literal, so a device name with
        // a quote or backslash keeps the script valid.
        String qToken = JSONObject.quote(currentFcmToken);
        String qVersion = JSONObject.quote(BuildConfig.VERSION_NAME);
        String qDeviceName = JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL);
        String qRole = JSONObject.quote(BuildConfig.EVMEVEL_ROLE);

        // The relative path resolves against the loaded page's origin, and same-origin credentials
        // send its cookies; the app field becomes, for example, 'zyros-client'. The reply body is
        // cut to 1000 characters, and a network error is reported as status 0.
        final String js =
                "(async function(){"
                        + "try{"
                        + "var r=await fetch('/mt/noti-device-api.php',{"
                        + "method:'POST',"
                        + "credentials:'same-origin',"
                        + "cache:'no-store',"
                        + "headers:{'Content-Type':'application/json','Accept':'application/json','X-Requested-With':'XMLHttpRequest'},"
                        + "body:JSON.stringify({"
                        + "action:'register',"
                        + "platform:'android',"
                        + "provider:'fcm',"
                        + "token:" + qToken + ","
                        + "app:'zyros-'+" + qRole + ","
                        + "app_version:" + qVersion + ","
                        + "device_name:" + qDeviceName
                        + "})"
                        + "});"
                        + "var t=await r.text();"
                        + "EvmevelNoti.onRegistrationResult(JSON.stringify({ok:r.ok,status:r.status,body:t.substring(0,1000)}));"
                        + "}catch(e){"
                        + "EvmevelNoti.onRegistrationResult(JSON.stringify({ok:false,status:0,body:String(e)}));"
                        + "}"
                        + "})();";

        // Posted to the UI thread, where evaluateJavascript has to be called; the result callback
        // is null because the answer arrives through the bridge.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    // The registration script is async, so the page hands its answer back here (on the JavaBridge thread).
    @JavascriptInterface
    public void onRegistrationResult(String value) {
        // Moves to the UI thread before touching the status fields or the WebView.
        webView.post(() -> {
            try {
                String decoded = value;

                // Should the answer come as a JSON-encoded string literal, strip the quotes and unescape it.
                if (decoded != null && decoded.length() >= 2
                        && decoded.startsWith("\"") && decoded.endsWith("\"")) {
                    // For example, "{\"ok\":true}" in quotes becomes {"ok":true}.
                    decoded = decoded
                            .substring(1, decoded.length() - 1)
                            .replace("\\\"", "\"")
                            .replace("\\n", "\n")
                            .replace("\\/", "/")
                            .replace("\\\\", "\\");
                }

                if (decoded == null) decoded = "";
                registrationResponse = decoded;

                // JSON.stringify writes no spaces, so success shows up as "ok":true, as in
                // {"ok":true,"status":200,...}; r.ok is already false for non-2xx statuses.
                if (decoded.contains("\"ok\":true")) {
                    registrationState = "registered";
                } else {
                    registrationState = "registration_failed";
                }

            } catch (Exception e) {
                registrationState = "registration_parse_failed";
                registrationResponse = e.getMessage();
            }

            // Runs on every outcome, including parse failures.
            injectDiagnosticState();
        });
    }

    private void injectDiagnosticState() {
        if (webView == null) return;

        JSONObject diagnostic = new JSONObject();
        try {
            diagnostic.put("role", BuildConfig.EVMEVEL_ROLE);
            diagnostic.put("fcm_state", fcmState);
            diagnostic.put("fcm_error", fcmError);
            // Only whether a token exists and its length are exposed, never the token itself.
            diagnostic.put("has_token", currentFcmToken != null && !currentFcmToken.isEmpty());
            diagnostic.put("token_length", currentFcmToken == null ? 0 : currentFcmToken.length());
            diagnostic.put("registration_state", registrationState);
            diagnostic.put("registration_response", registrationResponse);
            diagnostic.put("app_version", BuildConfig.VERSION_NAME);
            diagnostic.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
        } catch (Exception ignored) {
            // Keep diagnostic best-effort only.
        }

        // The JSON text is first assigned as a string and then parsed in the page; if the parse
        // throws, the global stays a raw string and no 'evmevel-fcm-diagnostic' event is
        // dispatched.
        final String js =
                "window.EVMEVEL_FCM_DIAGNOSTIC=" + JSONObject.quote(diagnostic.toString()) + ";"
                        + "try{"
                        + "window.EVMEVEL_FCM_DIAGNOSTIC=JSON.parse(window.EVMEVEL_FCM_DIAGNOSTIC);"
                        + "window.dispatchEvent(new CustomEvent('evmevel-fcm-diagnostic',{detail:window.EVMEVEL_FCM_DIAGNOSTIC}));"
                        + "}catch(e){}";

        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    static boolean isAllowedEvmevelUrl(String url) {
        return url != null && url.startsWith("https://www.app-portal.example/mt/");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent rather than the launch one.
        setIntent(intent);

        String url = null;
        if (intent != null) {
            url = intent.getStringExtra("evmevel_url");
        }

        // A missing or foreign URL leaves the current page as it is.
        if (webView != null && isAllowedEvmevelUrl(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The null check ignores stray location results when no prompt is waiting.
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingGeoCallback != null) {
            boolean granted = false;
            // Any single grant counts: a user who allows only approximate location gives one
            // GRANTED entry, so granted is true.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so the same callback is never invoked twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and closes the activity only when no page is
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
