// Stand-in for Firebase Cloud Messaging's service (the served library gets its token and its messages from Google's
// servers through Google Play services, which this host has neither of): an android Service that hands each intent it
// is started with to handleIntent on a worker thread, as the real one does. A message intent becomes onMessageReceived
// (or onDeletedMessages for "deleted_messages"), a new-token intent becomes onNewToken. Nothing here fetches or sends.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_DIRECT_BOOT_RECEIVE = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action) || ACTION_DIRECT_BOOT_RECEIVE.equals(action)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null || "gcm".equals(messageType)) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if ("deleted_messages".equals(messageType)) {
                onDeletedMessages();
            }
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        }
    }

    @WorkerThread
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    @WorkerThread
    public void onDeletedMessages() {
    }

    @WorkerThread
    public void onNewToken(@NonNull String token) {
    }
}
