/*
 * Broadcast receiver that only writes each incoming intent to the debug log. An exception while
 * building or writing that line is reported through LogUtils.e with the key
 * "exception_message_receiver".
 */
package com.pridatec.android.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatec.android.sdk.helpers.LogUtils;

public class MessageReceivedReceiver extends BroadcastReceiver {
    
    private static final String TAG = "MessageReceivedReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LogUtils.d(TAG, "message received with intent: " + intent.toString());
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "exception_message_receiver");
        }
    }
}
