/*
 * Tests the app's ads, using each ad class's static fill switch to decide whether a load succeeds.
 * Before each test, initialized() restarts the SDK if it is bound to a different Application, then
 * waits for init and for the stored config row for the bot token. After each test, reset() clears
 * every switch, the held interstitial, the app-open listener and premium, then resets the SDK.
 * Interval gates are driven by moving a unit's last request date, either backdating it or leaving
 * it at now. Private members are reached by reflection: the SDK's AppOpenManager, its load time
 * and BaseActivity's loadInterstitial.
 */
package com.pridatec.android.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.greedygame.core.adview.general.GGAdview;
import com.greedygame.core.rewarded_ad.general.GGRewardedAd;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.AppOpenManager;
import com.pridatec.android.sdk.holders.NotExpandedAttachmentViewHolder;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;

import org.dizitart.no2.Document;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import appopen.AppOpenAdManager;
import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's ads on the ad stand-ins (filled through their test knobs): the splash's app-open ad,
 * the bot screen's banner, the rewarded ad behind an earn button, the interstitial, premium
 * hiding them all, and the interval and counter rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Robolectric's Application for the current test; initialized() compares it with the one the
     * SDK holds.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void initialized() throws Exception {
        // A late task of the previous test can leave Pridatec bound to that test's Application
        // (its files and database); then the SDK is started again for this one.
        if (Pridatec.getInstance(app).getContext() != app) {
            TestSupport.resetSdk();
            app.onCreate();
        }
        // Premium and other flags are read from the config row, so tests wait until it is stored
        // for this bot token.
        TestSupport.await("SDK init and config", 20000, () -> Pridatec.isInitialized() && !Pridatec.isInitializing()
                && Pridatec.getConfigRepository(app).find(ObjectFilters.eq("bot_token", LocalBackend.BOT_TOKEN)).firstOrDefault() != null);
    }

    @After
    public void reset() throws Exception {
        // The fill switches and the held interstitial are static, so leaving one set would fill or
        // skew the next test's loads.
        AppOpenAdManager.fill = false;
        GGAdview.fill = false;
        GGRewardedAd.fill = false;
        InterstitialAd.fill = false;
        // Unlike the boolean switches, AppOpenAd.fill holds the ad a load hands out; null clears
        // it.
        AppOpenAd.fill = null;
        BaseActivity.mInterstitialAd = null;
        AppOpenAdManager.setListener(null);
        // Premium goes back off before the SDK reset, while the config repository can still be
        // written.
        setPremium(false);
        TestSupport.resetSdk();
    }

    @Test
    public void splashShowsALoadedAppOpenAdAndFinishesThenWaitsOutTheInterval() throws Exception {
        // The unit id under which the splash's app-open request date is stored.
        String unit = app.getString(R.string.greedygame_app_open_id);
        Pridatec.setUserId("ads-user");
        // A user id and a filled app-open load are needed for the splash to request and show an
        // ad.
        AppOpenAdManager.fill = true;

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        TestSupport.await("splash finished by the ad", 5000, splash::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the ad consumes it, so nothing is left loaded afterwards.
        assertFalse("the loaded ad was shown", AppOpenAdManager.isAdLoaded());
        assertNotNull(Pridatec.getLastAdRequestDate(unit));

        // within APP_OPEN_MIN_INTERVAL the next splash asks for no ad and leaves after its delay
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.loading), again.statusText.getText().toString());
        // The second splash makes no app-open request, because the first one's date is still
        // inside the interval.
        assertFalse(again.adOpenRequested);
        // Moves the main looper clock on 1.5 s, so the splash's delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(again.isFinishing());
    }

    @Test
    public void appOpenAdShowsOnTheScreenInFront_aFailedOrStaleAdIsReplaced() throws Exception {
        // The manager is a private static field of Pridatec, hence get(null).
        Field held = Pridatec.class.getDeclaredField("appOpenManager");
        held.setAccessible(true);
        AppOpenManager manager = (AppOpenManager) held.get(null);
        // a bot screen opens another; the first stops once the second has started and resumed
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        ActivityController<SingleBotActivity> first = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup();
        first.pause();
        SingleBotActivity second = botScreen();
        first.stop();

        // The failing ad still records the activity in front; the next offer must then load and
        // show a new ad on that same activity.
        TestAppOpenAd failing = new TestAppOpenAd(true);
        offer(manager, failing);
        assertSame(second, failing.shownOn);
        TestAppOpenAd next = new TestAppOpenAd(false);
        offer(manager, next);
        assertSame("the ad that failed to show is replaced", second, next.shownOn);

        // an ad held for more than four hours is replaced too
        AppOpenAd.fill = new TestAppOpenAd(false);
        // Loads this ad into the manager so it is held, then backdates its loadTime by five hours.
        manager.showAdIfAvailable(app);
        shadowOf(Looper.getMainLooper()).idle();
        Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        loadTime.setLong(manager, System.currentTimeMillis() - Duration.ofHours(5).toMillis());
        TestAppOpenAd fresh = new TestAppOpenAd(false);
        offer(manager, fresh);
        assertSame(second, fresh.shownOn);
    }

    /** Loads fill with this ad; asks for an app-open ad (a fetch when none is held), then again past the interval. */
    private void offer(AppOpenManager manager, AppOpenAd ad) {
        // The first call fetches, since no ad is held. Backdating the last request by 11 minutes
        // lets the second call pass the interval gate and show the fetched ad.
        AppOpenAd.fill = ad;
        manager.showAdIfAvailable(app);
        shadowOf(Looper.getMainLooper()).idle();
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(11), app.getString(R.string.admob_app_open_unit_id));
        manager.showAdIfAvailable(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerLoadsOnTheBotScreen() throws Exception {
        String unit = app.getString(R.string.greedygame_banner_unit_id);
        // Fill so the banner load succeeds and the banner becomes shown.
        GGAdview.fill = true;

        SingleBotActivity bot = botScreen();
        View banner = bot.findViewById(R.id.ad_view);
        // A non-null adLoadCallback means the banner request has been made; idling then delivers
        // the load.
        TestSupport.await("banner requested", 10000, () -> bot.adLoadCallback != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("hidden while loading, shown once loaded", banner.isShown());
        assertNotNull(Pridatec.getLastAdRequestDate(unit));
    }

    @Test
    public void earnButtonsRewardReachesTheBackendOnce() throws Exception {
        GGRewardedAd.fill = true;
        // nanoTime makes the claim unique, so requests recorded by earlier tests on the shared
        // backend never match it.
        String claim = "match-42-bonus-" + System.nanoTime();
        SingleBotActivity bot = botScreen();
        android.widget.Button earn = earnButton(bot, claim);

        earn.performClick();
        TestSupport.await("reward posted", 10000, () -> rewardPosts(claim).size() == 1);
        // The reward POST carries the bot token in its api_token header.
        assertEquals(LocalBackend.BOT_TOKEN, rewardPosts(claim).get(0).getHeader("api_token"));
        assertEquals("Thank you, Processing your Reward...", ShadowToast.getTextOfLatestToast());

        // the backend grants a claim once: the second one is refused and the user is told
        earn.performClick();
        TestSupport.await("refusal shown", 10000,
                () -> "Error request expired or invalid.".equals(ShadowToast.getTextOfLatestToast()));
        // Both clicks reached the backend; the refusal comes from the backend, not from the app
        // blocking the second click.
        assertEquals(2, rewardPosts(claim).size());
    }

    @Test
    public void interstitialLoadsShowsOnceAndWaitsOutTheInterval() throws Exception {
        String unit = app.getString(R.string.admob_interstitial_unit_id);
        InterstitialAd.fill = true;
        SingleBotActivity bot = botScreen();
        // Waits until no sync is running before each load attempt.
        TestSupport.await("no sync running", 10000, () -> !Pridatec.isSyncing());

        loadInterstitial(bot);
        TestSupport.await("interstitial loaded", 5000, () -> BaseActivity.mInterstitialAd != null);
        bot.showInterstitial(false, true, bot.bot, "Enjoying the scores?");
        // The held interstitial is cleared once it has been shown and dismissed.
        TestSupport.await("interstitial shown and dismissed", 5000, () -> BaseActivity.mInterstitialAd == null);
        assertNotNull(Pridatec.getLastAdRequestDate(unit));

        TestSupport.await("no sync running", 10000, () -> !Pridatec.isSyncing());
        loadInterstitial(bot);
        shadowOf(Looper.getMainLooper()).idle();
        // Loading again right after a show yields no ad, because the last request date is still
        // inside the interval.
        assertNull("not again within INTERSTITIAL_OPEN_MIN_INTERVAL", BaseActivity.mInterstitialAd);
    }

    @Test
    public void premiumHidesEveryAd() throws Exception {
        // Premium is set first while every fill switch is on, so any ad that appears would come
        // from premium being ignored.
        setPremium(true);
        AppOpenAdManager.fill = true;
        GGAdview.fill = true;
        InterstitialAd.fill = true;
        Pridatec.setUserId("ads-user");

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        // With premium on, the splash finishes on its delay without having loaded an app-open ad.
        assertFalse(AppOpenAdManager.isAdLoaded());

        SingleBotActivity bot = botScreen();
        View banner = bot.findViewById(R.id.ad_view);
        TestSupport.await("banner hidden, no sync running", 10000, () -> !banner.isShown() && !Pridatec.isSyncing());
        loadInterstitial(bot);
        shadowOf(Looper.getMainLooper()).idle();
        // No banner callback, no interstitial, and no request dates for the app-open or banner
        // units were recorded.
        assertNull(bot.adLoadCallback);
        assertNull(BaseActivity.mInterstitialAd);
        assertNull(Pridatec.getLastAdRequestDate(app.getString(R.string.greedygame_app_open_id)));
        assertNull(Pridatec.getLastAdRequestDate(app.getString(R.string.greedygame_banner_unit_id)));
    }

    @Test
    public void intervalGatingAndSessionCounters() {
        // Worked case: with a date of now, a 10-minute gate is closed; backdated 11 minutes, it
        // opens for 10 but not for 12. Backdated 30 s, it opens for a 20 s gate but not for a 60 s
        // one. Dates are kept per unit, so unit-b is unaffected.
        assertTrue("never requested", AdUtils.shouldShowAd("unit-a", 10));
        Pridatec.setLastAdRequestDate(new DateTime(), "unit-a");
        assertFalse(AdUtils.shouldShowAd("unit-a", 10));
        assertTrue("kept per unit", AdUtils.shouldShowAd("unit-b", 10));
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(11), "unit-a");
        assertTrue(AdUtils.shouldShowAd("unit-a", 10));
        assertFalse(AdUtils.shouldShowAd("unit-a", 12));
        Pridatec.setLastAdRequestDate(new DateTime().minusSeconds(30), "unit-a");
        assertTrue(AdUtils.shouldShowAdInSeconds("unit-a", 20));
        assertFalse(AdUtils.shouldShowAdInSeconds("unit-a", 60));

        // The session counter adds one per increment and goes back to 0 on clear.
        Pridatec.clearNumberOfAdsThisSession();
        Pridatec.incrementAdCounter();
        Pridatec.incrementAdCounter();
        assertEquals(2, Pridatec.numberOfAdsThisSession());
        Pridatec.clearNumberOfAdsThisSession();
        assertEquals(0, Pridatec.numberOfAdsThisSession());
    }

    /**
     * Builds a bot screen without waiting for anything; callers wait for what they need.
     */
    private SingleBotActivity botScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        return Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
    }

    /** A chat card with one earn button, bound by the app's card holder on the bot screen. */
    private static android.widget.Button earnButton(SingleBotActivity bot, String payload) {
        // An earn button with the claim as its payload, on a card whose image URL is empty.
        Button button = new Button();
        button.setType("earn");
        button.setTitle("Watch an ad for coins");
        button.setPayload(payload);
        Element card = new Element();
        card.setTitle("Bonus coins");
        card.setImageUrl("");
        card.setButtons(Collections.singletonList(button));
        Message message = new Message("earn-card");
        message.setCreatedAt(new Date());
        message.setElements(Collections.singletonList(card));

        // Inflated with the content view as parent for layout params, without being attached to
        // it.
        View row = LayoutInflater.from(bot).inflate(R.layout.item_incoming_cards_message,
                (ViewGroup) bot.findViewById(android.R.id.content), false);
        new NotExpandedAttachmentViewHolder(row).onBind(message);
        // The holder tags each earn button "earn:" plus its payload; this lookup returns null if
        // binding made none.
        return (android.widget.Button) row.findViewWithTag("earn:" + payload);
    }

    /** The reward claims the backend received for this hash (the body is {"raw": hash}). */
    private static List<RecordedRequest> rewardPosts(String claim) {
        // Keeps POSTs to paths ending in /coins/reward whose body is exactly {"raw": claim}. The
        // body is cloned so reading it leaves the recorded buffer intact for later checks.
        return LocalBackend.requests().stream()
                .filter(r -> "POST".equals(r.getMethod()) && r.getPath().endsWith("/coins/reward")
                        && r.getBody().clone().readUtf8().equals("{\"raw\":\"" + claim + "\"}"))
                .collect(Collectors.toList());
    }

    private static void loadInterstitial(BaseActivity activity) throws Exception {
        // Looked up by name with a single Context parameter and invoked on the activity, which is
        // also passed as the context.
        Method load = BaseActivity.class.getDeclaredMethod("loadInterstitial", Context.class);
        load.setAccessible(true);
        load.invoke(activity, activity);
    }

    /** An app-open ad as a filled load hands it out: it notes where it is shown, then reports the show failed, or shown and dismissed. */
    private static final class TestAppOpenAd extends AppOpenAd {
        /**
         * Whether show() reports a failure instead of a show and dismiss.
         */
        private final boolean fails;
        private FullScreenContentCallback callback;
        /**
         * The activity that show() was last called on, compared with assertSame in the tests.
         */
        private Activity shownOn;

        TestAppOpenAd(boolean fails) {
            this.fails = fails;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            // A ResponseInfo whose single method returns a fixed string.
            return () -> "test-response";
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            // The callback must already be set before show() is called; it fires synchronously, so
            // the effects are visible without idling.
            shownOn = activity;
            if (fails) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, "not shown", "test"));
            } else {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        }
    }

    /** Premium as only a test may set it: straight into the SDK's stored config. */
    private void setPremium(boolean premium) {
        // Writes the premium flag into the config document for this bot token.
        Pridatec.getConfigRepository(app).update(ObjectFilters.eq("bot_token", LocalBackend.BOT_TOKEN),
                Document.createDocument("premium", premium));
    }
}
