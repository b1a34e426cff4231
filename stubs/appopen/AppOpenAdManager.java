// Stand-in for the GreedyGame ads SDK (not served): the app-open ad manager. No ad is served: a
// load reports NO_FILL to the listener on the main looper, and a show reports a show failure. Only
// test code sets `fill`: then a load holds an (empty) ad and reports it loaded, and a show of that
// ad reports it opened and closed.
package appopen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.models.general.AdErrors;

public final class AppOpenAdManager {

    /** Test knob (set by tests only): loads are filled. */
    public static volatile boolean fill;

    private static AppOpenAdListener listener;
    private static boolean loaded;

    private AppOpenAdManager() {
    }

    public static AppOpenAdListener getListener() {
        return listener;
    }

    public static void setListener(AppOpenAdListener appOpenAdListener) {
        listener = appOpenAdListener;
    }

    public static boolean isAdLoaded() {
        return loaded;
    }

    public static void loadAd(String unitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppOpenAdListener current = listener;
            if (current != null) {
                boolean noUnit = unitId == null || unitId.isEmpty();
                if (fill && !noUnit) {
                    loaded = true;
                    current.onAdLoaded();
                    return;
                }
                current.onAdLoadFailed(noUnit ? AdErrors.EMPTY_UNIT_ID : AdErrors.NO_FILL);
            }
        });
    }

    public static void showAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppOpenAdListener current = listener;
            boolean shown = loaded;
            loaded = false;
            if (current != null && shown) {
                current.onAdOpened();
                current.onAdClosed();
            } else if (current != null) {
                current.onAdShowFailed();
            }
        });
    }
}
