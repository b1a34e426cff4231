/*
 * Firebase Cloud Messaging entry point for the SDK. Each data message is copied into WorkManager
 * input data and handed to NotificationWorker, so the payload is processed as background work
 * rather than inside the callback. A refreshed token is stored through Pridatec and, when a sender
 * id exists, uploaded with PridatecTokenUpdateService. When FCM reports deleted messages, a sync
 * is scheduled one second later on the main looper, where the sender id is checked again.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.workers.NotificationWorker;

import text.StringUtils;

import retrofit2.Retrofit;

public class PridatecMessagingService extends FirebaseMessagingService {
	
	private static final String TAG = "PridatecMessagingService";
   
	private static final long DELAY_IN_MS = 1000L;
	private static final int DEFAULT_NOTIFICATION_ID = 1;
	
	private Retrofit retrofit;
	private BotService botService;
	
	/**
	 * Looks up a stored message by id and returns false when firstOrDefault yields null, meaning
	 * no match.
	 */
	private boolean exists(String messageId) {
		
		Message message = Pridatec.getMessageRepository(this)
	    		.find(ObjectFilters.eq("id", messageId))
	    		.firstOrDefault();
	    
	    return message != null;
		
	}

    private void performSync(final Context context) {

        // Runs on the main looper after DELAY_IN_MS (one second). The sender id is
        // checked when the delay ends, not when the sync is scheduled.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				
				if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {

					LogUtils.d(TAG, "sending sync intent");
					Pridatec.performSync(context);

				} else {

					LogUtils.d(TAG, "no senderid, invalid sync attempt");
				}

			}
		}, DELAY_IN_MS);
    }

	/**
	 * The upload needs a sender id. Without one, the token is not sent, and only an analytics
	 * event and a warning are recorded.
	 */
	private void sendRegistrationToServer(String token) {
		
		if (!StringUtils.isEmpty(Pridatec.getSenderId())) {
			
			LogUtils.d(TAG, "sending a silent message to update ganglia as token was refreshed...");
			
			new PridatecTokenUpdateService(token).execute();
			
		} else {
			
			FirebaseAnalyticsHelper.getInstance(getApplicationContext())
									.sendEvent("");
			
			LogUtils.w(TAG, "no sender id found for user");
		}
	}

    @Override
    public void handleIntent(Intent intent) {

    	// The null check guards only the log line; the superclass gets the intent either way.
    	if(intent != null){

			LogUtils.d(TAG, "incoming intent: " + intent.toString());
		}
		
		super.handleIntent(intent);
	}
    
    @Override
	public void onDeletedMessages() {

		// Any failure while scheduling is logged as a warning and swallowed, so this callback does
		// not throw.
		try {

			LogUtils.d(TAG, "onDeletedMessages - called by FCM, initiating sync");
			
			performSync(this.getApplicationContext());

		} catch (Exception e) {

			LogUtils.w(TAG, "error in sync from onDeletedMessages, " + e.getMessage());
		}

	}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		LogUtils.d(TAG, "received an incoming notification");
		// Sent before the payload check, so messages without data are counted too.
		FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_received");
		
        try { 
			
			//no data to process in payload
			if(remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty()){
				return;
			}
			
			LogUtils.d(TAG, "found data payload, processing notification if required");
        	
			Data.Builder builder = new Data.Builder();
			
			// The sender is always copied. Each of the seven data keys below is stored as an empty
			// string when it is absent, so every key exists in the worker's input data.
			builder.putString("from", remoteMessage.getFrom());
			builder.putString( "token",  remoteMessage.getData().containsKey("token") ? remoteMessage.getData().get("token"): "");
			builder.putString( "id",  remoteMessage.getData().containsKey("id") ? remoteMessage.getData().get("id") : "");
			builder.putString( "sender_action",  remoteMessage.getData().containsKey("sender_action") ?  remoteMessage.getData().get("sender_action") : "");
			builder.putString( "title", remoteMessage.getData().containsKey("title") ? remoteMessage.getData().get("title") : "");
			builder.putString( "body", remoteMessage.getData().containsKey("body") ? remoteMessage.getData().get("body") : "");
			builder.putString( "message", remoteMessage.getData().containsKey("message") ? remoteMessage.getData().get("message") : "");
			builder.putString( "sound", remoteMessage.getData().containsKey("sound") ? remoteMessage.getData().get("sound") : "");

			// A one-time request, so NotificationWorker processes this input once.
			WorkRequest request = new OneTimeWorkRequest
				.Builder(NotificationWorker.class)
				.setInputData(builder.build())
				.build();
			
			//enqueue, initializing work manager first if it is not ready
			
			try{
				
				WorkManager.getInstance(this.getApplicationContext())
				.enqueue(request);
			
				LogUtils.d(TAG, "sent for processing via work manager");
				
			} catch(IllegalStateException e){
				
				LogUtils.w(TAG, "illegal state exception in work manager");
				
	        	// getInstance throws IllegalStateException when WorkManager has not been
	        	// initialized. It is initialized here with error-only logging and the enqueue is
	        	// retried. A second failure falls through to the outer catch.
	        	Configuration config = new Configuration.Builder()
	    				.setMinimumLoggingLevel(Log.ERROR)
	    				.build();
	    		
	    		WorkManager.initialize(this.getApplicationContext(), config);
	    		
				WorkManager.getInstance(this.getApplicationContext())
				.enqueue(request);
			
				LogUtils.d(TAG, "sent for processing via work manager");
			}

        } catch(Exception e) {

			// Other failures are printed and reported with an error key, and the message is not
			// retried here.
			e.printStackTrace();

			LogUtils.e(this.getApplicationContext(), TAG, e.getMessage(), "exception_messaging_processing");

		} finally {

			super.onMessageReceived(remoteMessage);
		}
	}
	
	@Override
	public void onNewToken(@NonNull String refreshedToken) {
		
		super.onNewToken(refreshedToken);
		
		// The token is stored before the upload attempt, so it is kept even when no sender id
		// exists yet.
		Pridatec.setDeviceToken(refreshedToken);
		LogUtils.d(TAG, "setting device token");
		sendRegistrationToServer(refreshedToken);
	}
}
