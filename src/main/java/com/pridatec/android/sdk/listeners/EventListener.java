/*
 * Callback interface for message requests, sync start and end with a status code, and an
 * initialization connection flag.
 */
package com.pridatec.android.sdk.listeners;

import android.content.Context;
import android.content.Intent;

public interface EventListener {

    public void onMessageAsyncRequest(Context context, Intent intent);

    public void onSyncStart(Context context, Intent intent);

    public void onSyncEnd(Intent intent, int status);

    public void onInitialized(boolean connected);
}
