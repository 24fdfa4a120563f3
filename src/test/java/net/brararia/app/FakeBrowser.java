package net.brararia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for a Custom Tabs browser, which Robolectric has none of: installed through
 * ShadowPackageManager as a VIEW handler with a Custom Tabs service, and bound through the real
 * androidx.browser library. The tests play its page and its navigation.
 */
public class FakeBrowser extends CustomTabsService {
    static final String PACKAGE = "org.example.browser";
    final List<JSONObject> page = new ArrayList<>();
    CustomTabsSessionToken token;
    int channelRequests;

    static FakeBrowser install(Application app) {
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Browse");
        ComponentName service = new ComponentName(PACKAGE, FakeBrowser.class.getName());
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, view);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        FakeBrowser browser = new FakeBrowser();
        shadowOf(app).setComponentNameAndServiceForBindService(service, browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
        return browser;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The site's assetlinks answer for the validation the app asked for. */
    void validated(boolean valid) {
        token.getCallback().onRelationshipValidationResult(RELATION_USE_AS_ORIGIN, Uri.parse("https://portal.example"), valid, null);
        idle();
    }

    void navigation(int event) {
        token.getCallback().onNavigationEvent(event, null);
        idle();
    }

    /** The page posts a message to the app. */
    void send(JSONObject message) {
        token.getCallback().onPostMessage(message.toString(), null);
        idle();
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken token) {
        this.token = token;
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
        // A browser opens the channel to the page and says when it is ready.
        channelRequests++;
        token.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
        try {
            page.add(new JSONObject(message));
            return RESULT_SUCCESS;
        } catch (Exception error) {
            return RESULT_FAILURE_MESSAGING_ERROR;
        }
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
        return true;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
