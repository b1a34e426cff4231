/*
 * Robolectric tests of the SDK's MQTT path against a local backend and broker. setUp waits until
 * the SDK has subscribed to bots/<token>/<senderId> and the sync that connecting starts has ended,
 * then resets the backend so later checks see only the test's own traffic. Notices reach the
 * device either through the backend's push or through a second MQTT client that the test connects
 * to the broker itself. Results are read from local broadcasts, the message repository and the
 * backend's request log, and the helper's subscribed list is read by reflection.
 */
package com.pridatec.android.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Message;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 5, MQTT: a notice on bots/<token>/<senderId> fetched, stored and shown, and the notices that are not. */
@RunWith(RobolectricTestRunner.class)
public class MqttHelperTest {

    /**
     * Every topic in these tests is built as bots/TOKEN/senderId, the same form the helper
     * subscribes to.
     */
    private static final String TOKEN = LocalBackend.BOT_TOKEN;

    private Application app;
    /**
     * A second MQTT client used to publish notices; it is created on the first call to notice and
     * closed in tearDown.
     */
    private MqttClient server;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
        // Notices are published with QoS 0 and no retain, so one sent before the subscription is
        // in would be lost; hence this wait.
        String topic = "bots/" + TOKEN + "/" + Pridatec.getSenderId();
        TestSupport.await("the bot's topic subscribed", 10000, () -> subscribed().contains(topic));
        // Waiting for the connect-time sync to finish keeps its requests and broadcasts before the
        // reset below, away from each test's checks.
        TestSupport.await("the sync that connecting starts", 10000, () -> Pridatec.getLastSyncDate() != null && !Pridatec.isSyncing());
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that called notice have a client to close.
        if (server != null) {
            server.disconnect();
            server.close();
        }
        TestSupport.resetSdk();
    }

    @SuppressWarnings("unchecked")
    private List<String> subscribed() {
        try {
            // Reads the helper's private field named subscribed; renaming that field makes every
            // subscription wait fail with this AssertionError.
            Field topics = MqttHelper.class.getDeclaredField("subscribed");
            topics.setAccessible(true);
            return (List<String>) topics.get(Pridatec.getMqttHelper(app));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Publishes the notice {"message":{"data":{"id":id}}} on this device's bot topic, as the backend does. */
    private void notice(String id) throws Exception {
        if (server == null) {
            // Its client id differs from the device's sender id, because the broker drops a device
            // when another client connects with the same id.
            server = new MqttClient("tcp://127.0.0.1:8443", "mqtt-helper-test", new MemoryPersistence());
            server.connect();
        }
        // QoS 0 and retained false: the broker delivers only to clients already subscribed.
        server.publish("bots/" + TOKEN + "/" + Pridatec.getSenderId(),
                ("{\"message\":{\"data\":{\"id\":\"" + id + "\"}}}").getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /**
     * The receiver fills the returned list as broadcasts arrive, and the test thread reads it
     * meanwhile; only broadcasts sent after registration are caught.
     */
    private List<Intent> listen(String action) {
        List<Intent> heard = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    /**
     * Returns the first recorded request whose path equals the given one exactly, or null if there
     * is none.
     */
    private static RecordedRequest request(String path) {
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void aNoticeOnTheBotsTopicIsFetchedStoredAndShown() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        // Opening the screen and tapping get started, then waiting for the echoed reply, makes
        // sure the conversation exists before the push.
        SingleBotActivity chat = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        View getStarted = chat.findViewById(R.id.get_started);
        TestSupport.await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        TestSupport.await("the bot's answer", 20000, () -> TestSupport.shows(chat.findViewById(R.id.messagesList), "You said: Get started"));
        // Registered after the start exchange, so only broadcasts that come after it are
        // collected.
        List<Intent> received = listen(Pridatec.PRIDATEC_MESSAGE_RECEIVED);

        // The backend stores the message for this sender, publishes the notice on its topic and
        // returns the message's id.
        String id = LocalBackend.push(TOKEN, Pridatec.getSenderId(),
                JsonParser.parseString("{\"text\":\"Wicket! Smith c Root b Anderson 45\"}").getAsJsonObject());

        TestSupport.await("the message", 15000, () -> TestSupport.shows(chat.findViewById(R.id.messagesList), "Wicket! Smith c Root b Anderson 45"));
        // Looking the message up by the returned id shows that the fetch stored it under the bot's
        // token.
        Message stored = Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", id)).firstOrDefault();
        assertNotNull(stored);
        assertEquals(TOKEN, stored.getBotToken());
        // it came by the notice (a sync would bring it too, without a source)
        assertTrue(received.stream().anyMatch(heard -> id.equals(heard.getStringExtra("id"))
                && "mq".equals(heard.getStringExtra("source"))));
    }

    @Test
    public void afterADroppedConnectionOrADisconnectTheNextConnectSubscribesAgain() throws Exception {
        MqttHelper helper = Pridatec.getMqttHelper(app);
        // the broker drops the device when another client connects with its id
        MqttClient taker = new MqttClient("tcp://127.0.0.1:8443", Pridatec.getSenderId(), new MemoryPersistence());
        taker.connect();
        // The helper's initialized flag going false is how the drop is detected.
        TestSupport.await("the drop", 10000, () -> !helper.initialized);
        taker.disconnect();
        taker.close();
        helper.connectAndSubscribe(TOKEN); // as the bot screen does when it starts again
        aNoticeReachesTheDevice(helper);

        // The second round checks the same resubscription after an explicit disconnect rather than
        // a broker drop.
        helper.disconnect(app);
        TestSupport.await("the disconnect", 10000, () -> !helper.isConnected());
        helper.connectAndSubscribe(TOKEN);
        aNoticeReachesTheDevice(helper);
    }

    /** Once the bot's topic is subscribed, a notice on it reaches the device, which fetches the message. */
    private void aNoticeReachesTheDevice(MqttHelper helper) throws Exception {
        String topic = "bots/" + TOKEN + "/" + Pridatec.getSenderId();
        // Both the connection and the topic in the subscribed list are required, because a notice
        // published earlier would be lost.
        TestSupport.await("the subscription", 10000, () -> helper.isConnected() && subscribed().contains(topic));
        // A nanoTime-based id is unique to this call, so the request check below matches only this
        // notice's fetch.
        String id = "notice-" + System.nanoTime();
        notice(id);
        TestSupport.await("the notice's fetch", 10000, () -> request("/v1/conversations/" + id) != null);
    }

    @Test
    public void aNoticeForAnotherSenderIsDropped_aFailedFetchFallsBackToASync() throws Exception {
        List<Intent> received = listen(Pridatec.PRIDATEC_MESSAGE_RECEIVED);
        List<Intent> synced = listen("message.sync.finished");
        // The message is filed for another sender, while the notice is published on this device's
        // own topic, so the device fetches it and must drop it.
        String others = LocalBackend.push(TOKEN, "another-device",
                JsonParser.parseString("{\"text\":\"Not yours\"}").getAsJsonObject());

        notice(others);
        TestSupport.await("the fetch", 10000, () -> request("/v1/conversations/" + others) != null);
        // The timed wait acts as a one-second pause, so that any stray broadcast or sync has time
        // to show before both lists are checked as empty.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.await("a moment more", 3000, () -> System.currentTimeMillis() > end);
        assertTrue(received.isEmpty());
        assertTrue(synced.isEmpty());

        // An id the backend does not hold makes the fetch fail; the fallback shows as the
        // sync-finished broadcast and a request for /parse/classes/Conversation.
        notice("no-such-conversation");
        TestSupport.await("the sync", 10000, () -> !synced.isEmpty());
        assertNotNull(request("/v1/conversations/no-such-conversation"));
        assertNotNull(request("/parse/classes/Conversation"));
        assertTrue(received.isEmpty());
    }
}
