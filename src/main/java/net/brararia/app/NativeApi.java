package net.brararia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeApi {
    /** One background thread for the portal's calls. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    static JSONObject call(String action, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example/wp-json/dp-app/v1/" + action).openConnection();
        try {
            post(connection, body.toString().getBytes(StandardCharsets.UTF_8));
            // Only an exact 200 counts.
            if (connection.getResponseCode() != 200) throw new IOException(action + " answered " + connection.getResponseCode());
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) > 0; ) answer.write(buffer, 0, read);
            }
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the JSON bytes without following redirects, with 5 s timeouts and a fixed length. */
    static void post(HttpsURLConnection connection, byte[] bytes) throws IOException {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
    }

    static void refresh(Context context, String token) {
        // A failure is swallowed and waits for the next token or link.
        if (!NativeStore.linked(context)) return;
        try {
            call("refresh", new JSONObject().put("device", NativeStore.device(context))
                .put("secret", NativeStore.prefs(context).getString("secret", "")).put("token", token));
        } catch (Exception ignored) {
        }
    }
}
