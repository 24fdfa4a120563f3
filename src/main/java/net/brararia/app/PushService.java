/*
 * Receives push messages and turns them into system notifications. It also builds the notification
 * channels, a settings summary and a local test notification for the app's screens. channels
 * creates any missing channel and carries over settings from an older channel with the plain name;
 * display calls it first, then posts a notification that opens MainActivity with a URL extra.
 * onMessageReceived passes each push through the stored on and muted flags, the stored binding,
 * the notification permission and an event-id check, and records an event as seen only after
 * display succeeds. Below API 26 channels are skipped, and sound, vibration and priority go on
 * each notification instead.
 */
package net.brararia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
    /**
     * Android vibration pattern in milliseconds, alternating off and on: no delay, buzz 120, pause
     * 80, buzz 160. It is used for new channels that have no older pattern, and for notifications
     * below API 26.
     */
    static final long[] VIBRATION = {0, 120, 80, 160};
    /**
     * The packaged notification sound, addressed by an android.resource URI built from the app's
     * package name.
     */
    static Uri tone() { return Uri.parse("android.resource://net.brararia.app/raw/dp_notification"); }

    static void channels(Context context) {
        // Channels only exist from API 26; older versions get their alert settings per
        // notification in display.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String[][] specifications = {
            {"dp_learning", "Learning alerts · sound and banner"},
            {"dp_messages", "Messages · sound and banner"},
            {"dp_updates", "Optional updates"}
        };
        for (String[] specification : specifications) {
            String id = NotificationPolicy.channel(specification[0]);
            // A channel that already exists is skipped, so its settings, including any the user
            // changed, are never overwritten.
            if (manager.getNotificationChannel(id) != null) continue;
            // Settings of an older channel with the plain id are carried over where the user chose them.
            NotificationChannel old = manager.getNotificationChannel(specification[0]);
            // Updates fall back to IMPORTANCE_DEFAULT and the two alert channels to
            // IMPORTANCE_HIGH. AlertSettings.importance weighs this against the old channel's
            // importance.
            int fallback = specification[0].equals("dp_updates")
                ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
            int oldImportance = old == null ? NotificationManager.IMPORTANCE_UNSPECIFIED : old.getImportance();
            // hasUserSetImportance exists from API 29 and hasUserSetSound from API 30, so on older
            // versions these flags stay false.
            boolean oldUserSet = old != null && Build.VERSION.SDK_INT >= 29
                && old.hasUserSetImportance();
            int importance = AlertSettings.importance(
                Build.VERSION.SDK_INT,
                oldImportance,
                oldUserSet,
                fallback
            );
            NotificationChannel channel =
                new NotificationChannel(id, specification[1], importance);
            channel.setDescription(
                "Digital Brararia. Sound, vibration and pop-up settings are controlled here by you."
            );
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // When copySound is set, the old channel's sound replaces the packaged tone, even if
            // that sound is null for silent. The old audio attributes come along only in that
            // case, and only when present.
            boolean copySound = AlertSettings.copySound(
                Build.VERSION.SDK_INT,
                old != null,
                old != null && old.getSound() == null,
                old != null && Build.VERSION.SDK_INT >= 30 && old.hasUserSetSound()
            );
            Uri sound = copySound ? old.getSound() : tone();
            if (copySound && old.getAudioAttributes() != null) {
                attributes = old.getAudioAttributes();
            }
            channel.setSound(sound, attributes);
            channel.setVibrationPattern(
                old == null || old.getVibrationPattern() == null
                    ? VIBRATION : old.getVibrationPattern()
            );
            // Vibration and badge stay on for a fresh channel and follow the old channel when one
            // exists.
            channel.enableVibration(old == null || old.shouldVibrate());
            channel.setShowBadge(old == null || old.canShowBadge());
            // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns readable status text by checking, in order, the app's own switch, the API 33 runtime
     * permission, the app-wide block from API 24, and then each alert channel; the first failed
     * check returns its message alone.
     */
    static String channelSummary(Context context) {
        if (!NativeStore.enabled(context)) return "App notifications are off on this phone.";
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS
        ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return "Android notification permission is off. Enable it in Android sound and notification settings.";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) {
            return "Android has blocked this app's notifications. Enable Allow notifications in Android settings.";
        }
        if (Build.VERSION.SDK_INT < 26) {
            return "Sound uses notification volume. Silent mode and Do Not Disturb can suppress alerts.";
        }
        // Creating any missing channels first means the lookups below find both channels.
        channels(context);
        StringBuilder result = new StringBuilder();
        for (String name : new String[] {"dp_messages", "dp_learning"}) {
            NotificationChannel channel = manager.getNotificationChannel(NotificationPolicy.channel(name));
            // Example: a channel at IMPORTANCE_HIGH with a sound gives "Messages: sound on, banner
            // requested"; at IMPORTANCE_NONE it gives "Messages: blocked".
            result.append(name.equals("dp_messages") ? "Messages: " : "Learning: ")
                .append(channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                    ? "blocked"
                    : (channel.getSound() == null ? "sound off" : "sound on") + ", "
                        + (channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                            ? "banner requested" : "pop-up off"))
                .append("\n");
        }
        return result + "Phone notification volume, DND and manufacturer pop-up settings still apply.";
    }

    /**
     * Runs the same three gates as channelSummary with shorter messages, then posts a test on the
     * messages channel. The fixed tag makes repeated tests replace one another.
     */
    static String localTest(Context context) {
        if (!NativeStore.enabled(context)) return "Turn on Notifications on this phone first.";
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS
        ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return "Allow Android notification permission first.";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) {
            return "Android notifications are blocked. Open Android settings below.";
        }
        if (!display(
            context,
            "dp_messages",
            "This is your Digital Brararia sound and banner test.",
            "https://portal.example/",
            "dp-local-test"
        )) {
            return "Android could not post the test. Check notification permission and category settings.";
        }
        return "Local test posted. If silent or no pop-up, open Message sound and pop-up settings below. This tests this phone only, not Firebase delivery.";
    }

    /**
     * Posts one notification and reports whether Android accepted it; false means the target
     * channel is blocked or notify threw. The tag names the notification, and its hash gives both
     * the id and the PendingIntent request code, so a second post with the same tag replaces the
     * first.
     */
    static boolean display(
        Context context,
        String channelName,
        String body,
        String url,
        String tagInput
    ) {
        channels(context);
        String channel = NotificationPolicy.channel(channelName);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A post to a channel the user set to IMPORTANCE_NONE would not be shown, so it counts as
        // a failure here.
        if (Build.VERSION.SDK_INT >= 26 &&
            manager.getNotificationChannel(channel).getImportance()
                == NotificationManager.IMPORTANCE_NONE
        ) {
            return false;
        }
        String notificationTag = NotificationPolicy.clip(tagInput, 80);
        // When clipping leaves an empty tag, all untagged posts on one channel share the slot
        // "dp-" plus the channel id.
        if (notificationTag.isEmpty()) notificationTag = "dp-" + channel;
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        // The URL passes through NotificationPolicy.safeUrl first.
        Intent open = new Intent(context, MainActivity.class)
            .putExtra("url", NotificationPolicy.safeUrl(url))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag-based request code keeps PendingIntents of different tags apart, and
        // FLAG_UPDATE_CURRENT refreshes the URL extra when a tag is reused.
        PendingIntent pendingOpen = PendingIntent.getActivity(
            context,
            notificationTag.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(context, channel)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.dp_notification_logo
                )
            )
            .setContentTitle("Digital Brararia")
            .setContentText(NotificationPolicy.clip(body, 180))
            .setStyle(
                new Notification.BigTextStyle().bigText(
                    NotificationPolicy.clip(body, 180)
                )
            )
            .setContentIntent(pendingOpen)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory("dp_messages".equals(channelName) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EVENT)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setColor(Color.rgb(0, 145, 110));
        // Below API 26, priority, sound and vibration stand in for channel importance and
        // settings: updates get default priority, and everything else gets high.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(
                "dp_updates".equals(channelName)
                    ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH
            )
                .setSound(tone())
                .setVibrate(VIBRATION);
        }
        // notify can throw SecurityException, for instance without the notification permission;
        // that is reported as false and the service keeps running.
        try {
            manager.notify(notificationTag, notificationTag.hashCode(), builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Firebase calls this when the registration token changes; the new token goes to
     * NativeApi.refresh.
     */
    @Override
    public void onNewToken(String token) {
        NativeApi.refresh(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Pushes are dropped while the app's own switch is off or the stored server_muted flag is
        // set.
        if (!NativeStore.enabled(this) ||
            NativeStore.prefs(this).getBoolean("server_muted", false)) {
            return;
        }
        Map<String, String> data = message.getData();
        String binding = NativeStore.prefs(this).getString("binding", "");
        // The payload must carry the same binding string that is stored on this phone; with none
        // stored, every push is dropped.
        if (binding.isEmpty() || !binding.equals(data.get("binding"))) return;
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS
        ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String event = data.get("event");
        // Only events named by exactly 64 lowercase hex characters pass, which also keeps each
        // seen entry at a fixed 66 characters.
        if (event == null || !event.matches("[a-f0-9]{64}")) return;
        // Already shown events are kept in a bounded "|id|" list to drop duplicates.
        String seen = NativeStore.prefs(this).getString("seen", "");
        if (seen.contains("|" + event + "|")) return;
        // A failed post leaves the event unrecorded, so a redelivery can still be shown.
        if (!display(
            this,
            data.get("channel"),
            data.get("body"),
            data.get("url"),
            data.get("tag")
        )) return;
        // Newest ids go first: with seen "|a|", event e gives "|e||a|". Cutting at 20000
        // characters keeps the 303 newest whole entries. The cut-off tail lacks its closing bar,
        // so it never matches.
        String updated = "|" + event + "|" + seen;
        if (updated.length() > 20000) updated = updated.substring(0, 20000);
        NativeStore.prefs(this).edit().putString("seen", updated).apply();
    }
}
