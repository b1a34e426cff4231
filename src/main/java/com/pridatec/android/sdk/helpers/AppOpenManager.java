/*
 * Shows app open ads from the Google Mobile Ads SDK. It registers itself for the application's
 * activity callbacks and the process lifecycle, and keeps a list of started BaseActivity instances
 * and a weak reference to the current one. When an activity is created while none is started and
 * the interval has passed, it launches LoadingActivity. fetchAd loads an ad asynchronously and
 * keeps it with its load time. showAdIfAvailable checks the interval, premium and sending state,
 * fetches when no ad is held, and otherwise shows the ad on the current activity. isShowingAd and
 * currentActivity are static, so all instances share them.
 */
package com.pridatec.android.sdk.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppOpenManager";

    /**
     * Holds the application context, not the activity that was passed in; fetchAd and
     * onActivityStopped check that it is still present before using it.
     */
    private final WeakReference<Context> context;
    /**
     * Filled from the admob_app_open_unit_id resource the first time fetchAd runs with it unset.
     * showAdIfAvailable also uses it as the key for the last ad request date.
     */
    private String adUnitId;
    /**
     * Set by loadCallback and cleared when the ad is dismissed or fails to show; together with
     * loadTime it decides isAdAvailable.
     */
    private AppOpenAd appOpenAd = null;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    /**
     * Wall-clock milliseconds at which appOpenAd was loaded; it stays 0 until the first load.
     */
    private long loadTime = 0;

    private Handler mHandler;

    /**
     * Set true once an ad is on screen and false again on dismissal; while true, showAdIfAvailable
     * refuses to show another ad.
     */
    private static boolean isShowingAd = false;

    /**
     * Overwritten from the APP_OPEN_MIN_INTERVAL resource each time an activity is created;
     * showAdIfAvailable fills it in when it is still zero or negative.
     */
    private int minIntervalMinutes;

    /**
     * Current activity.
     */
    private static WeakReference<Activity> currentActivity = null;

    /**
     * Holds the local class name of each started BaseActivity instance, once per instance, so a
     * name stays while another instance of its class is still started. Empty means no BaseActivity
     * is started.
     */
    private List<String> stack = Collections.synchronizedList(new ArrayList<>());

    /**
     * Casting getApplicationContext() to Application requires the caller to pass a context whose
     * application context is the Application. Registering here means every later activity callback
     * in the process reaches this instance.
     */
    public AppOpenManager(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
        Application application = (Application) context.getApplicationContext();
        LogUtils.d(TAG, "initializing lifecycle callback for application via appopen");
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mHandler = new Handler();
    }

    /**
     * Builds an ad request.
     */
    private  AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares the time elapsed since loadTime with numHours in milliseconds. For 4 hours the
     * limit is 3600000 * 4 = 14,400,000 ms, so an ad loaded 5 hours ago gives false.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Runs a chain of early returns: no context, no unit id, an ad already held, or a premium
     * user. Only after all of them does it start a load. Any exception is logged and swallowed, so
     * callers never see one.
     */
    public void fetchAd() {

        try {
            LogUtils.d(TAG, "try to fetch a new ad now");
            if (context == null || context.get() == null) {
                LogUtils.w(TAG, "invalid attempt to invoke ad request");
                return;
            }

            if (adUnitId == null || adUnitId.isEmpty()) {
                adUnitId = context.get().getString(R.string.admob_app_open_unit_id);
            }

            if (adUnitId == null || adUnitId.isEmpty()) {
                LogUtils.d(TAG, "no ad available, blank ad unit");
                return;
            }

            // Have unused ad, no need to fetch another.
            if (isAdAvailable()) {
                LogUtils.d(TAG, "ad available, no need to fetch");
                return;
            }

            if (Pridatec.isPremium(context.get())) {
                LogUtils.d(TAG, "premium user, not fetching any ads");
                return;
            }

            // Created once and reused for every later load. onAdLoaded stores the ad and stamps
            // loadTime, and a failed load only logs, leaving appOpenAd null.
            if (loadCallback == null) {
                loadCallback =
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                // Called when an app open ad has loaded.
                                AppOpenManager.this.appOpenAd = ad;
                                AppOpenManager.this.loadTime = (new Date()).getTime();
                                LogUtils.d(TAG, "loaded a new ad with adUnitId: " + adUnitId + ", responseId:" + ad.getResponseInfo().getResponseId());
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Called when an app open ad has failed to load.
                                LogUtils.w(TAG, loadAdError.toString());
                            }
                        };
            }

            if (!isAdAvailable()
                    && context != null && context.get() != null) {
                LogUtils.d(TAG, "fetching ad for unit id: " + adUnitId);
                // Fetch a new ad
                AdRequest request = getAdRequest();
                // The load completes asynchronously through loadCallback, so appOpenAd is still
                // null right after this call returns and a show request must come later.
                AppOpenAd.load(
                        context.get().getApplicationContext(), adUnitId, request,
                        AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                        loadCallback);
                LogUtils.d(TAG, "requesting new ad load now");
            } else {
                LogUtils.d(TAG, "already loaded no need to load");
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "error occurred while trying to fetch an ad from google, message: " + e.getMessage());
        }

    }

    /**
     * An ad counts only while it is under 4 hours old; an older ad is treated as missing, so the
     * next fetchAd call replaces it.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        LogUtils.d(TAG, "activity created: " + activity.getLocalClassName() + ", tracker: " + stack.size());
        String adId = activity.getResources().getString(R.string.greedygame_app_open_id);
        this.minIntervalMinutes = activity.getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);
        boolean shouldShowAd = stack != null && stack.size() == 0 && AdUtils.shouldShowAd(adId, this.minIntervalMinutes);

        if (shouldShowAd) {
            Intent ourIntent = new Intent(activity, LoadingActivity.class);
            activity.startActivity(ourIntent);
        }
        else {
            LogUtils.d(TAG, "skipping loading activity, as an ad was shown recently");
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        LogUtils.d(TAG, "activity destroyed: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Every paused activity clears the sending and syncing flags. showAdIfAvailable reads the
        // sending flag, so an ad is no longer blocked by a send that was in progress before the
        // pause.
        try {
            Pridatec.setSending(false);
            Pridatec.setSyncing(false);
            LogUtils.d(TAG, "activity paused: " + activity.getLocalClassName() + ", sending and syncing flag reset");
        } catch (Exception e) {
            LogUtils.w(TAG, "error in setting sending status - " + e.getMessage());
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Only BaseActivity instances become current, so other activities, such as the ad's own
        // screen, never become the target for showAdIfAvailable.
        if (activity instanceof BaseActivity) {
            currentActivity = new WeakReference<>(activity);
        }
        LogUtils.d(TAG, "activity resumed: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    @Override
    @SuppressWarnings({"rawtypes", "ConstantConditions"})
    public void onActivityStarted(@NonNull Activity activity) {
        // Records the start in stack and makes the activity current, then connects and subscribes
        // over MQTT unless already connected. A failure is reported through LogUtils.e with the
        // error type mq_on_connect_exception.
        if (activity instanceof BaseActivity) {
            if (stack != null) {
                stack.add(activity.getLocalClassName());
            }
            currentActivity = new WeakReference<>(activity);

            try {
                LogUtils.d(TAG, "connecting to mq for " + activity);
                MqttHelper mqttHelper = Pridatec.getMqttHelper(activity);
                if (mqttHelper != null && !mqttHelper.isConnected()) {
                    mqttHelper.connectAndSubscribe();
                } else if (mqttHelper != null) {
                    LogUtils.d(TAG, "skipping, already connected to mq: " + mqttHelper.isConnected());
                }
            } catch (Exception e) {
                LogUtils.e(context.get(), TAG, e.getMessage(), "mq_on_connect_exception");
            }
        }

        LogUtils.d(TAG, "activity started: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

        if (activity instanceof BaseActivity) {
            // Removes only the first matching name, so when two instances of one class are
            // started, one entry stays until the second one stops.
            stack.remove(activity.getLocalClassName());
            // Cleared only when the stopping activity is the current one; an activity that has
            // already started or resumed in its place stays current.
            if (currentActivity != null && currentActivity.get() == activity) {
                currentActivity = null;
            }
        }

        try {
            // Once no BaseActivity remains started, the Chrome tab services are stopped; a failure
            // there is logged and does not stop the callback from finishing.
            if (stack != null && stack.size() <= 0 && context != null && context.get() != null) {
                LogUtils.d(TAG, "stopping chrome services");
                ChromeTabUtils instance = ChromeTabUtils.getInstance(context.get());
                if (instance != null) {
                    instance.stop();
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "error stopping chrome services, message: " + e.getMessage());
        }

        LogUtils.d(TAG, "activity stopped: " + activity.getLocalClassName() + ", tracker: " + stack.size());
    }

    /**
     * A first call with no ad only starts a fetch and returns, so an ad appears on a later call
     * after the load completes. A null ctx returns at once.
     */
    public void showAdIfAvailable(Context ctx) {

        if (ctx == null) {
            LogUtils.w(TAG, "null context");
            return;
        }

        // The interval falls back in order: the field's current value, then the
        // APP_OPEN_MIN_INTERVAL resource, then 10 minutes when both are zero or negative.
        if (minIntervalMinutes <= 0) {
            minIntervalMinutes = ctx.getResources()
                    .getInteger(R.integer.APP_OPEN_MIN_INTERVAL);
        }
        if (minIntervalMinutes <= 0) {
            minIntervalMinutes = 10;
        }

        // The interval is checked against the date stored under adUnitId, the same key written
        // just before the ad is shown below.
        boolean alreadyQualified = AdUtils.shouldShowAd(adUnitId, minIntervalMinutes);
        boolean showAd = !Pridatec.isSending() && alreadyQualified && !Pridatec.isPremium(ctx);

        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable()
                && !Pridatec.isPremium(ctx)) {
            LogUtils.d(TAG, "qualified ad is not available, so trying to fetch again");
            fetchAd();
            return;
        }
        else if (isShowingAd || !showAd) {
            LogUtils.d(TAG, "not qualified - ignoring ad show request, sending, syncing, ad locked or last ad shown less than " + minIntervalMinutes + " minutes" +
                    ", qualified: " + alreadyQualified +
                    ", premium: " + Pridatec.isPremium(ctx) +
                    ", syncing: " + Pridatec.isSyncing() +
                    ", activity_initialized: " + Pridatec.isActivityInitialized() +
                    ", sending: " + Pridatec.isSending());
            return;
        }

        Log.d(TAG, "will try to show ad");

        // A freshly loaded ad has no callback, so this attaches one once per ad object. Dismissal
        // and show failure both drop the ad so the next call fetches a new one.
        if (appOpenAd != null && appOpenAd.getFullScreenContentCallback() == null) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null so isAdAvailable() returns false.
                            LogUtils.d(TAG, "adDismissed");
                            AppOpenManager.this.appOpenAd = null;
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show. The ad is dropped, so
                            // the next call fetches a new one.
                            LogUtils.w(TAG, "error occurred while displaying ad: " + adError.getMessage());
                            AppOpenManager.this.appOpenAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            isShowingAd = true;
                            LogUtils.d(TAG, "showing ad now - full screen");
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        }

        // Showing needs a live current BaseActivity and a non-empty stack. The request date is
        // recorded before show, so the interval is counted from the request even if display later
        // fails.
        if (AppOpenManager.currentActivity != null && AppOpenManager.currentActivity.get() != null &&
                appOpenAd != null && stack != null && stack.size() > 0) {
            Pridatec.setLastAdRequestDate(new DateTime(), adUnitId);
            LogUtils.d(TAG, "requesting an ad show event");
            appOpenAd.show(AppOpenManager.currentActivity.get());
        }
        else {
            LogUtils.d(TAG, "not showing ad, invalid initialization or ad not ready yet, " +
                    "activityInitialized: " + Pridatec.isActivityInitialized() +
                    ", stack: " + (stack != null ? stack.size() : 0));
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }
}
