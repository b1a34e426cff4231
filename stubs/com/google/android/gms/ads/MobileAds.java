// Stand-in for Google Mobile Ads (no served version matches the calls): the SDK entry point.
// Nothing initialises it, so it reports no initialisation status.
package com.google.android.gms.ads;

import com.google.android.gms.ads.initialization.InitializationStatus;

public final class MobileAds {

    private MobileAds() {
    }

    public static InitializationStatus getInitializationStatus() {
        return null;
    }
}
