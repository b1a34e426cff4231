/*
 * Shows a loading screen that either requests an app-open ad or closes once the SDK is ready.
 * onCreate inflates the layout, looks up statusText, then calls initLoadGGAppOpenAds. If every ad
 * condition holds, it installs a static listener on AppOpenAdManager, which shows the ad on load
 * and finishes on failure or close, and requests a load with adOpenRequested set. Otherwise it
 * finishes after a delay if Pridatec is initialized, or leaves that to onInitialized. onDestroy
 * clears the shared listener.
 */
package com.pridatec.android.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.AdErrors;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.LogUtils;

import appopen.AppOpenAdListener;
import appopen.AppOpenAdManager;

import org.joda.time.DateTime;

public class LoadingActivity extends BaseActivity {

    private final static String TAG = "LoadingActivity";

    /**
     * Is true while an ad load is pending, so that onInitialized waits for the ad callbacks
     * instead of finishing.
     */
    public boolean adOpenRequested = false;

    /**
     * Sets the pause in milliseconds before finishing on the no-ad path, so the loading text stays
     * visible briefly.
     */
    private static final int MIN_DELAY_MS = 1500;
    public TextView statusText;

    private void initLoadGGAppOpenAds(final Activity activity) {

        try {
            final String greedygameAppOpenId = activity.getResources().getString(R.string.greedygame_app_open_id);

            final boolean isGreedygameAppOpenEnabled = activity.getResources().getBoolean(R.bool.greedygame_app_open_enable);
            final int appOpenMinInterval = activity.getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);

            // Every condition must hold, and && short-circuits, so shouldShowAd only runs once the
            // ad id and user id are non-empty. For example, a premium user gets false and takes
            // the no-ad path.
            final boolean shouldAdLoad =
                    isGreedygameAppOpenEnabled &&
                            greedygameAppOpenId != null &&
                            greedygameAppOpenId.isEmpty() == false &&
                            Pridatec.getUserId() != null &&
                            Pridatec.getUserId().isEmpty() == false &&
                            AdUtils.shouldShowAd(greedygameAppOpenId, appOpenMinInterval) &&
                            !Pridatec.isPremium(activity) && Pridatec.isConnected();

            if (shouldAdLoad) {
                // The SDK initialization call runs only when GreedyGameAds.v() returns false.
                if (GreedyGameAds.v() == false) {
                    LogUtils.d(TAG, "initializing greedy game sdk");
                    Pridatec.initializeGreedyGameAds(activity, true);
                }

                // The loaded state is read before the listener is installed, and a true value
                // makes the activity finish at the else branch without showing anything here.
                final boolean isAdLoaded = AppOpenAdManager.isAdLoaded();
                // The listener is static and is only set when none exists, so a listener left by
                // another instance would be kept. onDestroy clears it so the next launch installs
                // its own.
                if(AppOpenAdManager.getListener() == null) {

                    LogUtils.d(TAG, "setting up ad open listener");

                    AppOpenAdManager.setListener(new AppOpenAdListener() {
                        @Override
                        public void onAdLoaded() {
                            LogUtils.d(TAG, "gg app open loaded");
                            AppOpenAdManager.showAd(activity);
                            finish();
                        }

                        @Override
                        public void onAdLoadFailed(@NonNull AdErrors adErrors) {
                            LogUtils.d(TAG, "finishing with ad load failed");
                            adOpenRequested = false;
                            finish();
                        }

                        @Override
                        public void onAdShowFailed() {
                            LogUtils.d(TAG, "finishing with ad show failed");
                            adOpenRequested = false;
                            finish();
                        }

                        @Override
                        public void onAdOpened() {
                        }

                        @Override
                        public void onAdClosed() { LogUtils.d(TAG, "finishing with ad closed"); finish(); }
                    });
                }

                // Records the request time under this ad id, the same id shouldShowAd checks
                // against appOpenMinInterval, and marks the request pending.
                if (isAdLoaded == false) {
                    AppOpenAdManager.loadAd(greedygameAppOpenId);
                    Pridatec.setLastAdRequestDate(new DateTime(), greedygameAppOpenId);
                    adOpenRequested = true;
                    LogUtils.d(TAG, "GG App open ad load requested");
                } else {
                    finish();
                }
            } else {
                LogUtils.d(TAG, "non qualified ad request, skipping ad load for user: " + Pridatec.getUserId());

                //enable redirecting
                if(Pridatec.isInitialized() && Pridatec.isInitializing() == false)
                {
                    // The activity closes by itself only when Pridatec has finished initializing,
                    // posting finish on the main looper after MIN_DELAY_MS. Otherwise it shows
                    // pre_loading and waits for onInitialized.
                    statusText.setText(R.string.loading);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, MIN_DELAY_MS);
                }
                else {
                    statusText.setText(R.string.pre_loading);
                }
            }
        } catch(Exception e) {
            // Any exception, such as a missing resource, is logged and clears the pending flag, so
            // the next onInitialized finishes the activity.
            LogUtils.e(activity, TAG, e.getMessage(), "error_in_gg_init");
            adOpenRequested = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_screen_activity);

        statusText = findViewById(R.id.statusText);

        initLoadGGAppOpenAds(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LogUtils.d(TAG, "cleaning up gg open ads listener");
        // Clears the static listener so later ad callbacks no longer call finish on this destroyed
        // activity.
        AppOpenAdManager.setListener(null);
        adOpenRequested = false;
    }

    @Override
    public void onInitialized(boolean success) {

        LogUtils.d(TAG, "initialized received, status: " + success);

        super.onInitialized(success);

        // Finishes regardless of success unless an ad load is pending, in which case the ad
        // listener decides when to close.
        if(adOpenRequested == false) {
            LogUtils.d(TAG, "initialized event - finishing activity");
            finish();
        }
    }
}
