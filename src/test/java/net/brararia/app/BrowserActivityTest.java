package net.brararia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.TrustedWebUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeStore.prefs(app).edit().putBoolean("enabled", true).apply();
    }

    /** Starts BrowserActivity as MainActivity does, for the given url. */
    static BrowserActivity open(String url) {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).setData(Uri.parse(url))).setup().get();
        FakeBrowser.idle();
        return activity;
    }

    /** Opens the portal in the browser up to the page's first hello. */
    static FakeBrowser page() {
        FakeBrowser browser = FakeBrowser.install(RuntimeEnvironment.getApplication());
        open("https://portal.example/");
        browser.validated(true);
        browser.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
        return browser;
    }

    static JSONObject message(String type, String state) throws Exception {
        return new JSONObject().put("type", type).put("state", state);
    }

    @Test
    public void opensTrustedInTheBrowserOrFallsBackToACustomTab() {
        FakeBrowser.install(app);
        Intent trusted = shadowOf(open("https://portal.example/lesson/3")).getNextStartedActivity();
        assertEquals(FakeBrowser.PACKAGE, trusted.getPackage());
        assertEquals("https://portal.example/lesson/3", trusted.getDataString());
        assertTrue(trusted.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        assertEquals("https://portal.example/", shadowOf(open("https://evil.example/")).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutABrowserOrBindingACustomTabOpensAndTheActivityFinishes() {
        BrowserActivity activity = open("https://portal.example/lesson/3");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://portal.example/lesson/3", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(activity.isFinishing());
        FakeBrowser.install(app);
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        activity = open("https://portal.example/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelIsRequestedOnceValidatedAndNavigatedInEitherOrder() {
        FakeBrowser browser = FakeBrowser.install(app);
        open("https://portal.example/");
        browser.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
        assertEquals(0, browser.channelRequests);
        browser.validated(true);
        assertEquals(1, browser.channelRequests);
        browser.navigation(CustomTabsCallback.NAVIGATION_STARTED);
        browser.validated(true);
        assertEquals(1, browser.channelRequests);
        browser.navigation(CustomTabsCallback.NAVIGATION_FINISHED);
        assertEquals(2, browser.channelRequests);
        browser.validated(false);
        assertTrue(NativeStore.prefs(app).getString("link_error", "").startsWith("Website association validation failed"));
    }

    @Test
    public void helloIsResentUntilAnsweredAndFailsAfterFive() throws Exception {
        NativeStore.prefs(app).edit().putString("binding", AuthFlow.challenge("secret")).apply();
        FakeBrowser browser = page();
        JSONObject hello = browser.page.get(0);
        assertEquals("dp-native-ready", hello.getString("type"));
        assertEquals("1.5.1", hello.getString("version"));
        assertTrue(AuthFlow.hex(hello.getString("challenge")) && AuthFlow.hex(hello.getString("state")));
        assertEquals(AuthFlow.challenge("secret"), hello.getString("binding"));
        assertTrue(hello.getBoolean("notifications"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, browser.page.size());
        assertEquals(hello.getString("state"), browser.page.get(1).getString("state"));
        assertFalse(NativeStore.prefs(app).contains("link_error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(6, browser.page.size());
        assertTrue(NativeStore.prefs(app).getString("link_error", "").startsWith("Website did not confirm"));
    }

    @Test
    public void pageMutesLinksAndSyncs() throws Exception {
        String binding = AuthFlow.challenge("secret");
        NativeStore.prefs(app).edit().putString("secret", "secret").putString("binding", binding).apply();
        FakeBrowser browser = page();
        String state = browser.page.get(0).getString("state");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        PushService.display(app, "dp_messages", "Hello", null, "t");
        browser.send(message("dp-native-muted", AuthFlow.challenge("other")));
        assertFalse(NativeStore.prefs(app).getBoolean("server_muted", false));
        browser.send(message("dp-native-muted", state));
        assertTrue(NativeStore.prefs(app).getBoolean("server_muted", false));
        assertEquals(0, shadowOf(manager).size());
        int hellos = browser.page.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(hellos, browser.page.size());
        browser.send(message("dp-native-linked", state).put("binding", binding));
        assertFalse(NativeStore.prefs(app).getBoolean("server_muted", true));
        JSONObject connected = browser.page.get(browser.page.size() - 1);
        assertEquals("dp-native-connected", connected.getString("type"));
        assertEquals(binding, connected.getString("binding"));
        int sent = browser.page.size();
        browser.send(new JSONObject().put("type", "dp-native-sync"));
        assertEquals("dp-native-ready", browser.page.get(sent).getString("type"));
    }
}
