/*
 * Starts a message sync only when a sender id is set and no sync is already running. It marks
 * Pridatec as syncing, broadcasts "message.sync" locally, then hands PridatecSync a new intent
 * that carries only selected extras of the incoming one. Otherwise it broadcasts
 * "message.sync.finished" so listeners waiting on a sync still get an end signal. The system
 * broadcast path and the public performSync method both go through the same routine.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

public class PridatecPerformSyncReceiver extends BroadcastReceiver {

	private static final String TAG = "PridatecPerformSyncReceiver";
	
	public static final int REQUEST_CODE = 12345;
	
	private void __performSync(Context context, Intent intent) {
		
		// A null or empty sender id makes the request invalid.
		boolean invalid = (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty() );
		
        if (!invalid && !Pridatec.isSyncing()) {
        	
        	// Set before PridatecSync starts, so a second request arriving meanwhile takes the
        	// else branch.
        	Pridatec.setSyncing(true);
        	
        	Intent syncIntent = new Intent("message.sync");
            LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);
        	
        	if(intent != null){
        		LogUtils.d(TAG, "processing sync intent: " + intent);	
        	} else {
        		LogUtils.w(TAG, "processing sync with blank intent, context: " + context);
        	}

            // Only bot_token, unread, tag and delay are copied onto the intent handed to
            // PridatecSync.
            final Intent forwardIntent = new Intent(context, PridatecPerformSyncReceiver.class);
            
            // Each extra is copied only when present, so PridatecSync sees an absent key rather
            // than a default, except for delay.
            if(intent != null && intent.hasExtra("bot_token")){
            	forwardIntent.putExtra("bot_token", intent.getStringExtra("bot_token"));
            }
            
            if(intent != null && intent.hasExtra("unread")){
            	forwardIntent.putExtra("unread", intent.getBooleanExtra("unread", true));	
            }
            
            if(intent != null && intent.hasExtra("tag")){
            	forwardIntent.putExtra("tag", intent.getStringExtra("tag"));
            }
            
            if(intent != null){
            	// forwardIntent has no delay yet, so this copies the caller's delay, or 10 when the caller
            	// gives none.
            	forwardIntent.putExtra("delay", forwardIntent.getIntExtra("delay", intent.getIntExtra("delay", 10)));
            }

            
            new PridatecSync().execute(context, forwardIntent);
            
        } else {
        	
        	LogUtils.w(TAG, "ignoring invalid sync intent - syncing: " + Pridatec.isSyncing() + ", empty id: " + invalid + ", senderId: " + Pridatec.getSenderId() + ", context: " + context);
        	
        	Intent finishedIntent = new Intent("message.sync.finished");
        	// Uses the application context, so the finished signal goes out even when the sync is
        	// refused.
        	LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(finishedIntent);
        }
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// intent.toString() throws on a null intent, so the null handling in __performSync only
		// takes effect through performSync.
		LogUtils.d(TAG, "onReceive - sync intent: " + intent.toString());
		
		__performSync(context, intent);
	}
	
	/**
	 * Lets code outside the broadcast system start the same guarded sync; a null intent is
	 * accepted, and delay is then not set on the forwarded intent.
	 */
	public void performSync(Context context, Intent intent) {
		
		__performSync(context, intent);
	}
	
}
