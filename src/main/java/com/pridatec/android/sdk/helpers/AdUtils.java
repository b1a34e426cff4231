/*
 * Decides whether enough time has passed since the last ad request recorded under an ad id, which
 * it reads from Pridatec. shouldShowAd counts the gap in minutes and shouldShowAdInSeconds counts
 * it in seconds.
 */
package com.pridatec.android.sdk.helpers;

import com.pridatec.android.sdk.Pridatec;

import org.joda.time.DateTime;

public class AdUtils {

    public static final int MIN_BANNER_REFRESH_INTERVAL_SEC = 60;

    public static final int POST_SYNC_DELAY_MS = 650;

    public static boolean shouldShowAd(String adId, int mins) {
        DateTime lastAdReqTime = Pridatec.getLastAdRequestDate(adId);
        // With no recorded request the answer is true. Otherwise it is true only once the last
        // request plus the interval lies in the past: with mins 10, a request made 12 minutes ago
        // gives true and one made 8 minutes ago gives false.
        boolean shouldShowAd = lastAdReqTime == null;

        if (lastAdReqTime != null) {
            DateTime compare = lastAdReqTime.plusMinutes(mins);
            shouldShowAd = compare.isBeforeNow();
        }

        return shouldShowAd;
    }

    public static boolean shouldShowAdInSeconds(String adId, int seconds) {
        DateTime lastAdReqTime = Pridatec.getLastAdRequestDate(adId);
        boolean shouldShowAd = lastAdReqTime == null;

        if (lastAdReqTime != null) {
            DateTime compare = lastAdReqTime.plusSeconds(seconds);
            shouldShowAd = compare.isBeforeNow();
        }

        return shouldShowAd;
    }
}
