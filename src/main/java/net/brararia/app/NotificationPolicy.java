package net.brararia.app;

import java.net.URI;

final class NotificationPolicy {
    static String safeUrl(String url) {
        // Only https pages of the portal itself, on the default port, may be opened. Anything
        // else, null and unparsable text included, opens the portal's home.
        try {
            URI uri = new URI(url);
            if ("https".equals(uri.getScheme()) && "portal.example".equals(uri.getHost()) && uri.getPort() == -1) return url;
        } catch (Exception ignored) {
        }
        return "https://portal.example/";
    }

    static String channel(String name) {
        // The plain ids belong to older channels. Current channels carry a suffix, so that
        // PushService.channels() can build them anew and carry the user's choices over.
        if ("dp_messages".equals(name) || "dp_updates".equals(name)) return name + "_v2";
        return "dp_learning_v2";
    }

    static String clip(String value, int max) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }
}
