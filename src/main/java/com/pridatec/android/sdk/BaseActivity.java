/*
 * Provides a base Activity that ties each screen's lifecycle to SDK-wide state kept in the static
 * Pridatec class. It listens for local broadcasts about initialization, sync and incoming messages
 * and forwards them to an EventListener, which is the activity itself unless replaced. In onCreate
 * it works out which Bot the screen serves, looking in saved state, the intent, manifest meta-data
 * and the local repository in turn. In onResume it builds a Retrofit service to log an impression
 * per activity class. It also drives ads (a GreedyGame banner and rewarded ad, and an AdMob
 * interstitial), the subscription billing flow and a language picker. All UI work is posted
 * through mHandler, which onCreate creates, and receivers registered in onCreate or onStart are
 * released in onDestroy or onStop respectively.
 */
package com.pridatec.android.sdk;

import org.dizitart.no2.objects.ObjectRepository;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import executors.TaskExecutor;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.adview.general.GGAdview;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.rewarded_ad.general.GGRewardedAd;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.listeners.EventListener;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import text.StringUtils;

import com.android.billingclient.api.SkuDetailsResponseListener;

import banner.GGAdLoadListener;

import app.language.ui.AbstractLanguageSelectionListener;
import model.LanguageGroup;
import model.LanguageItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rewarded.RewardedAdListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.json.JSONObject;

import retrofit2.Retrofit;

import tk.zalmelix.ui.language.views.PickerLanguageBottom;

import retrofit2.Call;

/**
 * Subclasses get default EventListener callbacks here; overriding onSyncStart or onSyncEnd without
 * calling super drops the progress indicator handling these defaults perform.
 */
public class BaseActivity extends AppCompatActivity implements EventListener {

    private static final String TAG = "BaseActivity";
    /**
     * Throttle window for sendOutgoing. A send is accepted only when the global last-sent date is
     * strictly before now minus this many seconds. For example, last sent at 10:00:00.5 and now
     * 10:00:01.2 gives a threshold of 10:00:00.2; the last send is not before it, so the request
     * is rejected with a warning toast.
     */
    private static final int MINIMAL_SENT_INTERVAL_SEC = 1;
    public boolean bound;
    public Messenger mService = null;
    /**
     * Set to this activity in onCreate and cleared in onDestroy. Every receiver checks it for
     * null, so broadcasts arriving after destruction are dropped.
     */
    public EventListener eventListener;
    /**
     * Filled lazily by preloadBotInfo during onCreate. sendOutgoing looks bots up through it and
     * inserts one when the token is not yet stored.
     */
    private ObjectRepository<Bot> botRepository;
    /**
     * Built once in the first onResume with a single-thread callback executor. onDestroy casts
     * that executor back to ExecutorService to shut it down.
     */
    public Retrofit retrofit;
    /**
     * Created from retrofit in onResume, so it is null until the first resume completes.
     */
    public BotService botService;
    /**
     * Read from the manifest meta-data key "com.pridatec.android.sdk.multi". It stays false when
     * that key or the whole meta-data bundle is missing, because the lookup failure is caught.
     */
    public boolean multi = false;
    /**
     * Resolved by preloadBotInfo in this order: the bot's own token, the "botToken" intent extra,
     * then the manifest meta-data token. Each later source is used only while the value is still
     * empty.
     */
    public String botToken;
    /**
     * Filled by preloadBotInfo, from saved state or intent first and then from the repository by
     * token or name. It may remain null, in which case sendOutgoing refuses to send.
     */
    public Bot bot;
    public String _botName;
    /**
     * Looked up in onCreate. If the layout has no such view, or the content view is not yet set at
     * that point, it stays null and show/hide requests are ignored.
     */
    public LinearProgressIndicator progressIndicator;
    /**
     * Doubles as a guard: requestBannerAd only starts a load while this is null, and it is cleared
     * only in onDestroy. As a result, each activity instance issues at most one banner load.
     */
    public GGAdLoadListener adLoadCallback;
    /**
     * setAdNotShowingState sets it to GONE; setAdShowingState does not touch it, so only other
     * code can make it visible again.
     */
    public ViewGroup parentAdLayout;
    /**
     * Admob Interstitial
     */
    public static InterstitialAd mInterstitialAd;
    /**
     * Ad listener callback
     */
    public final InterstitialAdLoadCallback mAdLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.w(TAG, "Interstitial - onAdFailed");

            LogUtils.w(TAG, loadAdError.getMessage());
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            // The loaded ad goes into a static field, so it is shared by every BaseActivity
            // instance. loadInterstitial skips new loads while it is non-null.
            mInterstitialAd = interstitialAd;

            LogUtils.d(TAG, "Interstitial - Loaded / Reset");
        }
    };
    /**
     * Banner Ad View in Base Layout
     */
    public GGAdview adView;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Only compared in onActivityResult, where a cancelled result with this code is logged.
     */
    private static final int UPDATE_RESULT_CODE = 1002;
    /**
     * Main-looper handler created in onCreate. Methods that post UI work check it for null,
     * because it does not exist before onCreate or if onCreate failed early.
     */
    private Handler mHandler;
    private ObjectRepository<Message> messageRepository;
    private boolean hasPlayServices = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it also fires while the activity is
     * stopped.
     */
    public final BroadcastReceiver mInitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean status = false;

            try {
                // The "status" extra defaults to false. If reading it throws, the catch logs the
                // error and status keeps false.
                status = intent.getBooleanExtra("status", false);

                // An analytics event is sent only on failure, and its name then becomes
                // "sdk_initialized_false".
                if (!status) {
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("sdk_initialized_" + status, null);
                }
            } catch (Exception e) {
                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_sdk_initialize");
            } finally {
                // The finally block notifies the listener even when reading the intent threw.
                if (eventListener != null) {
                    eventListener.onInitialized(status);
                }
            }
        }
    };
    /**
     * Active only between onStart and onStop, so sync start is reported only while the activity is
     * started.
     */
    private final BroadcastReceiver mSyncStartReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync started event - received - " + intent);

            if (eventListener != null) {
                eventListener.onSyncStart(context, intent);
            }
        }
    };
    private boolean mColombiaInitialized = false;
    /**
     * On this initialization broadcast the activity records the flag and retries a banner load
     * without forcing it.
     */
    private final BroadcastReceiver mColombiaInitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "colombia initialized - received - " + intent);

            mColombiaInitialized = true;

            requestBannerAd(false);
        }
    };
    /**
     * Another ad SDK initialization broadcast; it re-enters requestBannerAd, which rechecks every
     * ad condition itself.
     */
    private final BroadcastReceiver mGGInitReceived = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "gg initialized - received - " + intent);

            requestBannerAd(false);
        }
    };
    /**
     * Created lazily by requestRewardedAd and reused by later calls; onDestroy calls mAd.a() on
     * it.
     */
    private GGRewardedAd mAd;
    /**
     * Active only between onStart and onStop, like the sync start receiver.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync finished event - received - " + intent);

            int count = 0;

            if (intent.hasExtra("number_of_messages_synced")) {
                // A missing or non-int extra leaves count at 0, which is what onSyncEnd receives.
                count = intent.getIntExtra("number_of_messages_synced", 0);
            }

            if (eventListener != null) {
                eventListener.onSyncEnd(intent, count);
            } else {
                LogUtils.d(TAG, "skipping event listener for intent: " + intent);
            }
        }
    };
    /**
     * Both the load and the failure callback go through setAdShowingState, which ignores its flag
     * apart from logging. A failed load therefore still makes the banner visible.
     */
    public AdListener bannerAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            LogUtils.d(TAG, "ad loaded");

            // Code to be executed when an ad finishes loading.
            setAdShowingState(true);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            LogUtils.d(TAG, "ad load error: " + adError.toString());

            setAdShowingState(false);
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
        }

        @Override
        public void onAdClicked() {
            // Code to be executed when the user clicks on an ad.
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
        }
    };
    /**
     * Calls this activity's own onMessageAsyncRequest rather than eventListener, so subclasses
     * react by overriding that method.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMessageAsyncRequest(context, intent);
        }
    };
    /**
     * showInterstitial attaches this callback once per loaded ad, and it takes effect on
     * dismissal.
     */
    public final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            LogUtils.d(TAG, "The ad was dismissed.");

            if (mInterstitialAd != null) {
                // The dismissal time is stored per ad unit id, so the interval that
                // AdUtils.shouldShowAd enforces counts from when the user closed the ad.
                Pridatec.setLastAdRequestDate(new DateTime(), mInterstitialAd.getAdUnitId());

                // The callback is detached before the static reference is cleared, so the spent ad
                // no longer points at this activity's callback. With mInterstitialAd null,
                // loadInterstitial may then fetch a new ad.
                mInterstitialAd.setFullScreenContentCallback(null);
                mInterstitialAd = null;
                LogUtils.d(TAG, "resetting interstitial, as the ad was already shown");
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            LogUtils.d(TAG, "The ad failed to show.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            try {
                // The static ad can already have been cleared by another path, so the state is
                // only logged here.
                if (mInterstitialAd != null) {
                    LogUtils.d(TAG, "showing interstitial ad with id: " + mInterstitialAd.getAdUnitId());
                } else {
                    LogUtils.w(TAG, "invalid condition for interstitial, The ad wasn't loaded to be shown.");
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "error while showing interstitial ad");
            }
        }
    };

    /**
     * Language picker shown flag.
     */
    public boolean langPickerShown = false;

    /**
     * Static so it can be called with any Activity. onCreate uses it and stores the result
     * globally through Pridatec.setPlayServices.
     */
    public static boolean checkPlayServices(final Activity activity) {
        // Any result code other than SUCCESS means play services are treated as unavailable.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Builds two groups for the picker. The first holds a single item with id 0 for the current
     * language from getSelectedLanguage. The second holds a fixed list of seven codes, whose ids
     * are not sequential. A stored "te" has no case in getSelectedLanguage, so the first group
     * then shows the "en" entry.
     */
    private ArrayList<LanguageGroup> getLangData() {
        ArrayList<LanguageGroup> groups = new ArrayList<>();

        ArrayList<LanguageItem> selectedLang = new ArrayList<>();

        // Pair.first is the display name and Pair.second is the language code, matching the
        // LanguageItem constructor order used below.
        Pair<String, String> selected = getSelectedLanguage();

        selectedLang.add(new LanguageItem(0, selected.first, selected.second));

        groups.add(new LanguageGroup(selectedLang, "Selected Language"));

        ArrayList<LanguageItem> listLang = new ArrayList<>();

        listLang.add(new LanguageItem(0, "English", "en"));
        listLang.add(new LanguageItem(1, "\u0939\u093f\u0902\u0926\u0940", "hi"));
        listLang.add(new LanguageItem(5, "\u09ac\u09be\u0982\u09b2\u09be", "bn"));
        listLang.add(new LanguageItem(8, "\u0627\u0631\u062f\u0648", "ur"));
        listLang.add(new LanguageItem(7, "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd", "ta"));
        listLang.add(new LanguageItem(15, "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41", "te"));
        listLang.add(new LanguageItem(9, "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", "gu"));

        groups.add(new LanguageGroup(listLang, "Select Language"));

        return groups;
    }

    /**
     * Maps the stored code to a display name and code pair. Any code not matched, including "en",
     * falls to the default English pair. Pridatec.getLanguage() must not return null, because
     * switching on a null String throws NullPointerException.
     */
    private Pair<String, String> getSelectedLanguage() {
        String selectedLang = Pridatec.getLanguage();

        Pair<String, String> selected = null;

        switch (selectedLang) {
            case "hi":
                selected = new Pair<>("\u0939\u093f\u0902\u0926\u0940", "hi");
                break;
            case "gu":
                selected = new Pair<>("\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", "gu");
                break;
            case "ta":
                selected = new Pair<>("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd", "ta");
                break;
            case "ur":
                selected = new Pair<>("\u0627\u0631\u062f\u0648", "ur");
                break;
            case "bn":
                selected = new Pair<>("\u09ac\u09be\u0982\u09b2\u09be", "bn");
                break;
            case "en":
            default:
                selected = new Pair<>("English", "en");
        }

        return selected;
    }

    /**
     * Returns null until the first onResume has built the service.
     */
    public BotService getBotService() {
        return this.botService;
    }

    /**
     * Posts to the main looper so it is safe from any caller thread. onSyncEnd is the only caller
     * shown.
     */
    private void hideProgressIndicator() {
        if (mHandler == null || progressIndicator == null) {
            LogUtils.w(TAG, "ignoring hide progress indicator request for " + this);
            return;
        }

        mHandler.post(() -> {
            LogUtils.d(TAG, "hiding progress indicator for " + BaseActivity.this);

            progressIndicator.hide();
        });
    }

    /**
     * Requests a new interstitial only when none is loaded, the unit id resource is non-empty, ads
     * are enabled, the user is not premium and no sync runs. It also needs AdUtils.shouldShowAd to
     * allow it for the configured minimum interval. The loaded ad arrives later, asynchronously,
     * in mAdLoadCallback.
     */
    private void loadInterstitial(Context context) {
        String adUnitId = context.getApplicationContext().getString(R.string.admob_interstitial_unit_id);

        int minInterval = context.getApplicationContext().getResources()
                .getInteger(R.integer.INTERSTITIAL_OPEN_MIN_INTERVAL);

        boolean enabledAds = Pridatec.enabledAds(context);

        if (mInterstitialAd == null && adUnitId != null && !adUnitId.isEmpty() && enabledAds
                && !Pridatec.isPremium(context) && !Pridatec.isSyncing()) {
            // The interval comes from the INTERSTITIAL_OPEN_MIN_INTERVAL resource.
            // showInterstitial checks shouldShowAd again with APP_OPEN_MIN_INTERVAL before
            // showing.
            if (AdUtils.shouldShowAd(adUnitId, minInterval)) {
                LogUtils.d(TAG, "request interstitial ad load with id: " + adUnitId);

                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(context, adUnitId, adRequest, mAdLoadCallback);
            } else {
                LogUtils.w(TAG, "ignoring non qualified interstitial ad load request, not enough time has passed");
            }
        } else {
            LogUtils.d(TAG, "ignoring as already loaded ad or not enabled, premium: " + Pridatec.isPremium(this) +
                    ", enableAds: " + enabledAds + ", loaded: " + (mInterstitialAd != null) +
                    ", syncing: " + Pridatec.isSyncing());
        }
    }

    /**
     * Sources are tried in order: saved-state "bot", intent "bot", intent "botToken", intent
     * "name", manifest token and multi flag, then the local repository by token and finally by
     * name. Each step runs only while its target is still empty, so earlier sources win. For
     * example, an intent carrying only "name" gets the manifest token, is looked up by that token,
     * and falls back to the name lookup only if nothing matches.
     */
    private void preloadBotInfo(Bundle savedInstanceState) {
        try {
            LogUtils.d(TAG, "initializing repos");

            // Both repositories are fetched only once per instance, because this also runs on
            // recreation.
            if (messageRepository == null) {
                messageRepository = Pridatec.getMessageRepository(this);
            }

            if (botRepository == null) {
                botRepository = Pridatec.getBotRepository(this);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("bot")) {
                LogUtils.d(TAG, "trying to load bot from instance state");

                // containsKey does not guarantee a non-null value. A stored null fails at
                // getToken, and the outer catch logs it and skips every remaining source.
                bot = (Bot) savedInstanceState.get("bot");
                botToken = bot.getToken();
                _botName = bot.getName();
            }

            if (bot == null && getIntent() != null && getIntent().hasExtra("bot")) {
                LogUtils.d(TAG, "trying to load bot from intent");

                bot = (Bot) getIntent().getExtras().get("bot");
                botToken = bot.getToken();
                _botName = bot.getName();
            }

            // StringUtils.isEmpty lets an empty token from the bot still be replaced by the
            // explicit extra.
            if (StringUtils.isEmpty(botToken) && getIntent() != null && getIntent().hasExtra("botToken")) {
                LogUtils.d(TAG, "trying to find bot intent via token");

                botToken = getIntent().getExtras().getString("botToken");
            }

            if (StringUtils.isEmpty(_botName) && getIntent() != null && getIntent().hasExtra("name")) {
                LogUtils.d(TAG, "trying to load bot name from intent");

                _botName = getIntent().getExtras().getString("name");
            }

            try {
                // ApplicationInfo.metaData is null when the manifest declares no meta-data. The
                // resulting exception lands in the inner catch and leaves multi false.
                Bundle metaData = getApplication().getPackageManager()
                        .getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;

                if (StringUtils.isEmpty(botToken)) {
                    botToken = metaData.getString("com.pridatec.android.sdk.token");
                }

                multi = metaData.getBoolean("com.pridatec.android.sdk.multi");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // firstOrDefault yields null when no stored bot has this token, which leaves the name
            // lookup to try next.
            if (bot == null && !StringUtils.isEmpty(botToken)) {
                LogUtils.d(TAG, "trying to load bot from local db via supplied token");

                bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
            }

            if (bot == null && !StringUtils.isEmpty(_botName)) {
                LogUtils.d(TAG, "trying to load bot from local db via name");

                bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("name", _botName)).firstOrDefault();
            }

            if (bot == null && !StringUtils.isEmpty(_botName)) {
                LogUtils.d(TAG, "trying to load bot from local db via name");

                bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("name", _botName)).firstOrDefault();
            }
        } catch (Exception e) {
            // Any failure above leaves bot, botToken and _botName only partly resolved; the
            // exception is logged and not rethrown.
            LogUtils.e(this, TAG, e.getMessage(), "error_loading_bot_info");
        }
    }

    /**
     * This runs on the disk IO executor through sendSilentMessage, so every toast goes through
     * mHandler. It returns true only when the message was handed to PridatecSendService; every
     * other path returns false.
     */
    private boolean sendOutgoing(Intent data, Context context) {
        try {
            // The last-sent date is global Pridatec state, so the throttle applies across all
            // activities, not just this one.
            AbstractInstant lastRequest = Pridatec.getLastSentDate();

            if (lastRequest == null || lastRequest.isBefore(new DateTime().minusSeconds(MINIMAL_SENT_INTERVAL_SEC))) {
                String text;
                String id = "";

                text = data.getStringExtra("payload");

                // The "dialog" flag only affects the analytics event below, not the message sent.
                boolean dialog = data.getBooleanExtra("dialog", false);

                String message = data.getStringExtra("text");

                String actionType = "";

                // A missing "action_type" gives "", which is later used as the analytics event
                // name.
                if (data.hasExtra("action_type")) {
                    actionType = data.getStringExtra("action_type");
                }

                if (data.hasExtra("id")) {
                    id = data.getStringExtra("id");
                }

                // check if instance of the target activity
                boolean valid = bot != null &&
                        botToken != null && context instanceof BaseActivity;

                // A missing bot or token, or a context that is not a BaseActivity, rejects the
                // send with a toast posted to the main thread, because this runs on a background
                // executor.
                if (!valid) {
                    LogUtils.w(TAG, "not processing - invalid request...");

                    mHandler.post(() -> Toast.makeText(context, "Oops, your request is invalid, ignoring...", Toast.LENGTH_SHORT).show());

                    return false;
                }

                // Ensures the bot exists in the local database before sending. Lookup is by
                // botToken; when no match is found, the in-memory bot is inserted.
                valid = botRepository
                        .find(ObjectFilters.eq("token", botToken))
                        .firstOrDefault() != null;

                if (!valid) {
                    LogUtils.w(TAG, "inserting a new bot with name: " + bot.getName());

                    botRepository.insert(bot);
                }

                // A missing or empty "payload" extra is replaced by the visible "text" extra.
                if (StringUtils.isEmpty(text)) {
                    text = message;
                }

                // An absent "id" extra leaves "" and gets a fresh random UUID. A null from
                // getStringExtra is passed to the service as null.
                if (id != null && id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                }

                // The array is positional: text, the literal "true", token, action type, message.
                // Keep this order in step with PridatecSendService.execute.
                String[] params = new String[]{
                        text,         // text
                        String.valueOf(true),
                        botToken,     // token
                        actionType,   // action type
                        message};     // message

                // send the outgoing message
                PridatecSendService transmitter = new PridatecSendService(id);

                // The message is handed off here. Only failures thrown before this point prevent
                // the true result below.
                transmitter.execute(params, context);

                LogUtils.d(TAG, "logging a send request to firebase");

                try {
                    // "token" is first set from the bot and then overwritten by botToken when that
                    // is non-empty. For a bot with token "a" and botToken "b", the event carries
                    // "b".
                    Bundle eventParams = new Bundle();

                    if (bot != null) {
                        eventParams.putString("token", bot.getToken());
                        eventParams.putString("name", bot.getName());
                    }

                    if (botToken != null && !botToken.isEmpty()) {
                        eventParams.putString("token", botToken);
                    }

                    eventParams.putString("payload", text);
                    eventParams.putBoolean("dialog", dialog);

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent(actionType, eventParams);
                } catch (Exception e) {
                    LogUtils.e(context, TAG, "error while logging to fb analytics, message: " +
                            e.getMessage(), "fb_analytics_error");
                }

                // Returns true even when the analytics logging above failed, because that failure
                // is caught separately.
                return true;
            } else {
                // show a warning toast
                mHandler.post(() -> Toast.makeText(context, "Yo, Calm down my friend \ud83d\ude0e",
                        Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            // Exceptions are logged; any other Throwable is swallowed, and both fall through to
            // return false.
            LogUtils.e(context, TAG, "error logging a send event to firebase");
        } catch (Throwable t) {
            // ignored
        }

        return false;
    }

    /**
     * On the main thread: a visible banner for a non-premium user becomes INVISIBLE and slides off
     * by its own height, up or down at random. A premium user's banner becomes GONE. The parent ad
     * layout always becomes GONE. The translation stays until setAdShowingState animates it back
     * to 0.
     */
    private void setAdNotShowingState() {
        try {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null && adView.getVisibility() == View.VISIBLE
                                && !Pridatec.isPremium(BaseActivity.this)) {
                            adView.setVisibility(View.INVISIBLE);

                            // The random choice only picks the slide direction; both branches use
                            // the system animation duration.
                            if (new Random().nextBoolean()) {
                                adView.animate()
                                        .translationY(adView.getHeight())
                                        .setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this))
                                        .start();
                            } else {
                                adView.animate()
                                        .translationY(-adView.getHeight())
                                        .setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this))
                                        .start();
                            }

                            LogUtils.d(TAG, "hiding ads view, non premium: " + !Pridatec.isPremium(BaseActivity.this));
                        }

                        // Checked separately from the block above, so a premium user's banner is
                        // removed from layout whatever its visibility was.
                        if (Pridatec.isPremium(BaseActivity.this) && adView != null) {
                            LogUtils.d(TAG, "hiding ads view, premium: " + Pridatec.isPremium(BaseActivity.this));

                            adView.setVisibility(View.GONE);
                        }

                        if (parentAdLayout != null) {
                            parentAdLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_not_showing_state");
        }
    }

    /**
     * Without billing the default text is the exit string and the positive button continues; with
     * billing the positive button starts billing and the neutral button continues. A non-empty
     * message replaces the default text, and Cancel only logs. It builds a dialog, so it must be
     * called on the main thread.
     */
    private void showDialog(String message) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(BaseActivity.this);

        String msg = Pridatec.isBillingEnabled() ? getApplication().getString(R.string.upgrade_string) : getApplication().getString(R.string.exit_string);

        if (message != null && !message.isEmpty()) {
            msg = message;
        }

        dialog.setMessage(msg);

        if (Pridatec.isBillingEnabled()) {
            dialog.setPositiveButton(R.string.upgrade_subscription, launchBillingListener);

            dialog.setNeutralButton("Continue", continueListener);
        } else {
            dialog.setPositiveButton("Continue", continueListener);
        }

        dialog.setNegativeButton("Cancel", cancelListener);

        dialog.show();
    }

    /**
     * Also checks the handler and view for null, and posts so that sync receivers or other threads
     * can call it.
     */
    private void showProgressIndicator() {
        if (mHandler == null || progressIndicator == null) {
            LogUtils.w(TAG, "ignoring invalid show progress indicator request for " + this);
            return;
        }

        LogUtils.d(TAG, "showing progress indicator for " + BaseActivity.this);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is made VISIBLE before show(), because onCreate may have found it
                // hidden.
                progressIndicator.setVisibility(View.VISIBLE);
                progressIndicator.show();
            }
        });
    }

    public final DialogInterface.OnClickListener launchBillingListener = (dialog, which) -> {
        LogUtils.d(TAG, "clicked for premium update");

        launchBillingFlow();
    };

    /**
     * super here refers to AppCompatActivity, so this closes the screen without this class's
     * onBackPressed and its finishAfterTransition call.
     */
    public final DialogInterface.OnClickListener continueListener = (dialog, which) -> {
        LogUtils.d(TAG, "clicked back");
        super.onBackPressed();
    };

    /**
     * Bind dialog listeners
     */
    public final DialogInterface.OnClickListener cancelListener = (dialog, which) -> LogUtils.d(TAG, "clicked cancel");

    /**
     * Returns early, after an analytics event, on rooted devices or when billing or Google Play is
     * disabled. Otherwise it queries the one subscription SKU named by a string resource and
     * launches the purchase flow with the first result. It relies on Pridatec.getBillingClient()
     * being ready; any exception is logged.
     */
    public void launchBillingFlow() {
        try {
            if (Pridatec.isRooted() || (!Pridatec.isBillingEnabled() || !Pridatec.isGooglePlayEnabled())) {
                LogUtils.d(TAG, "billing is not enabled as it's a rooted device");

                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("error_billing_not_available", null);
                return;
            }

            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("init_billing_flow", null);

            List<String> skus = new ArrayList<>();

            skus.add(getApplicationContext().getString(R.string.sub_sku_string));

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);

            BillingClient billingClient = Pridatec.getBillingClient();

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NotNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                            // The debug message is logged when present; otherwise only the
                            // response code is logged.
                            if (!billingResult.getDebugMessage().isEmpty()) {
                                LogUtils.d(TAG, "billing - debug message: " + billingResult.getDebugMessage());
                            } else {
                                LogUtils.d(TAG, "billing - sku response code: " + billingResult.getResponseCode());
                            }

                            SkuDetails skuDetails = null;

                            // A null or empty list means no SKU was found, and the flow is not
                            // launched.
                            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                skuDetails = skuDetailsList.get(0);
                            }

                            if (skuDetails != null) {
                                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().

                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();

                                BillingResult launchResult = billingClient.launchBillingFlow(BaseActivity.this, flowParams);

                                final int responseCode = launchResult.getResponseCode();

                                // Only ITEM_ALREADY_OWNED gets an extra log line; every response
                                // code still reaches the event and log below.
                                switch (responseCode) {
                                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                        LogUtils.d(TAG, "item already owned");
                                }

                                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("launched_billing_flow", null);

                                LogUtils.d(TAG, "billing - response code: " + responseCode);
                            } else {
                                LogUtils.w(TAG, "billing error - no sku details found");
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_billing_flow");
        }
    }

    /**
     * For UPDATE_RESULT_CODE with RESULT_CANCELED the branch only logs. Every result is then
     * passed to the superclass as usual.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPDATE_RESULT_CODE &&
                resultCode == Activity.RESULT_CANCELED) {

            LogUtils.d(TAG, "user cancelled - Result code: " + resultCode + ", re-trying");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * finishAfterTransition runs before the default back handling, so a shared-element exit
     * transition can play.
     */
    @Override
    public void onBackPressed() {
        // Handles the backwards navigation in the Android framework via the "back" button.
        finishAfterTransition();

        super.onBackPressed();
    }

    /**
     * Order matters here. mHandler must exist before receivers can post UI work, and the views are
     * looked up after super.onCreate. A subclass that calls setContentView only after
     * super.onCreate therefore leaves progressIndicator and parentAdLayout null. Any exception is
     * logged and the remaining steps are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // initialize the base class
            Pridatec.activityInitialized(this);

            LogUtils.d(TAG, "adding an event listener for " + BaseActivity.this);
            // Subclasses may replace the listener after super.onCreate returns.
            setEventListener(this);

            mHandler = new Handler(Looper.getMainLooper());

            LogUtils.d(TAG, "registering receiver(s) onCreate for " + BaseActivity.this);

            // These three receivers stay registered until onDestroy, unlike the sync and message
            // receivers, which follow onStart/onStop.
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mInitReceiver, new IntentFilter("pridatec.sdk.initialization.finished"));
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mColombiaInitReceiver, new IntentFilter("colombia.initialized"));
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mGGInitReceived, new IntentFilter("gg.initialized"));

            try {
                parentAdLayout = findViewById(R.id.parent_ad_layout);
            } catch (Exception e) {
                e.printStackTrace();

                LogUtils.e(BaseActivity.this, TAG, "error initializing colombia, message: " + e.getMessage(), "skip_init_colombia_premium");
            }

            // Runs after the handler and receivers are set up, and reads both the saved state and
            // the launching intent.
            preloadBotInfo(savedInstanceState);

            progressIndicator = findViewById(R.id.linear_progress_indicator);

            try {
                // Play services are probed only while Pridatec reports Google Play as not enabled.
                // The result is stored globally, not on this instance.
                if (!Pridatec.isGooglePlayEnabled()) {
                    LogUtils.d(TAG, "google play not enabled, checking status");
                    // Play services are checked only while Pridatec reports Google Play as not
                    // enabled, so a success here is not rechecked by later activities.
                    Pridatec.setPlayServices(checkPlayServices(BaseActivity.this));
                } else {
                    LogUtils.d(TAG, "google play is already enabled");
                }
            } catch (Exception e) {
                try {
                    LogUtils.e(BaseActivity.this, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
                } catch (Exception e1) {
                    LogUtils.e(BaseActivity.this, TAG, e1.getMessage(), "error_in_on_create");
                }
            }

            // check for system updates
            Pridatec.checkForUpdate(this);
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, "error in initializing base activity - " + e.getMessage(),
                    "error_in_init");
        }
    }

    /**
     * Undoes onCreate's registrations and releases references. The callback executor cast works
     * because onResume supplied Executors.newSingleThreadExecutor(), which returns an
     * ExecutorService.
     */
    @Override
    public void onDestroy() {
        // remove resources for garbage collection
        LogUtils.d(TAG, "cleaning up");

        LogUtils.d(TAG, "unregistering receiver(s) onDestroy for " + BaseActivity.this);

        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mInitReceiver);

        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mColombiaInitReceiver);

        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mGGInitReceived);

        if (eventListener != null) {
            eventListener = null;
        }

        // Clearing the callback also clears the guard used by requestBannerAd, though this
        // instance is being destroyed.
        adLoadCallback = null;

        if (adView != null) {
            adView = null;
        }

        if (mAd != null) {
            mAd.a();
        }

        if (retrofit != null) {
            ((ExecutorService) retrofit.callbackExecutor()).shutdown();
        }

        super.onDestroy();
    }

    /**
     * The default only logs. Subclasses override this to react to SDK initialization.
     */
    @Override
    public void onInitialized(boolean status) {
        LogUtils.d(TAG, "super class - initialized received, status: " + status);
    }

    /**
     * The default reads the "id", "message" and "source" extras only to log them. Missing extras
     * appear as "", or as "unknown" for the source.
     */
    @Override
    public void onMessageAsyncRequest(Context sender, Intent data) {
        if (data != null) {
            String id = "";

            if (data.hasExtra("id")) {
                id = data.getStringExtra("id");
            }

            String message = "";

            if (data.hasExtra("message")) {
                message = data.getStringExtra("message");
            }

            // log the incoming async message request
            LogUtils.d(TAG, "received an async message from the platform - source: " +
                    (data.hasExtra("source") ? data.getStringExtra("source") : "unknown") +
                    ", id: " + id + " with , message: " + message + ", intent: " + data);
        }
    }

    /**
     * Pairs with Pridatec.activityInitialized in onResume, so the SDK sees which activity is in
     * the foreground.
     */
    @Override
    public void onPause() {
        // make the class to be identified that it's hidden
        Pridatec.activityHidden();

        super.onPause();
    }

    /**
     * Marks the activity as foreground again, refreshes connectivity while marked offline, starts
     * a sync if allowed, logs an impression and requests a banner. Any exception is logged and
     * super.onResume still runs at the end.
     */
    @Override
    public void onResume() {
        try {
            LogUtils.d(TAG, "onResume");

            // make the class to be identified that it's initialized
            Pridatec.activityInitialized(this);

            Intent intent = getIntent();

            if (intent != null) {
                setIntent(intent);
            }

            // Connectivity is re-checked only while Pridatec reports being disconnected.
            if (!Pridatec.isConnected()) {
                LogUtils.w(TAG, "checking state for connection");

                boolean isConnected = NetworkCheckHelper.isConnected(BaseActivity.this);

                Pridatec.setConnected(isConnected);

                LogUtils.w(TAG, "Network Changed - State - " + isConnected);
            }

            // Instances of FinestWebViewActivity never trigger a sync.
            if (!(this instanceof FinestWebViewActivity)) {
                // A sync starts only after SDK initialization has finished and while no sync is
                // already running.
                if (Pridatec.isInitialized() && !Pridatec.isSyncing()) {
                    LogUtils.w(TAG, "not syncing, so initiating a sanity sync");

                    Pridatec.performSync(BaseActivity.this);
                } else {
                    LogUtils.w(TAG, "ignored - initializing: " + Pridatec.isInitializing() + ", syncing: " + Pridatec.isSyncing());
                }
            } else {
                LogUtils.w(TAG, "not performing a sync request as not a qualfiied activity");
            }

            if (retrofit == null) {
                // The scalars converter parses the plain-text body into Integer. Callbacks run on
                // the single-thread executor, not the main thread, which is why the handlers below
                // only log.
                retrofit = new Retrofit.Builder()
                        .client(Pridatec.getOkHttpMinClient())
                        .baseUrl("https://api.example/v1/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .callbackExecutor(Executors.newSingleThreadExecutor())
                        .build();
            }

            if (botService == null) {
                botService = retrofit.create(BotService.class);
            }

            if (botService != null && retrofit != null) {
                // Example: a subclass named MainActivity logs "mainactivity.impression".
                String imp = getClass().getSimpleName().toLowerCase() + ".impression";

                // Fire-and-forget call with the user id; success or failure is only logged and
                // does not change state.
                botService
                        .log(Pridatec.getUserId(), imp)
                        .enqueue(new retrofit2.Callback<Integer>() {
                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {
                                LogUtils.d(TAG, "error in logging an imp for " +
                                        BaseActivity.super.getLocalClassName() + ", message: " + t.getMessage());
                            }

                            @Override
                            public void onResponse(Call<Integer> call, retrofit2.Response<Integer> response) {
                                LogUtils.d(TAG, "successfully logged an imp for " +
                                        BaseActivity.super.getLocalClassName());
                            }
                        });
            }

            try {
                // The banner request is posted to the main looper. If onCreate failed before
                // creating mHandler, this throws and the inner catch logs it.
                if (!Pridatec.isPremium(this) && Pridatec.enabledAds(this)) {
                    mHandler.post(() -> requestBannerAd(true));
                }
            } catch (Exception e) {
                LogUtils.e(BaseActivity.this, TAG, "error while requesting banner ads, message: " + e.getMessage(), "error_in_ad_banner_req");
            }
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_request");
        }

        super.onResume();
    }

    /**
     * Starts SDK initialization only when it is neither done nor already running, then finds the
     * banner view. The three receivers registered here are removed in onStop.
     */
    @Override
    public void onStart() {
        try {
            if (!Pridatec.isInitialized() && !Pridatec.isInitializing()) {
                //initialize an async init request.
                Pridatec.initAsync(BaseActivity.this);

                // Records that initialization had to be started from onStart.
                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("init_on_false_start");
            }

            // initialize GreedyGame ads
            setupGreedyGame();

            LogUtils.d(TAG, "registering receiver(s) onStart for " + BaseActivity.this);

            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mSyncStartReceiver, new IntentFilter("message.sync"));
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_start");
        }

        super.onStart();
    }

    /**
     * Unregisters exactly the receivers from onStart, so sync and message broadcasts are not
     * delivered while stopped.
     */
    @Override
    public void onStop() {

        LogUtils.d(TAG, "unregistering on stop receiver(s) for " + BaseActivity.this);

        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mSyncStartReceiver);
        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(mSyncFinishedReceiver);

        super.onStop();
    }

    /**
     * Hides the indicator that onSyncStart showed; messageCount is only logged.
     */
    @Override
    public void onSyncEnd(Intent intent, int messageCount) {
        LogUtils.d(TAG, "sync finished, number of new messages: " + messageCount + ", intent: " + intent);

        hideProgressIndicator();
    }

    @Override
    public void onSyncStart(Context context, Intent intent) {
        LogUtils.d(TAG, "sync start requested by: " + context
                + ", intent: " + intent);

        // show a progress bar while being called
        showProgressIndicator();
    }

    /**
     * A load starts only when the banner view has a non-empty unit id, no load callback exists
     * yet, ads are enabled, the user is not premium, nothing is being sent, the activity is marked
     * initialized and GreedyGameAds.v() holds. The refresh flag is only logged. When the view
     * exists but GreedyGameAds.v() is false, the ads SDK is initialized instead, and the
     * "gg.initialized" receiver calls back here.
     */
    public void requestBannerAd(final boolean refresh) {
        try {
            boolean validatePremium = adView != null && !adView.getUnitId().isEmpty() &&
                    adLoadCallback == null && Pridatec.enabledAds(BaseActivity.this) &&
                    !Pridatec.isPremium(BaseActivity.this) && !Pridatec.isSending();

            if (validatePremium && Pridatec.isActivityInitialized() && GreedyGameAds.v()) {
                if (adLoadCallback == null) {
                    // Both load success and failure route through setAdShowingState, which shows
                    // the view in either case.
                    adLoadCallback = new GGAdLoadListener() {
                        @Override
                        public void onAdLoaded() {
                            LogUtils.d("GGADS", "Ad Loaded");

                            try {
                                setAdShowingState(true);
                            } catch (Exception e) {
                                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_gg_ad_load");
                            }
                        }

                        @Override
                        public void onAdLoadFailed(AdErrors errorCode) {
                            LogUtils.e(BaseActivity.this, TAG, "Ad Load Failed " + errorCode, "gg_ads_load_failed");

                            setAdShowingState(false);
                        }

                        @Override
                        public void onUiiClosed() {
                            LogUtils.d("GGADS", "Uii closed");
                        }

                        @Override
                        public void onUiiOpened() {
                            LogUtils.d("GGADS", "Uii Opened");
                        }

                        @Override
                        public void onReadyForRefresh() {
                            LogUtils.d("GGADS", "Ad Ready for refresh");
                        }
                    };

                    String adId = adView.getUnitId();

                    // The request time is stored per unit id before loading, so it marks when this
                    // banner was requested.
                    Pridatec.setLastAdRequestDate(new DateTime(), adId);

                    // The current banner is hidden first and revealed again by the listener's
                    // callback.
                    setAdNotShowingState();

                    LogUtils.d(TAG, "qualified request for new banner ad with ad id -  " +
                            adId + ", force: " + refresh);

                    adView.s(adLoadCallback);
                } else {
                    LogUtils.d(TAG, "already loaded skipping");
                }
            } else {
                if (adView != null && !GreedyGameAds.v()) {
                    Pridatec.initializeGreedyGameAds(BaseActivity.this, true);
                }

                LogUtils.d(TAG, "ignoring banner ad request, condition: activity init: " +
                        Pridatec.isActivityInitialized() + ", ggads initialized: " + GreedyGameAds.v());
            }
        } catch (Exception e) {
            // Any failure is only printed, leaving adLoadCallback as it was.
            e.printStackTrace();
        }
    }

    /**
     * The hash is kept in the listener and sent to VerifyChecksum when a reward arrives. The
     * rewarded ad object is reused across calls, and the ads SDK is initialized with false before
     * each request. The listener's onAdLoaded calls mAd.e(); the final call on mAd follows the
     * "Processing..." toast.
     */
    public void requestRewardedAd(final String hash) {
        if (mAd == null) {
            final String adId = getResources().getString(R.string.greedygame_rewarded_ad_id);
            mAd = new GGRewardedAd(this, adId);
        }

        Pridatec.initializeGreedyGameAds(BaseActivity.this, false);

        LogUtils.d(TAG, "processing with hash: " + hash);

        mAd.c(new RewardedAdListener() {
            @Override
            public void onAdLoaded() {
                // Ad ready to be shown. You can show ad in any time.
                LogUtils.d("GGADS", "Ad Loaded");
                // Called as soon as the load callback arrives.
                mAd.e();
            }

            @Override
            public void onAdOpened() {
                LogUtils.d("GGADS", "Ad Opened");
                // Callback for the ad opened event
            }

            @Override
            public void onReward() {
                // Callback for the reward is successful and the reward should be granted to the user now

                LogUtils.d("GGADS", "Got ad reward");

                // The reward toast runs before verification starts, so the user sees it even if
                // verification later fails.
                Toast.makeText(BaseActivity.this, "Thank you, Processing your Reward...", Toast.LENGTH_SHORT).show();

                // A new task is created for each reward because an AsyncTask can run only once. It
                // receives the hash and botToken, but only the first parameter is used.
                new VerifyChecksum().execute(hash, botToken);
            }

            @Override
            public void onAdLoadFailed(AdErrors errorCode) {
                // Callback to be invoked when there is an error while loading the rewarded ads
                LogUtils.d("GGADS", "Ad Load Failed " + errorCode);
            }

            @Override
            public void onAdShowFailed() {
                LogUtils.d("GGADS", "Ad Show failed");
                // No retry follows; the user only gets a toast.
                Toast.makeText(BaseActivity.this, "Oops, no rewarded ad found in inventory", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdClosed() {
                // Callback to be invoked when the user closes the current rewarded ad.
                LogUtils.d("GGADS", "Ad Closed");
            }
        });

        Toast.makeText(BaseActivity.this, "Processing...", Toast.LENGTH_SHORT).show();

        mAd.b();
    }

    /**
     * Returns immediately, and sendOutgoing runs on the disk IO executor. Its result is only
     * logged. The catch here only sees exceptions that sendOutgoing does not catch itself, and
     * posts a toast via mHandler.
     */
    public void sendSilentMessage(final Context context, final Intent data) {
        TaskExecutor.getInstance().getDiskIO().execute(() -> {
            try {
                boolean status = sendOutgoing(data, context);

                LogUtils.d(TAG, "outgoing request processed: " + status);
            } catch (Exception e) {
                mHandler.post(() -> {
                    Toast.makeText(context, "Houston - We have a problem!\n" +
                            "Contact connect@support.example", Toast.LENGTH_SHORT).show();
                });

                LogUtils.e(context, TAG, "error occurred while sending a message, message: " + e.getMessage(), "send_message_error");
            }
        });
    }

    /**
     * The success flag is only logged. For non-premium users the banner becomes VISIBLE and slides
     * back to translationY 0, undoing the offset from setAdNotShowingState. The parent ad layout
     * is not changed.
     */
    public void setAdShowingState(final boolean success) {
        try {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, "banner ad - refreshed, success: " + success);

                        if (adView != null && !Pridatec.isPremium(BaseActivity.this)) {
                            adView.setVisibility(View.VISIBLE);

                            adView.animate()
                                    .translationY(0)
                                    .setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this))
                                    .start();
                        } else {
                            LogUtils.d(TAG, "ads not showing - premium: " + Pridatec.isPremium(BaseActivity.this));
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_ad_showing_state");
        }
    }

    /**
     * Replaces the receiver of init and sync callbacks; onDestroy clears it.
     */
    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Looks up the banner view once and shows it only when ads are enabled and the user is not
     * premium. It does not start a load; requestBannerAd does that.
     */
    public void setupGreedyGame() {

        if (adView == null) {
            adView = findViewById(R.id.ad_view);
        }

        if (adView != null && Pridatec.enabledAds(BaseActivity.this)) {
            if (!Pridatec.isPremium(BaseActivity.this)) {
                try {
                    LogUtils.d(TAG, "setting up ad listener");
                    adView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    LogUtils.e(BaseActivity.this, TAG, "error initiating ad view", "adview_setup_error");
                }
            } else {
                LogUtils.d(TAG, "skipping google ads init");
            }
        } else {
            LogUtils.d(TAG, "invalid greedy ads setup call condition");
        }
    }

    /**
     * Interstitial ads are disabled for this overload.
     *
     * @param onBackPressed
     * @param showDialog
     */
    public void showInterstitial(boolean onBackPressed, boolean showDialog, Bot bot) {
        // disable interstitial ad in app for now
        LogUtils.d(TAG, "disabling interstitial");
    }

    /**
     * Shows the picker once per instance unless forced. The flag is set before posting, so
     * repeated calls made before the post runs do not add a second picker, and it is never reset
     * here.
     */
    public void showLangPicker(boolean force) {
        if (mHandler == null || (langPickerShown && !force)) {
            return;
        }

        langPickerShown = true;

        mHandler.post(() -> {
            try {
                // The picker is built with the two groups from getLangData, the current language
                // first.
                PickerLanguageBottom pickerLanguageBottom = new PickerLanguageBottom().configure(BaseActivity.this, getLangData());
                pickerLanguageBottom.setListener(new AbstractLanguageSelectionListener() {

                    @Override
                    public void singleModeData(LanguageItem item) {
                        // A null selection is ignored, leaving the language unchanged.
                        if (item != null) {
                            LogUtils.d(TAG, "lang: " + item.getCode());

                            try {
                                // update the language
                                Pridatec.setLanguage(item.getCode());

                                Toast.makeText(BaseActivity.this, "Got it, Language is now set to " + item.getName(),
                                        Toast.LENGTH_SHORT).show();

                                Bundle params = new Bundle();

                                params.putString("lang", Pridatec.getLanguage());

                                // send a language selection log
                                FirebaseAnalyticsHelper.getInstance(BaseActivity.this)
                                        .sendEvent("language_selected", params);

                                // The groups are cleared once a single selection is made, since
                                // multi mode is off.
                                if (pickerLanguageBottom != null) {
                                    // remove / cleanup resources
                                    pickerLanguageBottom.clearGroups();
                                }
                            } catch (Exception e) {
                                LogUtils.w(TAG, "error in selecting a language");
                            }
                        }
                    }
                });
                // Single mode means the listener receives one LanguageItem per selection.
                pickerLanguageBottom.setMultiMode(false);
                // commitAllowingStateLoss avoids an exception when the post runs after the
                // activity state was saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(pickerLanguageBottom, pickerLanguageBottom.getTag())
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_loading_lang_picker");
            }
        });

    }

    /**
     * Switch to next app interstitial with timeago support
     *
     * @param onBackPressed
     * @param showDialog
     */
    public void showInterstitial(boolean onBackPressed, boolean showDialog, Bot bot, final String dialogMessage) {
        // Premium users never see the ad. For others the ad is shown only when it is loaded,
        // AdUtils allows it for APP_OPEN_MIN_INTERVAL and showDialog is true. In that case the
        // dialog comes first, and the activity does not go back. In every other case, including
        // any exception, back navigation happens when onBackPressed is true.
        try {
            // ignore ad request for premium users
            if (Pridatec.isPremium(BaseActivity.this)) {
                LogUtils.d(TAG, "ignoring ad request as it's from a premium user");

                if (onBackPressed) {
                    super.onBackPressed();
                }
            } else {
                // show interstitial
                if (mInterstitialAd != null) {
                    // This interval resource differs from the one loadInterstitial uses, so load
                    // and show can be throttled differently.
                    int minInterval = getApplicationContext().
                            getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);

                    boolean validated = AdUtils.shouldShowAd(mInterstitialAd.getAdUnitId(), minInterval);

                    if (validated) {
                        LogUtils.d(TAG, "qualified interstitial show with id: " +
                                mInterstitialAd.getAdUnitId() + ", minIntervalMins: " + minInterval);

                        // show the interstitial dialog now
                        if (showDialog) {
                            // show the dialog before the interstitial
                            try {
                                // Dialog errors are only printed, so the ad still gets its chance
                                // to show.
                                showDialog(dialogMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // show the interstitial ad
                            if (mInterstitialAd != null && mInterstitialAd.getFullScreenContentCallback() == null) {
                                LogUtils.d(TAG, "setting full screen interstitial callback for id: " +
                                        mInterstitialAd.getAdUnitId());

                                mInterstitialAd.setFullScreenContentCallback(mFullScreenContentCallback);
                            }

                            // The ad is shown only while Pridatec reports the activity as
                            // initialized.
                            if (Pridatec.isActivityInitialized()) {
                                // The ad is shown only while Pridatec reports an initialized
                                // activity; otherwise the attempt is only logged.
                                mInterstitialAd.show(this);
                            } else {
                                LogUtils.d(TAG, "invalid attempt at showing an interstitial");
                            }
                        } else if (onBackPressed) {
                            // With showDialog false a qualified ad is not shown; the call only
                            // navigates back.
                            super.onBackPressed();
                        }
                    } else {
                        // do not show the ad
                        if (onBackPressed) {
                            super.onBackPressed();
                        }

                        LogUtils.d(TAG, "ignoring the ad request, as it's recently shown");
                    }
                } else {
                    LogUtils.d(TAG, "ignoring as the ad hasn't been loaded yet");

                    if (onBackPressed) {
                        super.onBackPressed();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and back navigation still happens when requested.
            LogUtils.d(TAG, e.getMessage());

            if (onBackPressed) {
                super.onBackPressed();
            }
        }
    }


    /**
     * Posts a reward for verification
     */
    public class VerifyChecksum extends AsyncTask<String, Void, String> {
        /**
         * Holds the last result of doInBackground: the response body or "" from post, or null
         * after an exception.
         */
        public String stream = null;
        /**
         * Created lazily on the background thread on first use.
         */
        private OkHttpClient client;

        /**
         * Wraps the given string under the "raw" key; for example "abc" is sent as {"raw":"abc"}
         * with the api_token header. The call is synchronous and wrapped by
         * FirebasePerfOkHttpClient for network monitoring. It returns the body on a 2xx response
         * and "" on any other status or exception.
         */
        private String post(String url, String json) {
            LogUtils.d(TAG, "input api: " + json);

            try {
                JSONObject payload = new JSONObject();

                payload.put("raw", json);

                RequestBody body = RequestBody.create(Pridatec.JSON, payload.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("api_token", Pridatec.getApiToken())
                        .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                if (response.isSuccessful()) {
                    // ResponseBody.string() reads and closes the body, so only the non-success
                    // path needs the explicit close.
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Returns null at once when the task was cancelled before starting. params[0] is the hash;
         * params[1] is not read.
         */
        @Override
        public String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }


            if (client == null) {
                client = new OkHttpClient();
            }

            try {
                // post catches its own exceptions, so this catch only sees failures outside it.
                stream = post("https://api.example/v1/coins/reward", params[0]);
            } catch (Exception e) {
                e.printStackTrace();

                stream = null;
            }


            return stream;
        }

        /**
         * A failed or rejected request reaches here as "", which shows the error toast; any
         * non-empty body is only logged.
         */
        @Override
        public void onPostExecute(String response) {
            if (!response.isEmpty()) {
                LogUtils.d(TAG, "postback payload: " + response);
            } else {
                Toast.makeText(BaseActivity.this, "Error request expired or invalid.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
