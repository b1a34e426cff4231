// Stand-in for the GreedyGame ads SDK (not served): the app-open ad manager. No ad is ever served:
// a load reports NO_FILL to the listener on the main looper, and a show reports a show failure.
package appopen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.models.general.AdErrors;

public final class AppOpenAdManager {

    private static AppOpenAdListener listener;

    private AppOpenAdManager() {
    }

    public static AppOpenAdListener getListener() {
        return listener;
    }

    public static void setListener(AppOpenAdListener appOpenAdListener) {
        listener = appOpenAdListener;
    }

    public static boolean isAdLoaded() {
        return false;
    }

    public static void loadAd(String unitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppOpenAdListener current = listener;
            if (current != null) {
                boolean noUnit = unitId == null || unitId.isEmpty();
                current.onAdLoadFailed(noUnit ? AdErrors.EMPTY_UNIT_ID : AdErrors.NO_FILL);
            }
        });
    }

    public static void showAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppOpenAdListener current = listener;
            if (current != null) {
                current.onAdShowFailed();
            }
        });
    }
}
