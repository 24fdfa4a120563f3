package net.brararia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import example.portal.PortalServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs that reach the portal, here its stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static PortalServer portal;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = NativeStore.prefs(app);

    @BeforeClass
    public static void start() throws Exception {
        portal = new PortalServer();
    }

    @AfterClass
    public static void stop() {
        portal.stop();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private int calls(String action) {
        return Collections.frequency(portal.calls, action);
    }

    @Test
    public void installIsReportedOnceADayAndAgainAfterAFailure() throws Exception {
        BrowserActivityTest.open("https://portal.example/");
        waitFor(() -> prefs.contains("install_reported"));
        JSONObject report = portal.installs.get(NativeStore.device(app));
        assertEquals(prefs.getString("install_secret", ""), report.getString("secret"));
        assertEquals("1.5.1", report.getString("version"));
        int sent = calls("install");
        BrowserActivityTest.open("https://portal.example/");
        Thread.sleep(500);
        assertEquals(sent, calls("install"));
        prefs.edit().remove("install_reported").apply();
        portal.installs.put(NativeStore.device(app), new JSONObject().put("secret", "another"));
        BrowserActivityTest.open("https://portal.example/");
        waitFor(() -> calls("install") > sent);
        assertFalse(prefs.contains("install_reported"));
        portal.installs.remove(NativeStore.device(app));
        waitFor(() -> BrowserActivityTest.open("https://portal.example/") != null && prefs.contains("install_reported"));
    }

    /** Lets the worker's call finish, then the main thread's answer to the page. */
    private static void settle() throws Exception {
        NativeApi.WORKER.submit(() -> { }).get();
        FakeBrowser.idle();
    }

    @Test
    public void grantLinksTheDeviceOrFailsForAnotherChallenge() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putBoolean("enabled", true).apply();
        FakeBrowser browser = BrowserActivityTest.page();
        JSONObject hello = browser.page.get(0);
        String state = hello.getString("state");
        // The signed-in page asks the portal for a code and hands it to the app.
        String code = NativeApi.call("grant", new JSONObject().put("challenge", hello.getString("challenge")).put("state", state)).getString("code");
        browser.send(BrowserActivityTest.message("dp-native-grant", state).put("code", code));
        settle();
        assertTrue(NativeStore.linked(app));
        String binding = portal.devices.get(NativeStore.device(app)).getString("binding");
        assertEquals(binding, prefs.getString("binding", ""));
        assertTrue(browser.page.stream().anyMatch(message -> message.optString("type").equals("dp-native-connected")
            && message.optString("binding").equals(binding)));
        code = NativeApi.call("grant", new JSONObject().put("challenge", AuthFlow.challenge("other")).put("state", state)).getString("code");
        browser.send(BrowserActivityTest.message("dp-native-grant", state).put("code", code));
        settle();
        assertFalse(NativeStore.linked(app));
        assertTrue(prefs.contains("link_error"));
        assertTrue(browser.page.stream().anyMatch(message -> message.optString("type").equals("dp-native-error")));
    }

    private void newToken(String token) {
        Robolectric.buildService(PushService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
            .create().startCommand(0, 1);
    }

    @Test
    public void newTokenReachesThePortalOnlyFromALinkedDevice() throws Exception {
        newToken("unlinked");
        assertEquals(0, calls("refresh"));
        prefs.edit().putString("secret", "secret").putString("binding", AuthFlow.challenge("secret")).apply();
        portal.devices.put(NativeStore.device(app), new JSONObject().put("secret", "secret").put("token", "old"));
        newToken("new");
        assertEquals("new", portal.devices.get(NativeStore.device(app)).getString("token"));
    }
}
