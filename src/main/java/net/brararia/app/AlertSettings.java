package net.brararia.app;

final class AlertSettings {
    static boolean copySound(int apiLevel, boolean specific, boolean hasSound, boolean general) {
        return specific && (hasSound || apiLevel < 30 || general);
    }

    // -1000 is NotificationManager.IMPORTANCE_UNSPECIFIED
    static int importance(int apiLevel, int requested, boolean audible, int fallback) {
        // Uses the fallback when importance is unspecified, or from API 29 when a silent channel
        // requests above level 2.
        return requested == -1000 || (apiLevel >= 29 && !audible && requested > 2) ? fallback : requested;
    }
}
