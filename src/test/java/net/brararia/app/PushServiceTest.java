package net.brararia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String BINDING = AuthFlow.challenge("secret");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void linked() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeStore.prefs(app).edit().putBoolean("enabled", true).putString("secret", "secret").putString("binding", BINDING).apply();
    }

    /** Delivers a push as Play services does: to the service that the manifest registers. */
    private int push(String binding, String event) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
            .putExtra("binding", binding).putExtra("event", event).putExtra("channel", "dp_messages")
            .putExtra("body", "New message").putExtra("url", "https://portal.example/inbox");
        assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        manager.cancelAll();
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        return shadowOf(manager).size();
    }

    @Test
    public void pushIsShownOnceOnItsChannelWithItsTapTarget() {
        assertEquals(1, push(BINDING, AuthFlow.challenge("event 1")));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(NotificationPolicy.channel("dp_messages"), shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.example/inbox", tap.getStringExtra("url"));
        assertEquals(0, push(BINDING, AuthFlow.challenge("event 1")));
        assertEquals(0, push(AuthFlow.challenge("other"), AuthFlow.challenge("event 2")));
        assertEquals(0, push(BINDING, AuthFlow.challenge("event 2").toUpperCase()));
        NativeStore.prefs(app).edit().putBoolean("server_muted", true).apply();
        assertEquals(0, push(BINDING, AuthFlow.challenge("event 3")));
        NativeStore.prefs(app).edit().putBoolean("server_muted", false).putBoolean("enabled", false).apply();
        assertEquals(0, push(BINDING, AuthFlow.challenge("event 4")));
    }

    @Test
    public void channelsCarryOverTheUsersChoicesFromOlderChannels() {
        NotificationChannel old = new NotificationChannel("dp_messages", "Messages", NotificationManager.IMPORTANCE_LOW);
        old.setSound(null, null);
        old.lockFields(NotificationChannel.USER_LOCKED_IMPORTANCE | NotificationChannel.USER_LOCKED_SOUND);
        manager.createNotificationChannel(old);
        PushService.channels(app);
        NotificationChannel messages = manager.getNotificationChannel(NotificationPolicy.channel("dp_messages"));
        assertEquals(NotificationManager.IMPORTANCE_LOW, messages.getImportance());
        assertNull(messages.getSound());
        NotificationChannel learning = manager.getNotificationChannel(NotificationPolicy.channel("dp_learning"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, learning.getImportance());
        assertEquals(PushService.tone(), learning.getSound());
    }
}
