package net.brararia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

final class NativeStore {
    private static final SecureRandom RANDOM = new SecureRandom();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dp_native", Context.MODE_PRIVATE);
    }

    static String random() {
        // 32 random bytes as 64 lowercase hex characters, the form AuthFlow.hex() accepts.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    static boolean enabled(Context context) {
        // Off until Connect notifications turns it on.
        return prefs(context).getBoolean("enabled", false);
    }

    static boolean linked(Context context) {
        return !prefs(context).getString("secret", "").isEmpty() && !prefs(context).getString("binding", "").isEmpty();
    }

    static void clear(Context context) {
        // Forgets only the link. The enabled flag and the bridge state stay.
        prefs(context).edit().remove("secret").remove("binding").apply();
    }

    static synchronized String device(Context context) {
        // A stable id for this install, made once.
        String device = prefs(context).getString("device", "");
        if (device.isEmpty()) {
            device = random();
            prefs(context).edit().putString("device", device).commit();
        }
        return device;
    }
}
