package com.pridatec.android.sdk.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pridatec.android.sdk.helpers.LogUtils;

import java.util.ArrayList;

/**
 * Bound service exposing a Messenger. Clients register their replyTo messenger to receive each
 * value sent with MSG_SET_VALUE.
 */
public class MessengerService extends Service {

    private static final String TAG = "MessengerService";

    public static final int MSG_REGISTER_CLIENT = 1;

    public static final int MSG_UNREGISTER_CLIENT = 2;

    public static final int MSG_SET_VALUE = 3;

    public NotificationManager mNM;

    /** Keeps track of all current registered clients. */
    public ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /** Holds last value set by a client. */
    public int mValue = 0;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    public final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        LogUtils.d(TAG, "starting messenger service");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Created in a field initializer, so the handler uses the Looper of the thread that builds the
     * service. All handler-driven changes to mClients run on that thread.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.d(TAG, "message received: " +msg.toString());
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Duplicates are not checked, so a client registered twice gets every update
                    // twice. Unregistering removes only one entry.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_VALUE:
                    // The value is stored before the fan-out, so it is kept even when no client
                    // receives it.
                    mValue = msg.arg1;
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null,
                                    MSG_SET_VALUE, mValue, 0));
                        } catch (RemoteException e) {
                            // Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onDestroy() {

    }
}
