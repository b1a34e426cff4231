/*
 * Robolectric tests that deliver to the SDK's receivers the way Android would. One sends the
 * install referrer broadcast explicitly to the app's package and checks that the SDK stores the
 * referrer. The other binds MessengerService through a Messenger, registers a client, sends values
 * and unregisters, checking that only values sent while registered reach the client.
 */
package com.pridatec.android.sdk.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.services.MessengerService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

/** Job 12: the install referrer broadcast and the bound messenger service, as Android delivers to them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    @Test
    public void theInstallReferrerBroadcastIsStored() {
        // setPackage makes the broadcast explicit to this app; delivery is queued on the main
        // looper, so the idle below runs the receiver before the assert.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=play&utm_campaign=launch"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=play&utm_campaign=launch", Pridatec.getReferrer());
    }

    @Test
    public void theMessengerServiceSendsEachValueToItsRegisteredClients() throws Exception {
        // Wrapping the binder returned by onBind in a Messenger gives the same handle a bound
        // client gets.
        Messenger service = new Messenger(Robolectric.buildService(MessengerService.class).create().get()
                .onBind(new Intent(app, MessengerService.class)));
        List<Integer> values = new ArrayList<>();
        // The client's handler records each message's arg1 in the order received.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> values.add(message.arg1)));

        Message register = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        service.send(register);
        service.send(Message.obtain(null, MessengerService.MSG_SET_VALUE, 42, 0));
        Message unregister = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = client;
        service.send(unregister);
        // Sent after unregistering, 7 must not reach the client. The messages run in order when
        // the looper idles, so the list holds only 42.
        service.send(Message.obtain(null, MessengerService.MSG_SET_VALUE, 7, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(42), values);
    }
}
