package net.brararia.app;

import android.app.NotificationManager;

final class AlertSettings {
    static boolean copySound(int apiLevel, boolean hasOld, boolean oldSilent, boolean userSetSound) {
        return hasOld && (oldSilent || apiLevel < 30 || userSetSound);
    }

    static int importance(int apiLevel, int requested, boolean userSetImportance, int fallback) {
        // Uses the fallback when importance is unspecified, or from API 29 when the user did not
        // set an importance above low.
        return requested == NotificationManager.IMPORTANCE_UNSPECIFIED
            || (apiLevel >= 29 && !userSetImportance && requested > NotificationManager.IMPORTANCE_LOW) ? fallback : requested;
    }
}
