package com.pridatec.android.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

public class InstallReferrerService extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerService";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String referrer = intent.getStringExtra("referrer");

        // Null and empty referrers both count as a direct install. Only a non-empty value is
        // passed to Pridatec.setReferrer.
        if (referrer == null || referrer.isEmpty()) {
            LogUtils.w(TAG, "no referrer / direct install");
        } else {
            LogUtils.w(TAG, "referrer found: " + referrer);
            Pridatec.setReferrer(referrer);
        }
    }
}
