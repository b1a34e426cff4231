/*
 * Robolectric tests of PridatecSendService's HTTPS path and of its in-flight guard, against a
 * local backend. setUp registers local receivers that record every message.status broadcast per
 * message id and every received-message broadcast. The HTTPS tests first bring MQTT down, because
 * it is up after the SDK starts. send builds the argument array in a fixed order. A local await
 * drives the main looper, so that delayed posts run while the test waits. Checks read the
 * backend's recorded POSTs to /v1/messages, its conversations, the analytics events, the status
 * lists and toasts.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.helpers.MqttHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import io.jsonwebtoken.Jwts;
import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 4's send service: the HTTPS fallback with its failures, and a send while one is in flight. */
@RunWith(RobolectricTestRunner.class)
public class PridatecSendServiceTest {

    private static final String TOKEN = LocalBackend.BOT_TOKEN;

    /**
     * Each message id maps to its statuses in arrival order, so a list such as 0, 1 records both
     * the pending and the final state.
     */
    private final Map<String, List<Integer>> statuses = new ConcurrentHashMap<>();
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
        LocalBackend.reset();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra is recorded as 99, a value no assertion
                // expects.
                statuses.computeIfAbsent(intent.getStringExtra("id"), id -> new ArrayList<>())
                        .add(intent.getIntExtra("status", 99));
            }
        }, new IntentFilter("message.status"));
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Pridatec.PRIDATEC_MESSAGE_RECEIVED));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds. */
    private static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // Each round advances Robolectric's clock by 100 ms so delayed posts run, and the
        // real-time deadline bounds the wait; the short sleep gives background threads time to
        // progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Sends as BaseActivity does: payload, silent, bot token, action type, the text shown. */
    private void send(String id, String payload, String token, String label) {
        // Array order: payload, silent flag, bot token, action type, label; the id given to the
        // constructor is the id carried by the status broadcasts.
        new PridatecSendService(id).execute(new String[]{payload, "true", token, "postback", label}, app);
    }

    private void disconnectMqtt() throws InterruptedException {
        MqttHelper mqtt = Pridatec.getMqttHelper(app);
        // disconnect is retried each round until the helper reports no connection.
        await("the MQTT connection of the start", 10000, mqtt::isConnected);
        // disconnect acts once the start's subscription is in
        await("MQTT down", 5000, () -> {
            mqtt.disconnect(app);
            return !mqtt.isConnected();
        });
    }

    private List<RecordedRequest> posts() {
        List<RecordedRequest> posts = new ArrayList<>();
        for (RecordedRequest request : LocalBackend.requests()) {
            // Only POSTs whose path is exactly /v1/messages count as sends.
            if (request.getMethod().equals("POST") && request.getPath().equals("/v1/messages")) {
                posts.add(request);
            }
        }
        return posts;
    }

    @Test
    public void withoutMqttTheSignedMessageIsPostedToTheSendUrl_andTheFollowingSyncAnnouncesTheReply() throws Exception {
        disconnectMqtt();
        // Each recorded event is an array of its name and its Bundle of parameters.
        List<Object[]> analytics = TestSupport.recordAnalytics();

        send("m-1", "FIXTURES", TOKEN, "Fixtures");

        // Status 0 first, then 1.
        await("sent", 10000, () -> List.of(0, 1).equals(statuses.get("m-1")));
        // the send's analytics event carries no secret: the bot token signs the message
        await("the send's event", 5000, () -> analytics.stream().anyMatch(event -> ((String) event[0]).endsWith("sent_message_https")));
        // Every parameter of each sent_message_https event must differ from the bot token.
        for (Object[] event : analytics) {
            if (((String) event[0]).endsWith("sent_message_https")) {
                Bundle parameters = (Bundle) event[1];
                for (String key : parameters.keySet()) {
                    assertNotEquals(key, TOKEN, parameters.get(key));
                }
            }
        }
        assertEquals(1, posts().size());
        RecordedRequest post = posts().get(0);
        // The Host header names api.example, even though the request reached the local backend.
        assertEquals("api.example", post.getHeader("Host"));
        assertEquals(TOKEN, post.getHeader("api_token"));
        // raw is a JWS signed with the token's UTF-8 bytes as its key; parsing checks the
        // signature, and its subject is JSON holding the messaging array.
        String raw = new JSONObject(post.getBody().readUtf8()).getString("raw");
        JSONObject messaging = new JSONObject(Jwts.parser().setSigningKey(TOKEN.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(raw).getBody().getSubject()).getJSONArray("messaging").getJSONObject(0);
        assertEquals("FIXTURES", messaging.getJSONObject("message_data").getString("text"));
        assertEquals("Fixtures", messaging.getJSONObject("message_data").getString("label"));
        assertEquals(Pridatec.getSenderId(), messaging.getString("sender"));

        // the answer names the user the backend filed the message under; the sync that follows
        // the send announces the reply (its body is fetched by whoever shows it)
        String reply = LocalBackend.conversations().get(1).get("objectId").getAsString();
        await("the reply, by the sync after the send", 15000,
                () -> received.stream().anyMatch(intent -> reply.equals(intent.getStringExtra("id"))));
        // The SDK's user id becomes the to field of that reply.
        assertEquals(LocalBackend.conversations().get(1).get("to").getAsString(), Pridatec.getUserId());
    }

    @Test
    public void httpsFailuresMarkTheMessage_andOnlyAnUnreachableServersNoticeIsShown() throws Exception {
        disconnectMqtt();

        // a bot the backend does not know: it answers 400 with a message, which is not for the user
        send("m-2", "hi", "no-such-bot", "hi");
        // Status 0 then -2 marks a failed send.
        await("failed", 10000, () -> List.of(0, -2).equals(statuses.get("m-2")));
        // A single POST shows the 400 answer was not retried.
        assertEquals(1, posts().size());
        // Waiting for the sending flag to clear keeps the next send from being dropped as in
        // flight.
        await("the first send's end", 5000, () -> !Pridatec.isSending());

        // Points the send at a loopback address where the test expects no server to answer.
        Pridatec.setBaseUrl("https://127.0.0.1:9/v1/messages");
        send("m-3", "hi", TOKEN, "hi");
        await("failed", 10000, () -> List.of(0, -2).equals(statuses.get("m-3")));
        await("the notice", 5000, () -> !received.isEmpty());
        // Exactly one notice is received, from the unreachable server; the earlier 400 answer
        // produced none.
        assertEquals(1, received.size());
        String notice = received.get(0).getStringExtra("message");
        assertTrue(notice, new JSONObject(notice).getString("text").startsWith("Error occurred while sending"));
    }

    @Test
    public void aMessageThatCannotBeSignedIsMarkedFailed() throws Exception {
        send("m-5", "hi", "", "hi"); // no token: no key to sign with

        await("failed", 10000, () -> List.of(0, -2).equals(statuses.get("m-5")));
        // No POST is made for a message that could not be signed.
        assertEquals(0, posts().size());
    }

    @Test
    public void aSendWhileAnotherIsInFlightIsDroppedWithANotice() throws Exception {
        // Setting the flag by hand makes the service treat a send as already in flight.
        Pridatec.setSending(true);

        send("m-4", "hi", TOKEN, "hi");

        await("the pending mark", 5000, () -> statuses.containsKey("m-4"));
        await("the notice", 5000, () -> "Patience, My Friend....".equals(ShadowToast.getTextOfLatestToast()));
        // Only the pending status is sent, with neither a sent nor a failed one, and nothing
        // reaches the backend.
        assertEquals(List.of(0), statuses.get("m-4"));
        assertEquals(0, posts().size());
        assertEquals(0, LocalBackend.conversations().size());
    }
}
