/*
 * Tests the SDK's asynchronous start against the local backend. Each test starts it through
 * initAndWait, which records the status of every "initialization finished" broadcast and runs the
 * main looper until one arrives. The test then checks that status, the number of requests that
 * reached the encrypted setup path, and the config stored for the backend's bot token. setUp first
 * waits out the start that the Application made itself. It then clears the SDK's shared
 * preferences, its static state and the backend's recorded requests, so each test begins as a
 * first run with the database kept.
 */
package com.pridatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.pridatec.android.sdk.models.Config;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 1: the SDK's start against the local backend, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Path prefix of the setup call; setupRequests matches with startsWith, so any query after the
     * path still counts.
     */
    private static final String SETUP = "/v1/bots/setup/encrypted";

    /**
     * One entry per finished broadcast, in arrival order; a status of false or a missing extra
     * both add false, so List.of(true) means exactly one successful finish.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the Application's own start ran before the test; wait for it, then start again as a
        // first run (its database kept), observed
        TestSupport.await("the Application's init", 20000, () -> !Pridatec.isInitializing());
        // Cleared while the SDK's static fields still hold their values; resetSdk then drops those
        // fields, the cached preferences among them, so the next start reads them afresh.
        Pridatec.getSharedPreferences(app).edit().clear().commit();
        TestSupport.resetSdk();
        // Forgets the requests recorded during the Application's own start, so setupRequests
        // counts only this test's.
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    /** Starts the SDK as the Application does and waits for its "initialization finished" broadcast. */
    private void initAndWait() throws InterruptedException {
        finished.clear();
        // Registered before initAsync is called, so a broadcast sent during that call is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getBooleanExtra("status", false));
            }
        }, new IntentFilter("pridatec.sdk.initialization.finished"));
        try {
            Pridatec.initAsync(app);
        } catch (RuntimeException e) {
            // init rethrows what failed it, after reporting the failure
        }
        // The wait runs the main looper, which is what delivers the local broadcast; after 20
        // seconds without one it throws AssertionError.
        TestSupport.await("init finished", 20000, () -> !finished.isEmpty());
    }

    private int setupRequests() {
        int count = 0;
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getPath().startsWith(SETUP)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first Config whose bot_token is the backend's token, or null when none is stored.
     */
    private Config storedConfig() {
        return Pridatec.getConfigRepository(app)
                .find(ObjectFilters.eq("bot_token", LocalBackend.BOT_TOKEN)).firstOrDefault();
    }

    /**
     * Writes into Robolectric's mutable package info, the manifest meta-data the SDK reads its
     * token from on the next start.
     */
    private void setManifestToken(String token) {
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.pridatec.android.sdk.token", token);
    }

    @Test
    public void initFetchesTheSignedConfigAndStoresIt() throws Exception {
        initAndWait();

        assertEquals(List.of(true), finished);
        assertEquals(1, setupRequests());
        assertTrue(Pridatec.isInitialized());
        assertNotNull(Pridatec.getSenderId());
        // The config is written after the finish broadcast, so its presence is waited for rather
        // than read at once.
        TestSupport.await("config stored", 5000, () -> storedConfig() != null);
        Config config = storedConfig();
        assertTrue(config.getSendMessageUrl().startsWith("https://"));
    }

    @Test
    public void configUnderADayOldIsUsedWithoutAFetch_olderIsFetchedAgain() throws Exception {
        initAndWait();
        TestSupport.await("config stored", 5000, () -> storedConfig() != null);
        TestSupport.resetSdk();
        LocalBackend.reset();

        initAndWait();
        assertEquals(List.of(true), finished);
        // The second start, within a day of the first, used the stored config: the reset backend
        // recorded no setup request.
        assertEquals(0, setupRequests());

        // Moving the last start two days back makes the stored config stale. No backend reset
        // follows, so the count going from 0 to 1 means exactly one new fetch.
        Pridatec.setLastInitDate(new DateTime().minusDays(2));
        TestSupport.resetSdk();
        initAndWait();
        assertEquals(List.of(true), finished);
        assertEquals(1, setupRequests());
    }

    @Test
    public void initReadsTheInstallReferrerFromThePlayStore() throws Exception {
        // Robolectric plays the Play Store: its package is installed, the referrer service is
        // declared with its bind action, and binding returns a stub whose c method answers with
        // the referrer bundle.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=play");
                return answer;
            }
        });

        initAndWait();

        // The referrer can arrive after the finish broadcast, so getReferrer is polled instead of
        // read once.
        TestSupport.await("the install referrer", 5000, () -> "utm_source=play".equals(Pridatec.getReferrer()));
    }

    @Test
    public void anEmptyTokenFailsInit() throws Exception {
        setManifestToken("");

        initAndWait();

        // An empty token fails the start before any network call: the status is false and no setup
        // request was made.
        assertFalse(finished.get(0));
        assertEquals(0, setupRequests());
    }

    @Test
    public void aConfigSignedWithAnotherKeyIsRefused() throws Exception {
        // The backend signs the setup answer with another key; the finally block restores normal
        // signing (null) even when the wait times out.
        LocalBackend.signSetupWith("not-the-bot-token");
        try {
            initAndWait();
        } finally {
            LocalBackend.signSetupWith(null);
        }

        // No broadcast reported success, the one setup request was made, and the refused config
        // was not stored.
        assertFalse(finished.contains(true));
        assertEquals(1, setupRequests());
        assertNull(storedConfig());
    }
}
