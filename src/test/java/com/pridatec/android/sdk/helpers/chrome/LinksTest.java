/*
 * Robolectric tests of how links from the bot screen open. setUp clears ChromeTabUtils' static
 * singleton and waits for the SDK, and each test then chooses whether the Custom Tabs action can
 * be bound. It either leaves that action unbindable or registers a fake browser service on the
 * Chrome package. botScreen opens the launcher screen and discards the activities started so far,
 * so awaitStarted returns the activity the link starts. The started intent is then checked
 * directly, run as a web view whose last loaded URL is read, or run as AbstractViewActivity.
 * Abstract lookups are checked through the HEAD requests in the local backend's log.
 */
package com.pridatec.android.sdk.helpers.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 9: links from the bot screen open in a Custom Tab when a browser offers the Custom Tabs
 * service, else in the in-app web view; a link with an abstract opens AbstractViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * The package the fake Custom Tabs service is registered under; the tab's intent must name it.
     */
    private static final String CHROME = "com.android.chrome";
    /**
     * The URL that a click on the developer name is expected to open.
     */
    private static final String DEVELOPER_URL = "https://webchat.example/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field rather than a local, so that the await lambda can assign it.
     */
    private Intent started;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes getInstance build a new one under this test's Custom
        // Tabs setup.
        Field singleton = ChromeTabUtils.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null); // a real process starts without one
        TestSupport.awaitSdk();
    }

    @After
    public void tearDown() throws Exception {
        Pridatec.getSharedPreferences(app).edit().clear().commit(); // this host keeps them from test to test
        TestSupport.resetSdk();
    }

    /** The bot screen as the launcher opens it, its bot loaded; earlier starts are dropped. */
    private SingleBotActivity botScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        SingleBotActivity activity = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        TestSupport.await("the bot", 10000, () -> activity.findViewById(R.id.get_started).isEnabled());
        // getNextStartedActivity removes each start it returns, so this loop empties the queue
        // before the link is clicked.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the splash
        }
        return activity;
    }

    /** This host answers every bind; Android refuses one that no installed service takes. */
    private void noCustomTabsService() {
        // Once the action is declared unbindable, the bind for Custom Tabs fails and the app falls
        // back to the in-app web view.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }

    private Intent awaitStarted(String what) throws Exception {
        started = null;
        // Polls and consumes the next started activity, so successive calls return successive
        // starts.
        TestSupport.await(what, 10000, () -> (started = shadowOf(app).getNextStartedActivity()) != null);
        return started;
    }

    private String webViewUrl(Intent intent) {
        assertEquals(FinestWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity with the intent runs its setup, which loads the URL into its
        // WebView; the shadow then reports the last URL loaded.
        FinestWebViewActivity page = Robolectric.buildActivity(FinestWebViewActivity.class, intent).setup().get();
        return shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * Searches the view tree depth-first and returns the first view of the given type, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the method and a path prefix; with "/" as the prefix it matches any request of that
     * method.
     */
    private static RecordedRequest request(String method, String pathStart) {
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getMethod().equals(method) && request.getPath().startsWith(pathStart)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void withoutACustomTabsServiceALinkOpensTheInAppWebView() throws Exception {
        noCustomTabsService();
        SingleBotActivity activity = botScreen();

        activity.findViewById(R.id.developer_name).performClick();
        assertEquals(DEVELOPER_URL, webViewUrl(awaitStarted("the web view")));
    }

    @Test
    public void withACustomTabsServiceALinkOpensACustomTabWhoseShareReachesShareReciever() throws Exception {
        ComponentName service = new ComponentName(CHROME, "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        // The service needs both a package-manager entry with the Custom Tabs intent filter and a
        // bind result, for the app to find it and connect to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // A bind for the Custom Tabs action aimed at CHROME returns the Browser's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(CHROME), service,
                new Browser().onBind(null));
        SingleBotActivity activity = botScreen();

        activity.findViewById(R.id.developer_name).performClick();
        Intent tab = awaitStarted("the custom tab");
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse(DEVELOPER_URL), tab.getData());
        assertEquals(CHROME, tab.getPackage());

        // The action button's bundle holds the share PendingIntent; sending it does what the
        // browser would do when the button is tapped.
        Bundle share = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
        ((PendingIntent) share.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).send();
        Intent send = awaitStarted("the share");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the page URL, a line with two dashes, and a fixed attribution line.
        assertEquals(DEVELOPER_URL + "\n--\nFound via messengerx.io/cricketscores", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkWithAnAbstractOpensAbstractViewActivityWithItsContent() throws Exception {
        noCustomTabsService();
        View link = botScreen().findViewById(R.id.bot_description);

        ChromeTabUtils.getInstance(link.getContext()).openWithAbstract(link, "https://news.example/india-win-the-final", false);
        Intent intent = awaitStarted("the abstract");
        assertEquals(AbstractViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://legacy.pridatec.com/b/cricketscores/https-news-example-india-win-the-final.json",
                intent.getStringExtra("url"));

        AbstractViewActivity abstractView = Robolectric.buildActivity(AbstractViewActivity.class, intent).setup().get();
        TextView title = abstractView.findViewById(R.id.abstract_title);
        TestSupport.await("the abstract's content", 10000, () -> title.getText().length() > 0);
        // The expected title is the slug with its dashes turned into spaces and each word
        // capitalised.
        assertEquals("Https News Example India Win The Final", title.getText().toString());
        // The activity title is the bot's name.
        assertEquals("Cricket Scores", abstractView.getTitle().toString());
    }

    @Test
    public void withoutAnAbstractOrForANonEnglishUserTheLinkItselfOpens() throws Exception {
        noCustomTabsService();
        View link = botScreen().findViewById(R.id.bot_description);

        // a wrapped legacy link: its own path is probed on the legacy host, which has no abstract
        String wrapped = "https://news.example/out?url=" + URLEncoder.encode("https://pridatec.com/_c/old-story", "UTF-8");
        ChromeTabUtils.getInstance(link.getContext()).openWithAbstract(link, wrapped, false);
        assertEquals(wrapped, webViewUrl(awaitStarted("the web view")));
        // The probe uses the wrapped link's own path plus .json; it finds no abstract, so the
        // wrapped link opens unchanged.
        assertNotNull(request("HEAD", "/_c/old-story.json"));

        Pridatec.setLanguage("hi");
        // Resetting the backend first means the HEAD check below sees only requests made after the
        // language change.
        LocalBackend.reset();
        ChromeTabUtils.getInstance(link.getContext()).openWithAbstract(link, "https://news.example/story", false);
        assertEquals("https://news.example/story", webViewUrl(awaitStarted("the web view")));
        // The "/" prefix matches any path, so this asserts that no HEAD request was made at all.
        assertNull("no abstract looked up", request("HEAD", "/"));
    }

    @Test
    public void offlineTheAbstractLookupFailsAndTheLinkItselfOpens_otherConnectionsStillFollowRedirects() throws Exception {
        noCustomTabsService();
        View link = botScreen().findViewById(R.id.bot_description);

        // With the backend stopped, the abstract lookup cannot connect; the finally block restarts
        // it for the tests that follow.
        LocalBackend.stop();
        try {
            ChromeTabUtils.getInstance(link.getContext()).openWithAbstract(link, "https://news.example/story", false);
            assertEquals("https://news.example/story", webViewUrl(awaitStarted("the web view")));
        } finally {
            LocalBackend.start();
        }
        // HttpURLConnection.getFollowRedirects is a JVM-wide static, so this checks that the
        // failed lookup left it on for other connections.
        assertTrue(HttpURLConnection.getFollowRedirects());
    }

    /** A browser's Custom Tabs service, as far as the app uses it: a session and a warm-up. */
    private static class Browser extends CustomTabsService {
        /**
         * warmup and newSession answer true, so the client's warm-up and session creation succeed;
         * the rest refuse or return nothing.
         */
        @Override
        protected boolean warmup(long flags) {
            return true;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken sessionToken) {
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return true;
        }

        @Override
        protected Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
            return CustomTabsService.RESULT_FAILURE_DISALLOWED;
        }

        @Override
        protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }
}
