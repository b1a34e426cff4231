/*
 * Acts as a static facade for an Android SDK: persisted flags and identifiers live in one
 * SharedPreferences file, and a lazily created singleton holds the context, the encrypted Nitrite
 * store, the billing client and the install-referrer client. Initialization starts in
 * initAsync/init. That reads the manifest token, prepares providers, the web cache, the device id
 * and billing. It then either fetches and verifies a remote config in preload or reuses the stored
 * one. finishInit sets up Parse and Firebase from that config. initializeFirebase resolves a
 * sender id and hands it to postProcessWithId, which connects MQTT and ends in confirmInit, the
 * one place that clears the initializing guard and broadcasts the result. Many getters dereference
 * the static preferences without a null check, so init, getSharedPreferences or
 * setSharedPreferences must run before them.
 */
package com.pridatec.android.sdk;

import org.dizitart.no2.objects.ObjectRepository;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.greedygame.core.AppConfig;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.InitErrors;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.callbacks.ComponentCallback;
import com.pridatec.android.sdk.helpers.AppOpenManager;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Config;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;
import com.parse.Parse;

import text.StringUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.conscrypt.Conscrypt;
import org.dizitart.no2.Document;
import org.dizitart.no2.IndexType;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.IndexOptions;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.scottyab.rootbeer.RootBeer;

import adinit.InitListener;

import org.joda.time.tz.UTCProvider;

import com.google.firebase.FirebaseOptions;

import org.dizitart.no2.objects.filters.ObjectFilters;

import executors.TaskExecutor;

import retrofit2.Call;

import com.android.installreferrer.api.InstallReferrerStateListener;

public class Pridatec {

    private static final String TAG = "PridatecCore";

    public final static String PRIDATEC_MESSAGE_RECEIVED = "com.pridatec.message.received";
    /**
     * Lazily created singleton from getInstance; getBillingClient and setUserId read it directly
     * and fall back to null or do nothing while it is absent.
     */
    private static Pridatec instance;
    /**
     * Shared Jackson mapper that preload uses to turn the decoded config payload into a Bot.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once by getOkHttpClient with a 30 second call timeout; Parse is initialized with a
     * builder derived from it, so Parse requests go through the same interceptor.
     */
    private static OkHttpClient client;
    /**
     * Built once by getOkHttpMinClient; same header interceptor as client, but with the 4 second
     * call timeout.
     */
    private static OkHttpClient altClient;
    /**
     * Backing store for nearly every persisted flag. It stays null until init,
     * getSharedPreferences or setSharedPreferences runs; the setters silently do nothing while it
     * is null, while many getters would throw.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Held in memory only. init fills it from the manifest, and it serves as the request header
     * value, the JWT signing key in preload and the lookup key for the stored Config.
     */
    private static String API_TOKEN;
    /**
     * Last computed animation duration in milliseconds; getSystemAnimationTime overwrites it on
     * every call, and 500 is only the value before the first call.
     */
    private static int systemAnimationTime = 500;
    /**
     * Comes from the manifest's multi flag; it decides whether activityInitialized mirrors the
     * system night mode and whether postProcessWithId subscribes with an empty argument or with
     * the token.
     */
    private static boolean MULTI = false;
    public final static String IS_OLD_BUILD_SHORTCUT_CREATED = "Pridatec.preferences.shortcut";
    /**
     * Toggled by activityInitialized and activityHidden so that a repeated call in the same state
     * only logs.
     */
    private static boolean activityInitialized = false;
    /**
     * Re-entry guard for init: set true before the asynchronous work starts and cleared only in
     * confirmInit, so every init path must end in confirmInit or later init calls return early.
     */
    private static boolean initializing = false;
    /**
     * Request code passed to startUpdateFlowForResult; the activity receives the update flow's
     * result under this code.
     */
    private static final int UPDATE_RESULT_CODE = 1002;
    /**
     * In-memory only; init sets it true, preload sets it false on a parse failure, and confirmInit
     * overwrites it with the final status.
     */
    private static boolean isConnected = false;
    /**
     * Mirrors the enabled flag of the last config applied in preload; not persisted, so it reads
     * true again after a process restart until a config is applied.
     */
    private static boolean enabled = true;

    public final static int HTTP_TIMEOUT_SECS = 30;
    public final static int HTTP_MIN_TIMEOUT_SECS = 4;

    /**
     * Created by initRefClient only when no referrer is stored yet; stays null otherwise.
     */
    public InstallReferrerClient referrerClient;
    /**
     * Opened on demand by the static getDB and then reused for the rest of the process.
     */
    private Nitrite database;
    /**
     * Built once by initializeGoogleBilling; later calls reuse it and only reconnect.
     */
    private BillingClient billingClient;
    /**
     * Once set, initializeFirebase skips building another app, while getFirebaseApp can still
     * return null if the referent is collected.
     */
    private static WeakReference<FirebaseApp> firebaseApp;

    /**
     * Held weakly; getInstance always passes the application context, so the referent normally
     * lives as long as the process.
     */
    private final WeakReference<Context> mContext;

    /**
     * Filled by init from the open database; isBanned, isPremium, setP and the config save in
     * preload all go through it.
     */
    public static ObjectRepository<Config> configRepository;
    /**
     * Last part of the database file name; changing it through setDatabaseVersionName makes later
     * opens use a different file and so start from an empty store.
     */
    private static String DATABASE_VERSION_NAME = "v9";
    private static final String DATABASE_NAME = "pridatec.db.";

    /**
     * Created once by getMqttHelper with whichever context the first caller passes.
     */
    private static MqttHelper mqttHelper;
    /**
     * Base directory for the database and web cache files; init sets it to the app's internal
     * files directory when empty.
     */
    private String filePath;
    private String dBPath;
    /**
     * Display string built by getAppVersion during init, for example "v1.2 (7)".
     */
    private static String version;
    private String firebaseProjectNumber;

    /**
     * Key of the Play Services flag that initializeGoogleBilling stores and isGooglePlayEnabled,
     * isBillingEnabled and checkForUpdate read.
     */
    private static final String HAS_PLAY_SERVICES = "has_play_services";

    /**
     * Read only by isAdLocked; no shown code writes it, so it reads false unless another caller
     * stores it.
     */
    private static final String KEY_AD_LOCK = "ad_lock";

    //supported caches
    private static final String KEY_DB_POSTFIX_VERSION = "db_appendix_id";
    private static final String KEY_CLEAR_CONVO = "cleared_convo";
    /**
     * Persisted result of the last confirmInit; init reuses the cached config only while this is
     * true.
     */
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_SENDING = "sending";
    private static final String KEY_SYNCING = "syncing";
    private static final String KEY_ALLOW_ANONYMOUS_LOGIN = "allow_anonymous_login";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PROFILE_PIC_URL = "profile_pic_url";

    /**
     * Epoch milliseconds of the last confirmInit, whatever its status; init reloads the remote
     * config once this is more than a day old.
     */
    private static final String KEY_LAST_INIT_DATE = "last_init";
    private static final String KEY_LAST_CLEAR_CONV_DATE = "last_clear_convo";
    private static final String KEY_FORCE_UPDATE = "force_update";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    /**
     * Filled with the platform ANDROID_ID on first init and then reused, because it is part of the
     * database file name and its credentials.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FIREBASE_TOKEN = "firebase_token";
    /**
     * Sender id chosen by postProcessWithId (Firebase installation id or a random UUID); distinct
     * from the firebase sender id below, which comes from the remote config.
     */
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_FIREBASE_SENDER_ID = "firebase_sender_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LANGUAGE = "lang";
    private static final String KEY_MODE_PREF = "theme";
    private static final String KEY_ANIMATION_TIME = "system_animation_time";
    private static final String KEY_BASE_API_URL = "base_api_url";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_AD_TARGETING_KEYWORDS = "targeting";
    /**
     * Written by the background root check in preload and read by initializeGoogleBilling to skip
     * billing setup.
     */
    private static final String KEY_ROOTED = "rooted";

    private static final String KEY_MQTT_SERVER_URI = "mqtt_server_uri";
    private static final String KEY_WSS_SERVER = "wss_server";
    private static final String KEY_REVIEWED = "has_reviewed";
    private static final String SKIP_REVIEW = "skip_review";
    private static final String KEY_ENABLE_BILLING = "enable_billing";
    private final static String KEY_SHOW_PACMAN_TIP = "tip_show_pacman";

    //supported user cache
    private static final String KEY_LAST_SYNC_DATE = "last_sync";
    private static final String KEY_LAST_SENT_DATE = "last_sent";
    /**
     * Used as a prefix only; the real key adds "_" and the placement id, so placement "p1" is
     * stored under "last_ad_request_p1".
     */
    private static final String KEY_LAST_AD_REQUEST = "last_ad_request";
    private static final String KEY_LAST_RESUME_DATE = "last_resume";
    private static String fbRewardedVideoAdPlacementId;
    private static String fbInterstitialAdPlacementId;
    private static String fbAdPlacementId;

    //counters
    private static final String AD_COUNTER_SESSION_KEY = "total_ads_session";
    /**
     * Both session counters are reset to 0 by preload every time a config is applied.
     */
    private static final String RESUME_COUNTER_SESSION_KEY = "resume_counter_session";

    /**
     * Created once in init with the application context; later init runs keep the existing
     * manager.
     */
    private static AppOpenManager appOpenManager;

    /**
     * Keeps the context weakly so the singleton does not pin an activity; getInstance always hands
     * in the application context.
     */
    public Pridatec(Context mContext) {
        this.mContext = new WeakReference<>(mContext);
    }

    /**
     * May return null once the weak referent is gone; getSP and the init steps that call it
     * dereference the result directly.
     */
    public Context getContext() {
        return mContext.get();
    }

    /**
     * Opens the same private file, named after the package, that getSharedPreferences opens, so
     * both views share the same values.
     */
    public SharedPreferences getSP() {
        return getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Clearing the flag lets the next activityInitialized call run the night-mode sync again.
     */
    public static void activityHidden() {
        if (Pridatec.activityInitialized) {
            activityInitialized = false;
            LogUtils.d(TAG, "activity hidden - callback");
        } else {
            LogUtils.d(TAG, "ignoring, already hidden - callback");
        }
    }

    /**
     * Runs its body only on a transition from hidden to initialized, and syncs the default night
     * mode only in multi mode.
     */
    public static void activityInitialized(Context context) {
        if (!Pridatec.activityInitialized) {
            Pridatec.activityInitialized = true;
            LogUtils.d(TAG, "activity has been initialized");
            if (Pridatec.getMulti()) {
                // Masking keeps only the night bits of uiMode: night yes maps to MODE_NIGHT_YES,
                // while no and undefined both map to MODE_NIGHT_NO; any other value leaves the
                // default unchanged.
                int nightModeFlags =
                        context.getApplicationContext().getResources().getConfiguration().uiMode &
                                Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES: {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    }

                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED: {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    }
                }
            }
        } else {
            LogUtils.d(TAG, "activity has already been initialized");
        }
    }

    public InstallReferrerClient getReferrerClient() {
        return referrerClient;
    }

    /**
     * Runs only when the billing client exists and is connected, and marks billing as enabled
     * first. Premium is true only when the history query answers OK and the synchronous
     * subscription query returned a non-empty list; setP then writes that value into the stored
     * Config. Any exception is logged and leaves the stored value unchanged.
     */
    private static void checkAndSetPremiumStatus(Context context) {
        try {
            BillingClient billingClient = getBillingClient();
            if (billingClient != null && billingClient.isReady()) {
                Pridatec.setBillingEnabled(true);

                LogUtils.d(TAG, "billing - checking for subscription status");
                // Read before the asynchronous history call, and captured by the callback below,
                // which uses its list to decide the premium value.
                Purchase.PurchasesResult subscriptionsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> {
                    boolean premium = true;

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || subscriptionsResult.getPurchasesList() == null
                            || subscriptionsResult.getPurchasesList().isEmpty()) {
                        LogUtils.d(TAG, "billing - non premium");
                        premium = false;
                    } else {
                        LogUtils.d(TAG, "handle billing status on load");
                    }

                    setP(context, premium);
                });
            } else {
                LogUtils.d(TAG, "not setup for billing, ignoring request");
            }
        } catch (Exception ex) {
            LogUtils.e(context, TAG, ex.getMessage(), "error_check_premium_status");
        }
    }

    /**
     * Does nothing for a null activity or when the stored Play Services flag is off. The update
     * flow starts only when an update is available or already in progress and the immediate type
     * is allowed; flexible-only updates are ignored. The result returns to the activity with
     * UPDATE_RESULT_CODE.
     */
    public static void checkForUpdate(Activity activity) {
        try {
            LogUtils.d(TAG, "checking for update");

            if (activity == null) {
                LogUtils.d(TAG, "not initialized yet, skipping update check");
                return;
            }
            if (Pridatec.isGooglePlayEnabled()) {
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                LogUtils.d(TAG, "requesting update");
                                FirebaseAnalyticsHelper.getInstance(activity).sendEvent("requested_update");
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, UPDATE_RESULT_CODE);
                            } catch (Exception e) {
                                LogUtils.w(TAG, e.getMessage());
                            }
                        }
                    }
                });
            } else {
                LogUtils.w(TAG, "skipping update check, debug: false, google_enabled: " + Pridatec.isGooglePlayEnabled());
            }
        } catch (Exception e) {
            LogUtils.w(TAG, e.getMessage());
        }
    }

    /**
     * Any status other than SUCCESS, such as services missing or needing an update, counts as
     * unavailable.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Runs RootBeer's checks, which read files and system properties; preload therefore calls it
     * on a background executor.
     */
    public static boolean checkRooted(Context context) {
        RootBeer rootChecker = new RootBeer(context);
        return rootChecker.isRooted();
    }

    /**
     * Shows a confirmation dialog with fixed English text; only the positive button deletes.
     * Exceptions while building or showing the dialog are logged and reported with a toast, but
     * exceptions inside the button callback are not caught here.
     */
    public static void clearHistory(Activity activity) {
        try {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);

            alertDialog.setMessage("Are you sure you want to clear history?");

            alertDialog.setPositiveButton("Confirm",
                    (dialog, which) -> {
                        ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(activity);
                        if (messageRepository != null) {
                            // ObjectFilters.ALL matches every stored Message, so the whole history
                            // is removed, not only one bot's messages.
                            messageRepository.remove(ObjectFilters.ALL);
                        }
                        // The clear date is recorded even when no repository could be opened.
                        Pridatec.setClearConvoDate(new DateTime());
                        LogUtils.w(TAG, "cleared all messages");
                    });

            alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> LogUtils.d(TAG, "clicked cancel"));

            alertDialog.show();
        } catch (Exception e) {
            LogUtils.e(activity, TAG, "error while trying to clear messages", "error_clear_messages");
            Toast.makeText(activity, "Error while trying to clear history", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes through apply, so the in-memory value is 0 at once and the disk write follows
     * asynchronously; no-op before preferences exist.
     */
    public static void clearNumberOfAdsThisSession() {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, 0);
            editor.apply();
        }
    }

    public static void clearNumberOfOpensThisSession() {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, 0);
            editor.apply();
        }
    }

    /**
     * Single exit point of every init path: it clears the re-entry guard, copies the status into
     * both the connection flag and the persisted initialized flag, and broadcasts the local intent
     * with a "status" extra. The last-init date is stamped even on failure, but the false
     * initialized flag still forces a remote reload on the next init.
     */
    private static void confirmInit(boolean status, Context context) {
        Pridatec.initializing = false;
        Pridatec.setConnected(status);
        Pridatec.setInitialized(status);

        Intent intent = new Intent("pridatec.sdk.initialization.finished");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        LogUtils.w(TAG, "--- finished initialization: " + status + " --- ");
        Pridatec.setLastInitDate(new DateTime());
        FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_initialized");
    }

    /**
     * Throws if called before the static preferences are set, because it has no null check.
     */
    public static boolean didClearConversation() {
        return sharedPreferences.getBoolean(KEY_CLEAR_CONVO, false);
    }

    /**
     * True only when the enable_internal_ads resource is true and the stored Config is not
     * premium; a null context returns false.
     */
    public static boolean enabledAds(Context context) {
        Pridatec instance = Pridatec.getInstance(context);
        if (instance != null && context != null) {
            boolean enabledInternalAds = context.getApplicationContext().getResources().getBoolean(R.bool.enable_internal_ads);
            return  enabledInternalAds && !Pridatec.isPremium(context);
        }
        return false;
    }

    /**
     * With skipConfig the status is confirmed at once. Otherwise Parse and Firebase are set up
     * from the given config, and confirmation arrives later through initializeFirebase, which ends
     * in postProcessWithId calling back here with skipConfig true and status true, so the status
     * argument is not used on this branch.
     */
    private static void finishInit(boolean status, Context context,
                                   Config alternateConfig, boolean skipConfig) {

        if (skipConfig) {
            confirmInit(status, context);
        } else {
            LogUtils.d(TAG, "loading via config");
            if (alternateConfig != null && alternateConfig.getParseConfig() != null) {
                LogUtils.d(TAG, "parse config: " + alternateConfig.getParseConfig().toString());
                // String.valueOf turns a missing map entry into the text "null" rather than a null
                // reference, so the values below are never null.
                String applicationId = String.valueOf(alternateConfig.getParseConfig().get("applicationID"));
                String serverURL = String.valueOf(alternateConfig.getParseConfig().get("serverURL"));

                // A trailing slash is appended when missing, so a server path ending in "/parse"
                // becomes "/parse/".
                if (!serverURL.endsWith("/")) {
                    serverURL = serverURL + "/";
                }

                // Parse.checkInit throws while Parse is uninitialized, so initialization happens
                // inside the catch, and an already initialized Parse is left as it is.
                try {
                    Parse.checkInit();
                } catch (RuntimeException ex) {
                    LogUtils.d(TAG, "caught parse exception, parse not initialized - " + ex.getMessage());
                    LogUtils.d(TAG, "trying to initialize parse with id: " + applicationId + " with url: " + serverURL);
                    // The shared client's interceptor skips URLs containing "parse/", so Parse
                    // requests are sent without the api_token header.
                    Parse.initialize(new Parse.Configuration.Builder(context.getApplicationContext())
                            .clientBuilder(Pridatec.getOkHttpClient().newBuilder())
                            .applicationId(applicationId)
                            .server(serverURL)
                            .build());
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("initialized_parse_sdk");
                }
            } else {
                LogUtils.w(TAG, "skipping parse init - invalid init");
            }

            if (alternateConfig != null && alternateConfig.getFirebaseConfig() != null) {
                LogUtils.d(TAG, "fb_config: " + alternateConfig.getFirebaseConfig().toString());
                // Reads the keys projectid, sender_id, app_id and apiKey; the sender id is
                // persisted before Firebase starts so it is already stored when the Firebase chain
                // runs.
                String projectId = String.valueOf(alternateConfig.getFirebaseConfig().get("projectid"));
                String senderId = String.valueOf(alternateConfig.getFirebaseConfig().get("sender_id"));
                Pridatec.setFirebaseSenderId(senderId);
                String applicationId = String.valueOf(alternateConfig.getFirebaseConfig().get("app_id"));
                String apiKey = String.valueOf(alternateConfig.getFirebaseConfig().get("apiKey"));
                LogUtils.d(TAG, "-- " + projectId + ", " + applicationId + ", " + apiKey);
                Pridatec.initializeFirebase(apiKey, applicationId, projectId, context, false);
            }
        }
    }

    /**
     * Returns the in-memory token set by init; null before init, unlike getApiToken(Context),
     * which rereads the manifest.
     */
    public static String getApiToken() {
        return API_TOKEN;
    }

    /**
     * Builds "v" + versionName + " (" + versionCode + ")", for example "v1.2 (7)"; if the package
     * lookup fails, the fixed fallback string is returned.
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return "v" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "v0.9.9.1";
    }

    /**
     * Holds the send-message URL taken from the last applied config; empty until one is applied.
     */
    public static String getBaseUrl() {
        return sharedPreferences.getString(KEY_BASE_API_URL, "");
    }
    
    /**
     * Null until initializeGoogleBilling has built the client for the current singleton.
     */
    public static BillingClient getBillingClient() {
        if (Pridatec.instance != null && Pridatec.instance.billingClient != null) {
            return Pridatec.instance.billingClient;
        }
        return null;
    }

    /**
     * Goes through the lazily opened store, so it needs the device id, file path and manifest
     * token that getDB requires.
     */
    public static ObjectRepository<Bot> getBotRepository(Context context) {
        return Pridatec.getDB(context).getRepository(Bot.class);
    }

    /**
     * The contains check means the default of getLong is never used; the method returns null when
     * history has never been cleared.
     */
    public static DateTime getClearConvoDate() {
        if (Pridatec.sharedPreferences.contains(KEY_LAST_CLEAR_CONV_DATE)) {
            return new DateTime(Pridatec.sharedPreferences.getLong(KEY_LAST_CLEAR_CONV_DATE, new Date().getTime()));
        }
        return null;
    }

    public static ObjectRepository<Config> getConfigRepository(Context context) {
        return Pridatec.getDB(context).getRepository(Config.class);
    }

    /**
     * Opens the store once per singleton and caches it. The manifest token is used as the
     * password, not the in-memory one, so this works before setApiToken. Any failure, such as an
     * empty device id or file path, is logged and returns null while the field stays null, so the
     * next call tries again.
     */
    public static Nitrite getDB(Context context) {
        try {
            Pridatec pridatec = Pridatec.getInstance(context);
            if (pridatec != null) {
                if (pridatec.database == null) {
                    LogUtils.d(TAG, "initializing db store");
                    pridatec.database = pridatec.getDB(context, Pridatec.getDeviceId(), Pridatec.getApiToken(context));
                }
                return pridatec.database;
            } else {
                LogUtils.d(TAG, "invalid attempt, sdk isn't initialized");
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(context, TAG, ex.getMessage(), "error_data_layer_init");
        }

        return null;
    }

    public static String getDatabaseVersionName() {
        return DATABASE_VERSION_NAME;
    }

    /**
     * Empty until init stores ANDROID_ID; getDB rejects an empty value.
     */
    public static String getDeviceId() {
        return sharedPreferences.getString(KEY_DEVICE_ID, "");
    }

    /**
     * Removes every occurrence of "null" from the stored token, so a stored literal "null" reads
     * back as "".
     */
    public static String getDeviceToken() {
        String result = sharedPreferences.getString(KEY_FIREBASE_TOKEN, "");
        return !result.isEmpty() ? result.replace("null", "") : result;
    }

    public static String getEmail() {
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    public static String getFbAdPlacementId() {
        return fbAdPlacementId;
    }

    public static String getFbInterstitialAdPlacementId() {
        return fbInterstitialAdPlacementId;
    }

    public static String getFbRewardedVideoAdPlacementId() {
        return fbRewardedVideoAdPlacementId;
    }

    /**
     * Null when Firebase was never set up here or the weakly held app has been collected.
     */
    public static FirebaseApp getFirebaseApp() {
        return Pridatec.firebaseApp != null ? Pridatec.firebaseApp.get() : null;
    }

    /**
     * Empty until finishInit stores the sender_id entry from a config's Firebase block.
     */
    public static String getFirebaseSenderId() {
        return sharedPreferences.getString(KEY_FIREBASE_SENDER_ID, "");
    }

    public static String getFirstName() {
        return sharedPreferences.getString(KEY_FIRST_NAME, "");
    }

    /**
     * The first caller fixes the context, and only its application context is kept; later calls
     * return the same object whatever context they pass.
     */
    public static Pridatec getInstance(Context context) {
        if (Pridatec.instance == null) {
            Pridatec.instance = new Pridatec(context.getApplicationContext());
        }
        return Pridatec.instance;
    }

    /**
     * 0, the default, means the database file name carries no numeric suffix.
     */
    public static int getKeyDbPostfixVersion() {
        return sharedPreferences.getInt(KEY_DB_POSTFIX_VERSION, 0);
    }

    public static String getLanguage() {
        return sharedPreferences.getString(KEY_LANGUAGE, "");
    }

    /**
     * Uses 0 as the "never requested" marker and returns null for it, so each placement id is
     * tracked separately.
     */
    public static DateTime getLastAdRequestDate(String placementId) {
        final long last = sharedPreferences.getLong(KEY_LAST_AD_REQUEST + "_" + placementId, 0);
        if (last > 0) {
            return new DateTime(last);
        }
        return null;
    }

    /**
     * Returns null when no init has been confirmed yet, which init treats as fresh enough to reuse
     * the cached config.
     */
    public static DateTime getLastInitDate() {
        final long last = sharedPreferences.getLong(KEY_LAST_INIT_DATE, 0);
        if (last > 0) {
            return new DateTime(last);
        }
        return null;
    }

    public static String getLastName() {
        return sharedPreferences.getString(KEY_LAST_NAME, "");
    }

    /**
     * The contains check means the current-time default is never used; null means nothing has been
     * sent yet.
     */
    public static DateTime getLastSentDate() {
        if (Pridatec.sharedPreferences.contains(KEY_LAST_SENT_DATE)) {
            return new DateTime(Pridatec.sharedPreferences.getLong(KEY_LAST_SENT_DATE, new Date().getTime()));
        }
        return null;
    }

    /**
     * Returns null when no sync date is stored, using 0 as the marker.
     */
    public static DateTime getLastSyncDate() {
        final long last = sharedPreferences.getLong(KEY_LAST_SYNC_DATE, 0);
        if (last > 0) {
            return new DateTime(last);
        }
        return null;
    }

    /**
     * Coordinates are stored as strings; missing preferences, an empty value or an unparseable
     * string all give 0, which cannot be told apart from a real zero coordinate.
     */
    public static double getLatitude() {
        try {
            if (Pridatec.sharedPreferences != null) {
                final String latitude = sharedPreferences.getString(KEY_LATITUDE, "");
                if (!StringUtils.isEmpty(latitude)) {
                    return Double.parseDouble(latitude);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0d;
    }

    public static double getLongitude() {
        try {
            if (Pridatec.sharedPreferences != null) {
                final String longitude = sharedPreferences.getString(KEY_LONGITUDE, "");
                if (!StringUtils.isEmpty(longitude)) {
                    return Double.parseDouble(longitude);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0d;
    }

    /**
     * Opens the store through getDB, so the same preconditions apply.
     */
    public static ObjectRepository<Message> getMessageRepository(Context context) {
        return Pridatec.getDB(context).getRepository(Message.class);
    }

    /**
     * Created once with the first context passed in; later contexts are ignored.
     */
    public static MqttHelper getMqttHelper(Context context) {
        if (Pridatec.mqttHelper == null) {
            LogUtils.d(TAG, "initializing mq helper for " + context);
            Pridatec.mqttHelper = new MqttHelper(context);
        }
        return Pridatec.mqttHelper;
    }

    public static String getMqttServerUri() {
        return sharedPreferences.getString(KEY_MQTT_SERVER_URI, "");
    }

    public static boolean getMulti() {
        return Pridatec.MULTI;
    }

    /**
     * Builds the client once. For any URL that does not contain "parse/", the interceptor adds an
     * api_token header unless the request already has one. The token is read on each request, so a
     * token set after the client was built is still used.
     */
    public static OkHttpClient getOkHttpClient() {
        if (Pridatec.client == null) {
            Pridatec.client = new OkHttpClient.Builder()
                    .callTimeout(HTTP_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            if (!chain.request().url().toString().contains("parse/")) {
                                Request originalRequest = chain.request();
                                String apiKey = originalRequest.header("api_token");
                                if (apiKey == null) {
                                    return chain.proceed(chain.request().newBuilder()
                                            .addHeader("api_token", Pridatec.getApiToken())
                                            .build());
                                } else {
                                    LogUtils.d(TAG, "header api_token exists");
                                    return chain.proceed(originalRequest);
                                }
                            } else {
                                return chain.proceed(chain.request());
                            }
                        }
                    })
                    .build();
        }
        return Pridatec.client;
    }

    /**
     * Same header rule as getOkHttpClient, but with the 4 second call timeout, for calls that must
     * fail fast.
     */
    public static OkHttpClient getOkHttpMinClient() {
        if (Pridatec.altClient == null) {
            Pridatec.altClient = new OkHttpClient.Builder()
                    .callTimeout(HTTP_MIN_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            if (!chain.request().url().toString().contains("parse/")) {
                                Request originalRequest = chain.request();
                                String apiKey = originalRequest.header("api_token");
                                if (apiKey == null) {
                                    return chain.proceed(chain.request().newBuilder()
                                            .addHeader("api_token", Pridatec.getApiToken())
                                            .build());
                                } else {
                                    LogUtils.d(TAG, "header api_token exists");
                                    return chain.proceed(originalRequest);
                                }
                            } else {
                                return chain.proceed(chain.request());
                            }
                        }
                    })
                    .build();
        }
        return Pridatec.altClient;
    }

    public static String getProfilePicUrl() {
        return sharedPreferences.getString(KEY_PROFILE_PIC_URL, "");
    }

    public static String getReferrer() {
        return sharedPreferences.getString(KEY_REFERRER, "");
    }

    public static String getSenderId() {
        return sharedPreferences.getString(KEY_SENDER_ID, "");
    }

    /**
     * The first call decides the instance; it opens the same package-named private file as getSP,
     * and later calls ignore their context.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (Pridatec.sharedPreferences == null) {
            Pridatec.sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return Pridatec.sharedPreferences;
    }

    /**
     * A stored 0 means "not yet known": it then falls back to the platform short animation
     * duration and caches it, so a device reporting 200 ms stores 200. Any exception gives 250 ms.
     */
    public static int getSystemAnimationTime(Context context) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context);

            int duration = 0;
            if (sharedPreferences != null) {
                duration = sharedPreferences.getInt(KEY_ANIMATION_TIME, 0);
            }

            if (duration == 0) {
                duration = context.getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(KEY_ANIMATION_TIME, duration);
                    editor.apply();
                    editor.commit();
                }
            }

            systemAnimationTime = duration;
        } catch (Exception e) {
            systemAnimationTime = 250;
            LogUtils.w(TAG, e.getMessage());
        }
        return systemAnimationTime;
    }

    /**
     * Tries the current keyboard subtype locale first, then the first configured locale, then the
     * JVM default; subtypes with an empty locale string are skipped.
     */
    public static String getSystemLanguage(Context context) {
        Locale locale = null;

        try {
            InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
            InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
            if (ims != null) {
                String lang = ims.getLocale();

                if (!lang.isEmpty()) {
                    LogUtils.d(TAG, "detected keyboard language - locale: " + lang);
                    locale = new Locale(lang);
                }
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error fetching language from system settings", "error_lang_system_settings");
        }

        if (locale == null) {
            LocaleListCompat supportedLocales = ConfigurationCompat.getLocales(context.getResources().getConfiguration());
            locale = supportedLocales.get(0);
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        String language = locale.getLanguage();
        try {
            // Subtype locales can look like "en_US"; new Locale lowercases that into the language
            // "en_us", and splitting on "_" leaves "en".
            if (language.contains("_")) {
                String[] splitLang = language.split("_");
                if (splitLang.length > 0) {
                    language = splitLang[0];
                }
            }

            // The offset is in milliseconds and includes daylight saving: 28800000 / 3600000 = 8.0
            // hours, while 19800000 gives 5.5.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            double offsetInHours = (double) offset / (1000 * 60 * 60);

            // "zh" and "kn" are kept only when the current offset is exactly 8.0 hours; with a
            // 5.5-hour offset, "zh" becomes "en".
            if ((language.equalsIgnoreCase("zh")
                    || language.equalsIgnoreCase("kn"))
                    && (offsetInHours != 8.0)) {
                language = "en";
            }
        } catch (Exception e) {
            LogUtils.e(context, Pridatec.TAG, "error getting language from settings", "error_get_lang_system_settings");
        }

        return language;
    }

    /**
     * Defaults to MODE_NIGHT_NO when nothing has been stored.
     */
    public static int getThemeMode() {
        return sharedPreferences.getInt(KEY_MODE_PREF, AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static String getUserId() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public static String getVersion() {
        return version;
    }

    public static String getWssServer() {
        return sharedPreferences.getString(KEY_WSS_SERVER, "");
    }

    /**
     * Only PURCHASED purchases grant premium. An unacknowledged one is acknowledged first and
     * marked premium in the OK callback; an already acknowledged one is marked premium at once;
     * any other state is only logged. Nothing happens without a billing client.
     */
    private static void handlePurchase(Context applicationContext, Purchase purchase) {
        BillingClient billingClient = getBillingClient();

        if (billingClient != null) {
            final boolean isSubscribed = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

            if (isSubscribed && !purchase.isAcknowledged()) {
                LogUtils.d(TAG, "purchased but not acknowledged");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // Acknowledgement runs asynchronously, so the premium write and analytics event
                // happen later, and only for an OK response; other responses leave premium
                // unchanged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            try {
                                LogUtils.d(TAG, "subscribing user");
                                Pridatec.setP(applicationContext, true);

                                LogUtils.d(TAG, "logging successful sub purchase to fa");
                                Bundle bundle = new Bundle();
                                bundle.putString("userId", Pridatec.getUserId());
                                bundle.putString("senderId", Pridatec.getSenderId());
                                bundle.putString("purchaseToken", purchase.getPurchaseToken());
                                bundle.putString("package", applicationContext.getPackageName());
                                FirebaseAnalyticsHelper.getInstance(applicationContext).sendEvent("billing_subscription_successful", bundle);
                            } catch (Exception ex) {
                                LogUtils.e(applicationContext, TAG, "error in subscribing - " + ex.getMessage(), "error_in_subscription");
                            }
                        }
                    }
                });

                LogUtils.d(TAG, "invalid purchase with status: " + purchase.getSkus() + ", token: " + purchase.getPurchaseState());
            }

            // The purchase object is not updated by the asynchronous acknowledgement above, so a
            // purchase handled by that branch does not also enter this one.
            if (isSubscribed && purchase.isAcknowledged()) {
                try {
                    LogUtils.d(TAG, "purchased and acknowledged - setting premium");
                    Pridatec.setP(applicationContext, true);

                    LogUtils.d(TAG, "logging successful sub purchase to fa");
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", getUserId());
                    bundle.putString("senderId", getSenderId());
                    bundle.putString("purchaseToken", purchase.getPurchaseToken());
                    bundle.putString("package", applicationContext.getApplicationContext().getPackageName());
                    FirebaseAnalyticsHelper.getInstance(applicationContext).sendEvent("billing_subscription_successful", bundle);
                } catch (Exception ex) {
                    LogUtils.e(applicationContext, TAG, "error in subscribing - " + ex.getMessage(), "error_in_subscription");
                }
            }

            if (!isSubscribed) {
                LogUtils.w(TAG, "pending purchase");
            }

            LogUtils.d(TAG, "processed purchase update listener");
        } else {
            LogUtils.w(TAG, "invalid condition, billing client is not initialized");
        }
    }

    /**
     * Reads false before preferences exist.
     */
    public static boolean hasReviewed() {
        if (Pridatec.sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_REVIEWED, false);
        }
        return false;
    }

    /**
     * Read-modify-write through apply: a stored 2 becomes 3. Two calls from different threads can
     * read the same value.
     */
    public static void incrementAdCounter() {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AD_COUNTER_SESSION_KEY, Pridatec.numberOfAdsThisSession() + 1);
            editor.apply();
        }
    }

    /**
     * Same read-modify-write as incrementAdCounter, on the resume counter.
     */
    public static void incrementResumeCounter() {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(RESUME_COUNTER_SESSION_KEY, Pridatec.numberOfOpensThisSession() + 1);
            editor.apply();
        }
    }

    /**
     * Runs on the caller's thread. Preferences are prepared before the re-entry guard; then
     * providers, web cache, device id, manifest token, file path, referrer and billing are set up
     * in that order. Finally, the cached config or the remote loader is chosen. Every failure
     * calls finishInit with skipConfig true before rethrowing, so confirmInit clears the guard.
     */
    private static void init(Context context, boolean allowAnonymousLogin) {
        try {
            LogUtils.w(TAG, "initializing base sdk");
            Pridatec.setConnected(true);

            if (Pridatec.instance == null) {
                Pridatec.instance = Pridatec.getInstance(context);
            }

            // Preferences must exist before any getter below, and before isInitializing, since
            // most getters have no null check.
            if (Pridatec.sharedPreferences == null) {
                Pridatec.sharedPreferences = Pridatec.instance.getSP();
            }

            if (Pridatec.isInitializing()) {
                LogUtils.w(TAG, "hold your horses, still initializing...");
                return;
            }

            try {
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_initializing");
            } catch (Exception e) {
                LogUtils.w(TAG, "error in sending event: " + e.getMessage());
            }

            // Set only after the guard check, so a second call returns early until confirmInit
            // clears it.
            Pridatec.initializing = true;
            // Sending and syncing are persisted, so they are reset here in case an earlier process
            // ended mid-operation.
            Pridatec.setSyncing(false);
            Pridatec.setSending(false);

            //initiate conscrypt security provider
            try {
                LogUtils.d(TAG, "initializing security provider - conscrypt");
                // Position 1 gives Conscrypt the highest priority for security provider lookups in
                // the whole process, not only for this SDK.
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            } catch (Exception ex) {
                LogUtils.e(context, TAG, ex.getMessage(), "error_init_conscrypt");
            }

            //set joda time default provider
            try {
                // Joda's UTCProvider supplies only the UTC zone, so zone lookups by id other than
                // UTC fail in this process afterwards.
                DateTimeZone.setProvider(new UTCProvider());
                LogUtils.d(TAG, "setting default utc provider");
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error initiating and setting joda time on load, message: " + e.getMessage(), "error_init_joda");
            }

            LogUtils.d(TAG, "Prod Mode is Enabled");

            // Registers a process-wide component callback each time init gets past the guard.
            context.registerComponentCallbacks(new ComponentCallback());

            try {
                // The web cache uses two directories under filePath, a 50 MB limit (1024 * 1024 *
                // 50 = 52,428,800 bytes) and the same 30 second timeouts as the HTTP client.
                WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(context);

                //normal webview cache
                builder.setCachePath(new File(Pridatec.instance.getFilePath(), "web_cache"))
                        //dynamic cache address for webView cache
                        .setDynamicCachePath(new File(Pridatec.instance.getFilePath(), "dynamic_webview_cache"))
                        //webView cache size, 50MB
                        .setCacheSize(1024 * 1024 * 50)
                        //http connection timeout time
                        .setConnectTimeoutSecond(HTTP_TIMEOUT_SECS)
                        //http read timeout time
                        .setReadTimeoutSecond(HTTP_TIMEOUT_SECS)
                        //cache type
                        .setCacheType(CacheType.NORMAL);

                //init
                WebViewCacheInterceptorInst.getInstance().init(builder);
                LogUtils.d(TAG, "initialized web cache");
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "error_init_webview_cache");
            }

            try {
                // The device id is filled only once and persisted, so the database file name and
                // password stay stable across launches.
                if (Pridatec.getDeviceId() == null || Pridatec.getDeviceId().isEmpty()) {
                    String androidId = Settings.Secure.getString(Pridatec.instance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    Pridatec.setDeviceId(androidId);
                }

                // Reads the token and multi flag from manifest meta-data; if the application has
                // no meta-data, the bundle is null and the catch below handles it.
                ApplicationInfo appInfo = Pridatec.instance.getContext().getPackageManager().getApplicationInfo(Pridatec.instance.getContext().getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                String token = bundle.getString("com.pridatec.android.sdk.token");

                boolean multi = bundle.getBoolean("com.pridatec.android.sdk.multi");

                LogUtils.d(TAG, "initializing with token");

                //detected existing user
                if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                    LogUtils.d(TAG, "existing user with id: " + Pridatec.getUserId());
                }

                if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
                    LogUtils.d(TAG, "sender id: " + Pridatec.getSenderId());
                }

                // A missing token is fatal: failure is confirmed and a RuntimeException is thrown,
                // which the catch below wraps and rethrows.
                if (StringUtils.isEmpty(token)) {
                    Pridatec.finishInit(false, context, null, true);

                    LogUtils.e(
                            context, TAG, "error initializing sdk - empty token, " +
                                    "please add com.pridatec.android.sdk.token to your manifest file.",
                            "error_api_key");

                    throw new RuntimeException("no valid sdk key found");
                } else {
                    Pridatec.setApiToken(token);
                    Pridatec.setMulti(multi);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(context, TAG, "error initializing sdk", "init_failed_invalid_key");
                Pridatec.finishInit(false, context, null, true);
                throw new RuntimeException(e);
            }

            // The internal files directory becomes the default location for the database files
            // opened by getDB.
            if (StringUtils.isEmpty(Pridatec.instance.getFilePath())) {
                Pridatec.instance.setFilePath(Pridatec.instance.getContext().getFilesDir().getPath());
            }
            Pridatec.version = Pridatec.instance.getAppVersion();

            if (Pridatec.appOpenManager == null) {
                LogUtils.d(TAG, "initializing app open manager");
                Pridatec.appOpenManager = new AppOpenManager(context.getApplicationContext());
            } else {
                LogUtils.d(TAG, "app open manager is already initialized");
            }

            Pridatec.initRefClient(Pridatec.instance);

            Pridatec.setAllowAnonymousLogin(allowAnonymousLogin);

            Config config = null;

            // The stored Config is looked up by the manifest token; a read error leaves config
            // null, which forces the remote load below.
            try {
                if (Pridatec.configRepository == null) {
                    Pridatec.configRepository = Pridatec.getConfigRepository(context);
                }

                config = Pridatec.configRepository.find(
                        ObjectFilters.eq("bot_token", Pridatec.getApiToken(context))
                ).firstOrDefault();
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "config_read_db_error");
            }

            boolean isConfigExists = (config != null);
            LogUtils.d(TAG, "config exists: " + isConfigExists);

            // Billing is set up on both the cached and the remote path, before either is chosen.
            initializeGoogleBilling(context, Pridatec.instance);

            // The cached config is reused only when it exists, the last init succeeded and the
            // last init is under a day old. Last init 30 hours ago: plus one day lies 6 hours in
            // the past, so the config is reloaded. Last init 10 hours ago: it lies 14 hours ahead,
            // so the cache is used.
            boolean requireConfigFromRemote = !(isConfigExists
                    && Pridatec.isInitialized()
                    && (Pridatec.getLastInitDate() == null
                    || !Pridatec.getLastInitDate().plusDays(1).isBeforeNow()));

            if (requireConfigFromRemote) {
                LogUtils.d(TAG, "initializing for first time / reloading");
                Pridatec.preload(context, config, isConfigExists);
            } else {
                LogUtils.d(TAG, "already initialized, getting from pref cache, last init date: " + Pridatec.getLastInitDate());
                Pridatec.finishInit(true, context, config, false);
            }

            LogUtils.w(TAG, "onInitAsync - finished pre-init tasks");
        } catch (Exception ex) {
            LogUtils.e(context, TAG, ex.getMessage(), "error_in_pre_init");
            Pridatec.finishInit(false, context, null, true);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Allows anonymous login; the call itself runs synchronously, and only the remote config fetch
     * and the Firebase lookups complete later.
     */
    public static void initAsync(Context context) {
        Pridatec.init(context, true);
    }

    /**
     * Skips all work when a referrer is already stored or a client exists. On an OK setup the
     * referrer string is persisted and the connection closed; other response codes are only
     * logged.
     */
    private static void initRefClient(Pridatec instance) {
        LogUtils.d(TAG, "initializing referrer client");
        if (instance.referrerClient == null && Pridatec.getReferrer().isEmpty()) {
            instance.referrerClient = InstallReferrerClient.newBuilder(instance.getContext()).build();
            instance.referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    LogUtils.w(TAG, "referrer client answered: " + responseCode);
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            Pridatec.setReferrer(instance.referrerClient.getInstallReferrer().getInstallReferrer());
                        } catch (Exception e) {
                            LogUtils.e(instance.getContext(), TAG, "error reading the install referrer: " + e.getMessage(), "error_install_referrer");
                        }
                        instance.referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
        LogUtils.d(TAG, "finished initializing referrer client");
    }

    /**
     * Builds the Firebase app once: the default app when none exists yet, otherwise a secondary
     * app named "pridatec". The database URL and storage bucket are derived from the project id.
     * Every path afterwards ends in postProcessWithId with a sender id.
     */
    private static void initializeFirebase(String apiKey, String appId, String projectId, Context context, boolean skipFirebase) {
        try {
            if (Pridatec.firebaseApp == null && !skipFirebase) {
                FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setApplicationId(appId)
                        .setDatabaseUrl("https://" + projectId + ".firebaseio.com")
                        .setProjectId(projectId)
                        .setStorageBucket(projectId + ".appspot.com")
                        .build();

                List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
                boolean isPrimary = firebaseApps.isEmpty();
                FirebaseApp app = null;
                if (isPrimary) {
                    app = FirebaseApp.initializeApp(context, firebaseOptions);
                } else {
                    app = FirebaseApp.initializeApp(context, firebaseOptions, "pridatec");
                }

                if (app != null) {
                    LogUtils.d(TAG, "initialized as primary: " + isPrimary);
                    Pridatec.firebaseApp = new WeakReference<>(app);
                } else {
                    LogUtils.e(context, TAG, "error initializing pridatec instance", "firebase_init_error");
                }
            } else {
                LogUtils.w(TAG, "firebase app has already been initialized for pridatec or skip request: " + skipFirebase);
            }
        } catch (IllegalStateException ex) {
            LogUtils.e(context, TAG, ex.getMessage());
        }

        String tempSenderId;

        // The installation id is requested only when no sender id is stored and an app exists;
        // otherwise the stored id, or a random UUID when none is stored, is used right away.
        if ((Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) &&
                Pridatec.getFirebaseApp() != null && !skipFirebase) {
            Task<String> inst = FirebaseInstallations.getInstance(Pridatec.getFirebaseApp()).getId();

            inst.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    boolean status = task.isSuccessful();
                    String firebaseId;
                    // An unsuccessful task falls back to a random UUID, so a sender id is always
                    // passed on.
                    if (status) {
                        firebaseId = task.getResult();
                    } else {
                        firebaseId = UUID.randomUUID().toString();
                    }

                    LogUtils.d(TAG, "fetch from firebase: " + status + ", id: " + firebaseId);
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("init_via_fb");
                    Pridatec.postProcessWithId(firebaseId, context);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The stored sender id wins over the random fallback when one exists.
                    String tempSenderId = UUID.randomUUID().toString();
                    if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
                        tempSenderId = Pridatec.getSenderId();
                    }

                    LogUtils.e(context, TAG, "error fetching info from firebase, id: " + tempSenderId, "firebase_installation_id_failure");
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("init_via_non_fb");
                    Pridatec.postProcessWithId(tempSenderId, context);
                }
            });
        } else {
            tempSenderId = UUID.randomUUID().toString();
            if ((Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty())) {
                tempSenderId = Pridatec.getSenderId();
            }

            LogUtils.d(TAG, "skipping firebase call, proceeding with sender id: " + tempSenderId);
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("pre_initialized");
            Pridatec.postProcessWithId(tempSenderId, context);
        }
    }

    /**
     * Reads the subscription sku resource and records Play Services availability the first time.
     * The client is built and connected unless one of the skip conditions below holds; any
     * exception switches the billing flag off.
     */
    private static void initializeGoogleBilling(Context context, Pridatec pridatec) {
        try {
            boolean skipGoogleBillingAndPlayServices;
            boolean isPlayServices = true;
            boolean isBillingEnabled = true;

            LogUtils.d(TAG, "check for sku string to initialize billing");
            String subscriptionSku = pridatec.getContext().getApplicationContext().getString(R.string.sub_sku_string);

            boolean invalidSku = subscriptionSku == null || subscriptionSku.isEmpty();

            try {
                // Play Services is only checked while the stored flag is false, so one successful
                // check is remembered across launches.
                if (!Pridatec.isGooglePlayEnabled()) {
                    LogUtils.d(TAG, "google play not enabled, checking status");
                    isPlayServices = Pridatec.checkPlayServices(context);
                    Pridatec.setPlayServices(isPlayServices);
                } else {
                    LogUtils.d(TAG, "google play is already enabled");
                }
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
            }

            // True when no client exists yet or the stored billing flag is off. With a built
            // client and billing on, it is false and the setup branch below is skipped.
            isBillingEnabled = pridatec.billingClient == null || !Pridatec.isBillingEnabled();
            //skip google billing if already set up, on rooted devices or without a valid sku
            skipGoogleBillingAndPlayServices = !isBillingEnabled
                    || context == null
                    || Pridatec.isRooted()
                    || invalidSku;

            if (!skipGoogleBillingAndPlayServices) {
                LogUtils.d(TAG, "initializing billing");
                // Handles results of purchase flows: with OK every purchase goes to
                // handlePurchase, while cancellation and other errors become analytics events.
                PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        LogUtils.d(TAG, "purchases updated: response code - " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases != null) {
                                LogUtils.d(TAG, "processing purchases: " + purchases.size() + " object(s)");
                                for (Purchase purchase : purchases) {
                                    LogUtils.d(TAG, "handling purchased sku - " + purchase.getSkus());
                                    Pridatec.handlePurchase(context, purchase);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("billing_flow_cancelled", null);
                            LogUtils.d(TAG, "user cancelled the operation");
                        } else {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("billing_flow_error", null);
                            LogUtils.e(context, TAG, "billing flow error - " + billingResult.getDebugMessage());
                        }
                    }
                };

                // An existing client is reused and only reconnected.
                if (pridatec.billingClient == null) {
                    pridatec.billingClient = BillingClient.newBuilder(context)
                            .setListener(purchasesUpdatedListener)
                            .enablePendingPurchases()
                            .build();
                }
                // The premium check runs on every setup result; checkAndSetPremiumStatus does
                // nothing unless the client reports ready, and a disconnect switches the billing
                // flag off.
                pridatec.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        //ask for update always
                        try {
                            Pridatec.checkAndSetPremiumStatus(context);

                            LogUtils.d(TAG, "billing client, response code :  " + billingResult.getResponseCode());
                            LogUtils.d(TAG, "isPremium: " + Pridatec.isPremium(context));
                        } catch (Exception ex) {
                            LogUtils.e(context, TAG, ex.getMessage(), "error_post_billing_setup_finished");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        LogUtils.d(TAG, "billing client is disconnected");
                        Pridatec.setBillingEnabled(false);
                    }
                });
            } else {
                LogUtils.d(TAG, "device: " + Pridatec.isRooted() + " or debug device, skipping billing setup with sku: " + subscriptionSku);
                Pridatec.setBillingEnabled(false);
            }
        } catch (Exception ex) {
            LogUtils.e(context, TAG, "error initializing billing lib, message: " + ex.getMessage());
            Pridatec.setBillingEnabled(false);
        }
    }

    /**
     * Reads the app id from resources and builds a config with crash reporting and install
     * tracking off. With wait, it passes a listener that records success or failure and broadcasts
     * the local intent "gg.initialized" on success. Errors are only logged.
     */
    public static void initializeGreedyGameAds(Context context, boolean wait) {
        try {
            if (!GreedyGameAds.v()) {
                LogUtils.d(TAG, "initializing greedy game");
                String greedyGameAppId = context.getResources().getString(R.string.greedygame_app_id);
                final AppConfig appConfig = new AppConfig.Builder(context)
                        .withAppId(greedyGameAppId)
                        .enableCrashReporting(false)
                        .enableInstallTracking(false)
                        .build();

                if (wait) {
                    GreedyGameAds.t(appConfig, new InitListener() {
                        @Override
                        public void onInitFailed(@NotNull InitErrors initErrors) {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("gg_init_failed");
                        }

                        @Override
                        public void onInitSuccess() {
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("gg_init_success");
                            Intent intent = new Intent("gg.initialized");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                } else {
                    GreedyGameAds.s(appConfig);
                }
            } else {
                LogUtils.d(TAG, "greedy ads are already initialized");
            }
        } catch (Exception ex) {
            LogUtils.e(context, TAG, ex.getMessage(), "greedy_game_init_error");
        }
    }

    public static boolean isActivityInitialized() {
        return activityInitialized;
    }

    public static boolean isAdLocked() {
        return sharedPreferences.getBoolean(KEY_AD_LOCK, false);
    }

    public static boolean isAnonymousLoginAllowed() {
        return sharedPreferences.getBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, true);
    }

    /**
     * Only a process with foreground importance whose name equals the package name counts, so
     * secondary processes named with a ":" suffix never match; a null process list gives false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        if (runningAppProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs configRepository from init and the in-memory token; without a stored Config it reports
     * false.
     */
    public static boolean isBanned(Context context) {
        Config config = Pridatec.configRepository.find(
                ObjectFilters.eq("bot_token", Pridatec.getApiToken())
        ).firstOrDefault();
        return (config != null) ? config.isBanned() : false;
    }

    /**
     * Needs the stored Play Services flag; with it false, billing reads disabled whatever the
     * billing flag says, and the billing flag itself defaults to true.
     */
    public static boolean isBillingEnabled() {
        return isGooglePlayEnabled() && sharedPreferences.getBoolean(KEY_ENABLE_BILLING, true);
    }

    public static boolean isConnected() {
        return Pridatec.isConnected;
    }

    public static boolean isEnabled() {
        return Pridatec.enabled;
    }

    /**
     * Defaults to true while nothing has been stored.
     */
    public static boolean isForceUpdate() {
        return sharedPreferences.getBoolean(KEY_FORCE_UPDATE, true);
    }

    /**
     * Any non-null initialization status counts as initialized, even if individual adapters
     * failed; an exception reads as not initialized.
     */
    public static boolean isGoogleAdsInitialized() {
        try {
            if (MobileAds.getInitializationStatus() != null) {
                return true;
            }
        } catch (Exception ex) {
            LogUtils.d(TAG, "google ads, not initialized detected");
        }
        return false;
    }

    /**
     * False before preferences exist or before any Play Services check has been stored.
     */
    public static boolean isGooglePlayEnabled() {
        return Pridatec.sharedPreferences != null ? sharedPreferences.getBoolean(HAS_PLAY_SERVICES, false) : false;
    }

    /**
     * Persisted, so the previous process's result is visible before the current init finishes.
     */
    public static boolean isInitialized() {
        return sharedPreferences.getBoolean(KEY_INITIALIZED, false);
    }

    public static boolean isInitializing() {
        return Pridatec.initializing;
    }

    /**
     * Opens a TCP connection to a probe host, which the system property can override, with a 1500
     * ms connect timeout. It blocks, and on Android's main thread the platform throws a runtime
     * exception that this IOException catch does not handle.
     */
    public static boolean isOnline() {
        try {
            Socket sock = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(System.getProperty("pridatec.online.probe", "8.8.8.8"), 53);

            sock.connect(socketAddress, 1500);
            sock.close();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the premium field of the stored Config; false when the repository is not open yet,
     * no Config exists or the query fails.
     */
    public static boolean isPremium(Context context) {
        Pridatec pridatec = Pridatec.getInstance(context);
        if (pridatec != null && Pridatec.configRepository != null) {
            try {
                Config config = Pridatec.configRepository.find(
                        ObjectFilters.eq("bot_token", Pridatec.getApiToken())
                ).firstOrDefault();
                if (config != null) {
                    return config.isPremium();
                }
            } catch (Exception ex) {
                LogUtils.e(context, TAG, "error in getting config: " + ex.getMessage(), "error_in_premium_config_check");
            }
        }
        return false;
    }

    public static boolean isRooted() {
        if (Pridatec.sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_ROOTED, false);
        }
        return false;
    }

    public static boolean isSending() {
        return sharedPreferences.getBoolean(KEY_SENDING, false);
    }

    public static boolean isSyncing() {
        return sharedPreferences.getBoolean(KEY_SYNCING, false);
    }

    /**
     * Returns 0 when the counter has never been written; it throws before preferences exist.
     */
    public static int numberOfAdsThisSession() {
        if (Pridatec.sharedPreferences.contains(AD_COUNTER_SESSION_KEY)) {
            return sharedPreferences.getInt(AD_COUNTER_SESSION_KEY, 0);
        }
        return 0;
    }

    public static int numberOfOpensThisSession() {
        if (Pridatec.sharedPreferences.contains(RESUME_COUNTER_SESSION_KEY)) {
            return sharedPreferences.getInt(RESUME_COUNTER_SESSION_KEY, 0);
        }
        return 0;
    }

    /**
     * Uses a null intent with the receiver's sync.
     */
    public static void performSync(Context context) {
        Pridatec.performSync(context, null);
    }

    /**
     * A stored sender id always wins over the one passed in; only the first id is persisted. MQTT
     * connects in multi mode with an empty argument and in single mode with the token. The finally
     * block confirms success whatever happened, so the init guard is always released.
     */
    private static void postProcessWithId(String firebaseId, Context context) {
        String senderId = Pridatec.getSenderId();
        try {
            if (StringUtils.isEmpty(senderId)) {
                Pridatec.setSenderId(context, firebaseId);
                LogUtils.d(TAG, "set user sender id: " + Pridatec.getSenderId());
            } else {
                LogUtils.d(TAG, "using cached sender id: " + Pridatec.getSenderId());
            }

            try {
                LogUtils.d(TAG, "get mq context - post process with sender: " + Pridatec.getSenderId());
                MqttHelper mqContext = Pridatec.getMqttHelper(context);
                if (mqContext != null && !mqContext.isConnected()) {
                    if (Pridatec.getMulti()) {
                        LogUtils.d(TAG, "connecting to mq in multi mode");
                        mqContext.connectAndSubscribe("");
                    } else {
                        LogUtils.d(TAG, "connecting to mq in single mode");
                        mqContext.connectAndSubscribe(Pridatec.getApiToken());
                    }
                } else {
                    LogUtils.e(context, TAG, "skipping connect due to invalid state", "skip_mq_connect");
                }
            } catch (Exception ex) {
                LogUtils.e(context, TAG, ex.getMessage(), "error_mq_connect");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "skipping connect due to error, " + e.getMessage(), "skip_mq_connect_exception");
        } finally {
            Pridatec.finishInit(true, context, null, true);
        }
    }

    /**
     * Fetches the encrypted config asynchronously. If the call or its parsing fails and a cached
     * config exists, finishInit still goes down the Parse/Firebase path with it, which later
     * confirms success. Without a cached config, failure is confirmed.
     */
    private static void preload(Context context, Config alternateConfig, boolean isConfigExists) {
        LogUtils.d(TAG, "checking for latest config settings...");

        BotService botService = RetrofitInstance.getRetrofitInstance()
                .create(BotService.class);

        botService.getEncryptedConfig()
                .enqueue(new CallbackWithRetry<String>() {

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        LogUtils.e(context, TAG, "api failure: " + t.getMessage(), "error_api_preload_failure", true);
                        Pridatec.finishInit(false, context, alternateConfig, alternateConfig == null);
                    }

                    @Override
                    public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                        Config config = null;
                        final Config finalConfig;

                        try {
                            if (response.isSuccessful()) {
                                Pridatec.setConnected(true);
                                try {
                                    LogUtils.d(TAG, "loading config from remote");
                                    final String remoteResponse = response.body();

                                    // The response is a JWT checked with the API token's UTF-8
                                    // bytes as the HMAC key; its body is Base64 text decoded
                                    // without padding and then mapped to a Bot. Any error here
                                    // leaves config null so the cached one is used.
                                    String content = Jwts.parser()
                                            .setSigningKey(Pridatec.getApiToken().getBytes("UTF-8"))
                                            .parse(remoteResponse)
                                            .getBody()
                                            .toString();
                                    LogUtils.d(TAG, "raw: " + content);

                                    byte[] valueDecoded = Base64.decode(content, Base64.NO_PADDING);
                                    content = new String(valueDecoded, StandardCharsets.UTF_8);
                                    LogUtils.d(TAG, "decoded payload: " + content);
                                    Bot bot = Pridatec.mapper.readValue(content, Bot.class);
                                    if (bot != null && bot.getConfig() != null) {
                                        LogUtils.d(TAG, "got remote config, continuing initialization...");
                                        config = bot.getConfig();
                                    }
                                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("loaded_config_from_remote");
                                } catch (Exception e) {
                                    LogUtils.e(context, TAG, "exception fetching config from remote, message: " + e.getMessage(), "exception_init_config");
                                }
                            }

                            // A newly fetched config takes priority; otherwise the cached one is
                            // used.
                            finalConfig = (config != null) ? config : alternateConfig;

                            if (finalConfig != null) {
                                // success scenario
                                if (!StringUtils.isEmpty(finalConfig.getMqttServerUrl())) {
                                    LogUtils.d(TAG, "setting mq server -> " + finalConfig.getMqttServerUrl());
                                    Pridatec.setMqttServerUri(finalConfig.getMqttServerUrl());
                                }

                                if (!StringUtils.isEmpty(finalConfig.getWssServer())) {
                                    LogUtils.d(TAG, "setting wss server -> " + finalConfig.getWssServer());
                                    Pridatec.setWssServer(finalConfig.getWssServer());
                                }

                                if (!StringUtils.isEmpty(finalConfig.getSendMessageUrl())) {
                                    LogUtils.d(TAG, "setting send message url -> " + finalConfig.getSendMessageUrl());
                                    Pridatec.setBaseUrl(finalConfig.getSendMessageUrl());
                                }

                                LogUtils.d(TAG, "enabled -> " + finalConfig.isEnabled());
                                Pridatec.setEnabled(finalConfig.isEnabled());

                                // The config is stamped with the current token and user id, and
                                // takes premium from the stored row, so a fresh remote copy does
                                // not reset a subscription already recorded.
                                finalConfig.setBotToken(Pridatec.getApiToken());
                                if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                                    finalConfig.setUserId(Pridatec.getUserId());
                                }

                                finalConfig.setPremium(Pridatec.isPremium(context));

                                //update/save config
                                TaskExecutor.getInstance().background().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isConfigExists) {
                                            LogUtils.d(TAG, "inserting new config: " + Pridatec.configRepository.insert(finalConfig).getAffectedCount() + " object(s)");
                                        } else {
                                            LogUtils.d(TAG, "updating config: "
                                                    + Pridatec.configRepository.update(ObjectFilters.eq("bot_token", finalConfig.getBotToken()), finalConfig, true).getAffectedCount()
                                                    + " object(s)");
                                        }
                                    }
                                });

                                // Both session counters restart each time a config is applied.
                                Pridatec.clearNumberOfAdsThisSession();
                                Pridatec.clearNumberOfOpensThisSession();

                                //check for rooted
                                if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                                    TaskExecutor.getInstance().background().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                boolean isRooted = Pridatec.checkRooted(context);
                                                Pridatec.setRooted(isRooted);
                                                LogUtils.d(TAG, "checked for rooted device: " + isRooted);
                                            } catch (Exception ex) {
                                                LogUtils.e(context, TAG, "error in check for root: " + ex.getMessage(), "error_check_root");
                                            }
                                        }
                                    });
                                } else {
                                    LogUtils.d(TAG, "skipping root check");
                                }

                                // Continues into Parse and Firebase setup, whose chain confirms
                                // initialization later.
                                Pridatec.finishInit(true, context, finalConfig, false);
                            } else {
                                // With no config from either source, failure is confirmed, and the
                                // exception thrown next is caught below, which confirms failure
                                // once more with skipConfig true.
                                Pridatec.finishInit(false, context, null, true);

                                LogUtils.e(
                                        context, TAG, "error occurred, no valid config initialization parameters"
                                                + ", sdk might act weird -- unstable [api] ---", "weird_config_error_unstable");

                                throw new RuntimeException("invalid init params, config not found or fetched");
                            }
                        } catch (Exception e) {
                            Pridatec.setConnected(false);
                            e.printStackTrace();
                            LogUtils.e(context, TAG, "sdk error initializing sdk...", "error_in_sdk_init");
                            Pridatec.finishInit(false, context, alternateConfig,
                                    alternateConfig == null);
                        }
                    }
                });
    }

    /**
     * Like most setters here, this one uses apply followed by commit: apply updates memory at once
     * and commit writes to disk synchronously, so the value is stored when it returns. Nothing
     * happens before preferences exist.
     */
    public static void setAllowAnonymousLogin(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ALLOW_ANONYMOUS_LOGIN, value);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Not persisted; after a restart, init restores it from the manifest.
     */
    public static void setApiToken(String apiToken) {
        Pridatec.API_TOKEN = apiToken;
    }

    public static void setBaseUrl(String value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_BASE_API_URL, value);
            editor.apply();
            editor.commit();
        }
    }

    public static void setBillingEnabled(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ENABLE_BILLING, value);
            editor.apply();
            editor.commit();
        }
    }

    public static void setClearConversation(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_CLEAR_CONVO, value);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored as epoch milliseconds and read back by getClearConvoDate.
     */
    public static void setClearConvoDate(DateTime date) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_CLEAR_CONV_DATE, date.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setConnected(boolean connected) {
        Pridatec.isConnected = connected;
    }

    /**
     * Takes effect only for later opens; an already cached store keeps its file.
     */
    public static void setDatabaseVersionName(String databaseVersionName) {
        DATABASE_VERSION_NAME = databaseVersionName;
    }

    /**
     * Changing the id after the store is open does not reopen it; the next open uses a different
     * file name and password.
     */
    public static void setDeviceId(String deviceId) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setDeviceToken(String token) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_TOKEN, token);
            editor.apply();
            editor.commit();
        }
    }

    public static void setEmail(String email) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_EMAIL, email);
            editor.apply();
            editor.commit();
        }
    }

    public static void setEnabled(boolean isEnabled) {
        Pridatec.enabled = isEnabled;
    }

    /**
     * Stored only from the remote config's Firebase block in finishInit.
     */
    private static void setFirebaseSenderId(String senderId) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIREBASE_SENDER_ID, senderId);
            editor.apply();
            editor.commit();
        }
    }

    public static void setFirstName(String firstName) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_FIRST_NAME, firstName);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Uses only apply, like setPlayServices, setReviewed and setSkipReview, so the disk write
     * happens asynchronously after it returns.
     */
    public static void setForceUpdate(boolean forceUpdate) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_FORCE_UPDATE, forceUpdate);
            editor.apply();
        }
    }

    /**
     * Set by confirmInit; init reuses the cached config only when this is true.
     */
    public static void setInitialized(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_INITIALIZED, value);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Called by the private getDB after recreating a corrupt store, so the next launch opens the
     * renamed file directly.
     */
    public static void setKeyDbPostfixVersion(int version) {
        if (Pridatec.sharedPreferences != null) {
            LogUtils.d(TAG, "setting postfix - " + version);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_DB_POSTFIX_VERSION, version);
            editor.apply();
            editor.commit();
        }
    }

    public static void setLanguage(String language) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LANGUAGE, language);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Each placement gets its own key suffix, matching getLastAdRequestDate.
     */
    public static void setLastAdRequestDate(DateTime date, String placementId) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_AD_REQUEST + "_" + placementId, date.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * confirmInit writes this on every finish, successful or not.
     */
    public static void setLastInitDate(DateTime date) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_INIT_DATE, date.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastName(String lastName) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LAST_NAME, lastName);
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastSentDate(DateTime date) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_SENT_DATE, date.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    public static void setLastSyncDate(DateTime date) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LAST_SYNC_DATE, date.getMillis());
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Stored via String.valueOf, so 12.5 is written as "12.5" and parsed back by getLatitude.
     */
    public static void setLatitude(double latitude) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LATITUDE, String.valueOf(latitude));
            editor.apply();
            editor.commit();
        }
    }

    public static void setLongitude(double longitude) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_LONGITUDE, String.valueOf(longitude));
            editor.apply();
            editor.commit();
        }
    }

    public static void setMqttServerUri(String serverUri) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_MQTT_SERVER_URI, serverUri);
            editor.apply();
            editor.commit();
        }
    }

    public static void setMulti(boolean value) {
        Pridatec.MULTI = value;
    }

    /**
     * Changes only the premium field, matching the Config row on the in-memory token. Nothing
     * happens when the repository is not open or no row exists, so a premium result obtained
     * before the config was saved is not recorded.
     */
    private static void setP(Context applicationContext, boolean premium) {
        if (Pridatec.configRepository != null) {
            Config firstConfig = Pridatec.configRepository.find(
                            ObjectFilters.eq("bot_token", Pridatec.getApiToken())).firstOrDefault();
            if (firstConfig != null) {
                Document document = Document.createDocument("premium", premium);
                LogUtils.d(TAG, "setting premium: " + premium + ", affected: "
                        + Pridatec.configRepository.update(
                        ObjectFilters.eq("bot_token", Pridatec.getApiToken()),
                        document).getAffectedCount() + " object(s)");
            }
        }
    }

    /**
     * Read by isGooglePlayEnabled, which gates billing and update checks.
     */
    public static void setPlayServices(boolean hasPlayServices) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(HAS_PLAY_SERVICES, hasPlayServices);
            editor.apply();
        }
    }

    public static void setProfilePicUrl(String profilePicUrl) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_PROFILE_PIC_URL, profilePicUrl);
            editor.apply();
            editor.commit();
        }
    }

    public static void setReferrer(String referrer) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_REFERRER, referrer);
            editor.apply();
            editor.commit();
        }
    }

    public static void setReviewed(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_REVIEWED, value);
            editor.apply();
        }
    }

    private static void setRooted(boolean isRooted) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_ROOTED, isRooted);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * The analytics event is sent even when preferences are missing and nothing was stored.
     */
    public static void setSenderId(Context context, String senderId) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_SENDER_ID, senderId);
            editor.apply();
            editor.commit();
        }

        Bundle bundle = new Bundle();
        bundle.putString("senderId", senderId);
        FirebaseAnalyticsHelper.getInstance(context).sendEvent("set_sender_id", bundle);
    }

    public static void setSending(boolean isSending) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SENDING, isSending);
            editor.apply();
            editor.commit();
        }
    }

    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        Pridatec.sharedPreferences = sharedPreferences;
    }

    public static void setSkipReview(boolean value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SKIP_REVIEW, value);
            editor.apply();
        }
    }

    public static void setSyncing(boolean isSyncing) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_SYNCING, isSyncing);
            editor.apply();
            editor.commit();
        }
    }

    public static void setThemeMode(int value) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_MODE_PREF, value);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Works only while the singleton and its context exist. An id equal to the stored sender id,
     * ignoring case, is only logged and not stored; otherwise it is persisted and passed to
     * analytics. Storing null through putString removes the key, so getUserId then returns "".
     */
    public static void setUserId(String userId) {
        final String senderId = Pridatec.getSenderId();
        if (instance != null && instance.getContext() != null) {
            if (senderId != null && !senderId.isEmpty() && userId != null && userId.equalsIgnoreCase(senderId)) {
                LogUtils.e(instance.getContext(), TAG, senderId + " != " + userId, "invalid_user_id");
            } else {
                if (Pridatec.sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(KEY_USER_ID, userId);
                    editor.apply();
                    editor.commit();

                    FirebaseAnalyticsHelper.getInstance(instance.getContext()).updateUserId(userId);
                }
            }
        }
    }

    public static void setWssServer(String wss) {
        if (Pridatec.sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_WSS_SERVER, wss);
            editor.apply();
            editor.commit();
        }
    }

    public static boolean skipReview() {
        if (Pridatec.sharedPreferences != null) {
            return sharedPreferences.getBoolean(SKIP_REVIEW, false);
        }
        return false;
    }

    /**
     * Closes the store only when it is open.
     */
    public void cleanup() {
        LogUtils.d(TAG, "cleaning up");
        if (database != null && !database.isClosed()) {
            database.close();
        }
    }

    /**
     * Stores the path only; the shown code does not read it.
     */
    public void setDBPath(String dBPath) {
        this.dBPath = dBPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Reads the manifest on every call; returns "" when the lookup throws, and null when the
     * meta-data bundle exists but has no token key.
     */
    public static String getApiToken(Context context) {
        String token = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            token = bundle.getString("com.pridatec.android.sdk.token");
        } catch (Exception ex) {
            LogUtils.e(context, Pridatec.TAG, "error while reading access token, message: " + ex.getMessage(), "access_token_error");
        }
        return token;
    }

    public static void initAsync(Context context, boolean allowAnonymousLogin) {
        Pridatec.init(context, allowAnonymousLogin);
    }

    /**
     * Each call creates a new receiver instance and runs its sync with the given intent.
     */
    public static void performSync(Context context, Intent intent) {
        PridatecPerformSyncReceiver receiver = new PridatecPerformSyncReceiver();
        receiver.performSync(context, intent);
    }

    /**
     * Needs a file path, token and device id, and throws IllegalArgumentException otherwise. The
     * file name is path/deviceId~token~pridatec.db.~v9, plus "~N" when the stored postfix is
     * positive; for example device d1, token t1 and postfix 2 give d1~t1~pridatec.db.~v9~2. The
     * device id and token are the store's user and password.
     */
    private Nitrite getDB(Context context, String deviceId, String botToken) {
        LogUtils.d(TAG, "initializing data layer for device_id: " + deviceId);
        Pridatec pridatec = Pridatec.getInstance(context);
        if (pridatec == null || StringUtils.isEmpty(pridatec.getFilePath())
                || StringUtils.isEmpty(botToken) || StringUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException();
        }

        String mDbPath = pridatec.getFilePath() + "/" + deviceId
                + "~" + botToken + "~" + DATABASE_NAME + "~" + DATABASE_VERSION_NAME;

        int dbPostfix = Pridatec.getKeyDbPostfixVersion();
        if (dbPostfix > 0) {
            mDbPath += "~" + dbPostfix;
        }

        boolean renew = false;
        Nitrite dbStore = null;

        // An open failure, such as wrong credentials or a damaged file, is logged and triggers the
        // renewal below instead of propagating.
        try {
            dbStore = Nitrite.builder()
                    .filePath(mDbPath)
                    .openOrCreate(deviceId, botToken);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(getContext(), TAG, "database corruption or invalid operation, error: " + ex.getMessage(), "nitrite_db_get_exception");
            renew = true;
        }

        //simple test on db to see if it's corrupted
        if (dbStore != null && !dbStore.isClosed()) {
            try {
                dbStore.getRepository(Message.class);
            } catch (Exception ex) {
                LogUtils.e(context, TAG, "database corruption detected, error: " + ex.getMessage(), "nitrite_db_corrupt_exception_" + Pridatec.getDatabaseVersionName());
                renew = true;
            }
        }

        //if db is corrupted, clean sweep
        if (renew) {
            if (dbStore != null) {
                dbStore.close();
            }

            //delete old db
            try {
                File dbFile = new File(mDbPath);
                boolean status = dbFile.delete();
                LogUtils.d(TAG, "file deleted: " + status);
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "error_on_delete_old_db");
            }

            dbPostfix++;
            //finally, set the new version and re-initialize
            Pridatec.setKeyDbPostfixVersion(dbPostfix);
            String fileName = pridatec.getFilePath() + "/" + deviceId
                    + "~" + botToken + "~" + DATABASE_NAME + "~" + DATABASE_VERSION_NAME + "~" + dbPostfix;
            dbStore = Nitrite.builder()
                    .filePath(fileName)
                    .openOrCreate(deviceId, botToken);

            LogUtils.w(TAG, "re-initializing with postfix: " + dbPostfix);
        }

        // Each index is created only when missing, so reopening an existing store creates nothing
        // new.
        LogUtils.d(TAG, "re-indexing if required...");

        if (dbStore != null) {
            //check message indexes
            if (!dbStore.getRepository(Message.class).hasIndex("createdAt")) {
                LogUtils.d(TAG, "creating message index for createdAt");
                dbStore.getRepository(Message.class).createIndex("createdAt", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Message.class).hasIndex("author")) {
                LogUtils.d(TAG, "creating message index for author");
                dbStore.getRepository(Message.class).createIndex("author", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Message.class).hasIndex("botToken")) {
                LogUtils.d(TAG, "creating message index for botToken");
                dbStore.getRepository(Message.class).createIndex("botToken", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Message.class).hasIndex("unread")) {
                LogUtils.d(TAG, "creating message index for unread");
                dbStore.getRepository(Message.class).createIndex("unread", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Message.class).hasIndex("status")) {
                LogUtils.d(TAG, "creating message index for status");
                dbStore.getRepository(Message.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Message.class).hasIndex("category")) {
                LogUtils.d(TAG, "creating message index for category");
                dbStore.getRepository(Message.class).createIndex("category", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            //bot indexes
            if (!dbStore.getRepository(Bot.class).hasIndex("token")) {
                LogUtils.d(TAG, "creating bot index for token");
                dbStore.getRepository(Bot.class).createIndex("token", IndexOptions.indexOptions(IndexType.Unique));
            }

            if (!dbStore.getRepository(Bot.class).hasIndex("status")) {
                LogUtils.d(TAG, "creating bot index for status");
                dbStore.getRepository(Bot.class).createIndex("status", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            if (!dbStore.getRepository(Bot.class).hasIndex("updated")) {
                LogUtils.d(TAG, "creating bot index for updated");
                dbStore.getRepository(Bot.class).createIndex("updated", IndexOptions.indexOptions(IndexType.NonUnique));
            }

            //config indexes
            if (!dbStore.getRepository(Config.class).hasIndex("bot_token")) {
                LogUtils.d(TAG, "creating config index for bot_token");
                dbStore.getRepository(Config.class).createIndex("bot_token", IndexOptions.indexOptions(IndexType.Unique));
            }

            if (!dbStore.getRepository(Config.class).hasIndex("userId")) {
                LogUtils.d(TAG, "creating config index for userId");
                dbStore.getRepository(Config.class).createIndex("userId", IndexOptions.indexOptions(IndexType.Unique));
            }


            // The log and analytics event are reached only when a store is available.
            LogUtils.d(TAG, "initialized data layer");
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("initialized_data_layer");
        }

        return dbStore;
    }
}
