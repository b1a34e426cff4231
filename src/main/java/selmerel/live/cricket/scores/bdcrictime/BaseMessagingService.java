/*
 * Subclasses the Pridatec messaging service without adding behavior of its own; its single
 * override passes straight through to the parent.
 */
package selmerel.live.cricket.scores.bdcrictime;

import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.services.PridatecMessagingService;

/**
 * Every message is handled unchanged by PridatecMessagingService.
 */
public class BaseMessagingService extends PridatecMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Removing this call would stop the parent from ever seeing the incoming message.
        super.onMessageReceived(remoteMessage);
    }
}
