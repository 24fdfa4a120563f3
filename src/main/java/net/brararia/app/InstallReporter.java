/*
 * Reports the install to the server about once a day. report returns when the last success is
 * under 24 hours old or a report is already running. Otherwise a thread makes sure a random
 * install_secret is stored, posts device, secret and version as JSON through NativeApi.post, and
 * records the time only on HTTP 200. The flag is reset in finally so a failed attempt can be
 * retried on a later call.
 */
package net.brararia.app;

import android.content.Context;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class InstallReporter {
    private static final AtomicBoolean running = new AtomicBoolean();

    static void report(Context context) {
        Context app = context.getApplicationContext();
        // 86400000 ms is 24 hours; with no stored timestamp the default 0 lets the first call
        // through.
        if (System.currentTimeMillis() - NativeStore.prefs(app).getLong("install_reported", 0) < 86400000L
            || !running.compareAndSet(false, true)) return;
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                String secret = NativeStore.prefs(app).getString("install_secret", "");
                if (secret.isEmpty()) {
                    secret = NativeStore.random();
                    // commit writes synchronously; if saving fails the report is skipped, so no
                    // secret the device did not keep is ever sent.
                    if (!NativeStore.prefs(app).edit().putString("install_secret", secret).commit()) return;
                }
                byte[] bytes = new JSONObject().put("device", NativeStore.device(app)).put("secret", secret)
                    .put("version", "1.5.1").toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpsURLConnection) new URL("https://portal.example/wp-json/dp-app/v1/install").openConnection();
                NativeApi.post(connection, bytes);
                if (connection.getResponseCode() == 200) {
                    NativeStore.prefs(app).edit().putLong("install_reported", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                running.set(false);
            }
        }, "dp-install-report").start();
    }
}
