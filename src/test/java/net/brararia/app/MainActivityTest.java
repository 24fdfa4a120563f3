package net.brararia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void assertOpens(Activity activity, String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void tappedNotificationOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushService.display(app, "dp_updates", "Update", "https://portal.example/news/1", "news");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertOpens(controller.get(), "https://portal.example/news/1");
        controller.newIntent(new Intent(tap).putExtra("url", "https://portal.example/news/2"));
        assertOpens(controller.get(), "https://portal.example/news/2");
    }

    @Test
    public void setupScreenShowsTheLinkAndItsError() {
        NativeStore.prefs(app).edit().putString("secret", "s").putString("binding", "b").putString("link_error", "Website did not confirm").apply();
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        TextView status = find(screen, app.getString(R.string.device_connected));
        assertTrue(status.getText().toString().contains("Website did not confirm"));
        assertTrue(status.getText().toString().contains(PushService.channelSummary(app)));
    }

    @Test
    public void connectTurnsNotificationsOnAndOpensThePortalOnceAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.findViewById(android.R.id.content), app.getString(R.string.connect_notifications)).performClick();
        assertTrue(NativeStore.enabled(app));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertOpens(activity, "https://portal.example/");
    }

    @Test
    public void testButtonPostsANotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeStore.prefs(app).edit().putBoolean("enabled", true).apply();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.findViewById(android.R.id.content), "Send test notification").performClick();
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Local test posted."));
    }
}
