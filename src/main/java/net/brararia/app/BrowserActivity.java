/*
 * Opens the site as a Trusted Web Activity over a Custom Tabs session. It falls back to a plain
 * Custom Tab, or a VIEW intent, when no provider exists, binding fails, no session is made or
 * nothing launches within 1500 ms. After the origin relationship validates and a page load
 * finishes, it opens a postMessage channel and sends a ready message carrying a fresh state and
 * challenge. It then handles the page's replies: sync resends, muted cancels notifications, linked
 * refreshes the messaging token, and grant exchanges a code for a binding on NativeApi.WORKER. The
 * fields state, verifier, expires and busy tie each reply to the current handshake.
 */
package net.brararia.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Opens the normal PWA with TWA notifications or a Custom Tabs fallback. */
public class BrowserActivity extends Activity {
    /**
     * Callback events naming any other origin are ignored, and the message channel is opened only
     * for this origin.
     */
    private static final Uri ORIGIN = Uri.parse("https://portal.example");
    private String state = "", verifier = "";
    /**
     * launched keeps the TWA launch and fallback to one start in total; a channel is requested
     * only when both validated and navigated are true.
     */
    private boolean validated, navigated, launched, bound, stopped, webAcknowledged;
    private int channelRetries, helloAttempts;
    private long expires;
    /**
     * Volatile because the worker thread clears it while the UI thread reads it; while it is set,
     * hello and receive return at once.
     */
    private volatile boolean busy;
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallReporter.report(getApplicationContext());
        bindBrowser();
    }

    /**
     * With no intent data the site root is used; either way the URL goes through
     * NotificationPolicy.safeUrl before any launch.
     */
    private String destination() {
        Uri data = getIntent().getData();
        return NotificationPolicy.safeUrl(data == null ? "https://portal.example/" : data.toString());
    }

    private void bindBrowser() {
        // A null package list lets the library choose a Custom Tabs browser; it returns null when
        // none is installed.
        String provider = CustomTabsClient.getPackageName(this, null);
        if (provider == null) {
            fallback();
            return;
        }
        bound = CustomTabsClient.bindCustomTabsService(this, provider, connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // A reconnect after launch, or one arriving while finishing, must not start a
                // second launch.
                if (launched || isFinishing()) return;
                client.warmup(0);
                session = client.newSession(callback);
                if (session == null) {
                    fallback();
                    return;
                }
                // The validation result arrives later in onRelationshipValidationResult; the
                // launch does not wait for it.
                session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, ORIGIN, null);
                launched = true;
                TrustedWebActivityIntent trusted = new TrustedWebActivityIntentBuilder(Uri.parse(destination()))
                    .build(session);
                trusted.launchTrustedWebActivity(BrowserActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                session = null;
                validated = false;
            }
        });
        if (!bound) {
            fallback();
            return;
        }
        // Watchdog: if the service has not connected and launched within 1500 ms, the fallback
        // opens instead.
        handler.postDelayed(() -> {
            if (!launched && !isFinishing()) fallback();
        }, 1500);
    }

    private void fallback() {
        // Guard so the watchdog and a failed connection callback cannot both open the page.
        if (launched) return;
        launched = true;
        try {
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(destination()));
        } catch (ActivityNotFoundException error) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination())));
        }
        // The activity finishes because the page now shows in the browser.
        finish();
    }

    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri origin, boolean relationValid, Bundle extras) {
            if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || !ORIGIN.equals(origin)) return;
            validated = relationValid;
            // The message stays under link_error until connected removes it.
            if (!validated) NativeStore.prefs(BrowserActivity.this).edit().putString("link_error", "Website association validation failed. Check assetlinks use_as_origin and clear CDN cache.").apply();
            // A page load that finished before validation arrived deferred its channel request to
            // this point.
            if (validated && navigated) requestChannel();
        }

        @Override
        public void onNavigationEvent(int event, Bundle extras) {
            // A new load drops the handshake so the next hello creates fresh values. Blanking
            // active_bridge_state makes any grant still in flight fail its state check, so its
            // result is not stored.
            if (event == NAVIGATION_STARTED) {
                navigated = false;
                state = "";
                webAcknowledged = false;
                helloAttempts = 0;
                NativeStore.prefs(BrowserActivity.this).edit().putString("active_bridge_state", "").apply();
            }
            if (event == NAVIGATION_FINISHED) {
                navigated = true;
                channelRetries = 0;
                requestChannel();
            }
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
            hello();
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
            runOnUiThread(() -> receive(message));
        }
    };

    private void requestChannel() {
        // Retries only when the request returns false. The post-increment lets counts 0, 1 and 2
        // pass, so there are at most three retries, 1500 ms apart. The count resets on each
        // finished load.
        if (validated && session != null && navigated && !isFinishing() && !session.requestPostMessageChannel(ORIGIN, ORIGIN, new Bundle()) && channelRetries++ < 3) handler.postDelayed(this::requestChannel, 1500);
    }

    private boolean permitted() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier levels count as
        // permitted.
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void hello() {
        if (!validated || session == null || busy) return;
        // A new verifier and state are made when none exists or the old one has expired. The
        // 600000 ms lifetime matches the window AuthFlow.matches accepts.
        if (state.isEmpty() || System.currentTimeMillis() > expires) {
            verifier = NativeStore.random();
            state = NativeStore.random();
            expires = System.currentTimeMillis() + 600000;
            webAcknowledged = false;
            helloAttempts = 0;
        }
        try {
            JSONObject payload = new JSONObject().put("type", "dp-native-ready").put("version", "1.5.1")
                .put("appInstalled", true).put("notifications", NativeStore.enabled(this) && permitted())
                .put("challenge", AuthFlow.challenge(verifier)).put("state", state)
                .put("binding", NativeStore.prefs(this).getString("binding", ""));
            // A failed post uses the same three-retry budget as requestChannel, and it asks for
            // the channel again rather than reposting.
            if (session.postMessage(payload.toString(), null) != CustomTabsService.RESULT_SUCCESS && channelRetries++ < 3) handler.postDelayed(this::requestChannel, 1500);
            // The error is recorded once five resends have gone unanswered; later calls record it
            // again.
            if (!webAcknowledged && helloAttempts >= 5) NativeStore.prefs(this).edit().putString("link_error", "Website did not confirm the app channel. Update Native Push, clear site cache and reopen the app.").apply();
            // The state is captured so a delayed resend is dropped if a new load or expiry has
            // replaced it.
            String sentState = state;
            // Counts 0 through 4 each schedule a resend 2000 ms later, giving at most five resends
            // per state.
            if (!webAcknowledged && helloAttempts++ < 5)
                handler.postDelayed(() -> { if (!webAcknowledged && sentState.equals(state) && !isFinishing()) hello(); }, 2000);
        } catch (Exception ignored) {
        }
    }

    private void receive(String message) {
        // Runs on the UI thread through onPostMessage. It drops oversized messages, and all
        // messages while notifications are off or not permitted.
        if (!validated || session == null || busy || message == null || message.length() > 4096
            || !NativeStore.enabled(this) || !permitted()) return;
        try {
            JSONObject payload = new JSONObject(message);
            String type = payload.optString("type");
            // A sync needs no state match; it resets the counters and sends hello again.
            if (type.equals("dp-native-sync")) {
                webAcknowledged = false;
                helloAttempts = 0;
                hello();
                return;
            }
            // Every other type must echo the current state before its expiry.
            if (!AuthFlow.matches(state, payload.optString("state"), expires, System.currentTimeMillis())) return;
            if (type.equals("dp-native-muted")) {
                webAcknowledged = true;
                NativeStore.prefs(this).edit().putBoolean("server_muted", true).apply();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                return;
            }
            if (type.equals("dp-native-linked")) {
                // A linked message counts only when NativeStore.linked holds and its binding
                // equals the stored one.
                if (!NativeStore.linked(this) || !NativeStore.prefs(this).getString("binding", "").equals(payload.optString("binding"))) return;
                webAcknowledged = true;
                NativeStore.prefs(this).edit().putBoolean("server_muted", false).apply();
                connected(state, payload.optString("binding"));
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    NativeApi.WORKER.execute(() -> NativeApi.refresh(getApplicationContext(), token)));
                return;
            }
            final String code = payload.optString("code");
            // The grant code must be 64 uppercase hex characters; anything else is ignored.
            if (!type.equals("dp-native-grant") || !code.matches("[A-F0-9]{64}")) return;
            webAcknowledged = true;
            busy = true;
            // A snapshot is taken because a new load can replace the fields before the
            // asynchronous steps finish.
            final String callbackState = state;
            final String callbackVerifier = verifier;
            // Stored so the worker can later confirm that no new load started during the exchange.
            NativeStore.prefs(this).edit().putString("active_bridge_state", callbackState).apply();
            NativeStore.clear(this);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The token arrives asynchronously. On failure busy is cleared here, because the
            // worker's finally never runs.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) { busy = false; connectionError(callbackState, "Android messaging registration failed. Check Google Play services and reopen the app."); return; }
                String token = task.getResult();
                String secret = NativeStore.random();
                Context appContext = getApplicationContext();
                NativeApi.WORKER.execute(() -> {
                    try {
                        JSONObject result = NativeApi.call("connect", new JSONObject().put("device", NativeStore.device(appContext))
                            .put("secret", secret).put("token", token).put("code", code)
                            .put("state", callbackState).put("verifier", callbackVerifier));
                        String binding = result.getString("binding");
                        // The result is kept only if the binding equals the SHA-256 hex of the
                        // secret made here, notifications are still enabled and the active state
                        // is unchanged. Otherwise it is dropped silently.
                        if (AuthFlow.challenge(secret).equals(binding) && NativeStore.enabled(appContext)
                            && callbackState.equals(NativeStore.prefs(appContext).getString("active_bridge_state", ""))) {
                            NativeStore.prefs(appContext).edit().putString("secret", secret)
                                .putString("binding", binding).putString("seen", "")
                                .putBoolean("server_muted", false).apply();
                            connected(callbackState, binding);
                        }
                    } catch (Exception error) {
                        connectionError(callbackState, "App notification connection failed. Check connection status in Settings and reopen the updated app.");
                    } finally {
                        // Runs on success or failure, so a later grant is never blocked; hello is
                        // posted to the main thread to send a fresh ready message.
                        busy = false;
                        handler.post(this::hello);
                    }
                });
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * May be called from the worker thread. The page is told only if the same handshake is still
     * current when the UI thread runs.
     */
    private void connected(String bridgeState, String binding) {
        NativeStore.prefs(this).edit().remove("link_error").apply();
        runOnUiThread(() -> {
            if (session == null || !validated || !bridgeState.equals(state)) return;
            try {
                session.postMessage(new JSONObject().put("type", "dp-native-connected")
                    .put("state", bridgeState).put("binding", binding).toString(), null);
            } catch (Exception ignored) { }
        });
    }

    /**
     * Stores the message first, then tells the page only if the same handshake is still current on
     * the UI thread.
     */
    private void connectionError(String bridgeState, String message) {
        NativeStore.prefs(this).edit().putString("link_error", message).apply();
        runOnUiThread(() -> {
            if (session == null || !validated || !bridgeState.equals(state)) return;
            try {
                session.postMessage(new JSONObject().put("type", "dp-native-error")
                    .put("state", bridgeState).put("message", message).toString(), null);
            } catch (Exception ignored) { }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (launched) {
            stopped = true;
        }
    }

    /**
     * Coming back here after the launched page was left finishes this activity instead of showing
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (launched && stopped)
            finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing session and validated first makes callbacks that are still queued return early.
        // Unbinding is attempted only when binding succeeded, and an unregistered service is
        // ignored.
        validated = false;
        session = null;
        handler.removeCallbacksAndMessages(null);
        if (bound && connection != null)
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        super.onDestroy();
    }
}
