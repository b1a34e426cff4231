/*
 * Robolectric tests of SingleBotActivity's chat, each going from the launcher through Get started
 * to the Messages tab with startChat. The local await helper moves the main looper forward in 50
 * ms steps and sleeps in real time between steps, so both UI tasks and the backend's network
 * replies can progress. Texts and buttons come from a walk over shown views only (collect), and
 * each row's time or status mark comes from markOf. What the device sends is checked in two ways:
 * a second MQTT client subscribed to the bot's topics records every payload, and messageData
 * verifies the signed "raw" field with the bot token and parses it; the backend's own request and
 * conversation logs are the other check.
 */
package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.stfalcon.chatkit.messages.MessageInput;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.jsonwebtoken.Jwts;
import localbackend.LocalBackend;

/**
 * Job 4: the Messages and Notifications tabs, each from the launcher through Get started, against
 * the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String TOKEN = LocalBackend.BOT_TOKEN;

    private Application app;
    private SingleBotActivity activity;
    /**
     * Set only by spyOnPublishes; tearDown disconnects and closes it when present.
     */
    private MqttClient spy;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
        // Clears the backend's state for each test, so conversations and POST counts from earlier
        // tests are not counted.
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (spy != null) {
            spy.disconnect();
            spy.close();
        }
        TestSupport.resetSdk();
    }

    /** Runs the host (main looper, frames and delayed posts) until the condition holds. */
    private static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // idleFor advances Robolectric's clock by 50 ms and runs the tasks due by then; the real
        // 20 ms sleep gives background network and MQTT threads time to deliver.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Launcher -> Get started -> the Messages tab, until the backend's answer to "Get started" is
     * shown; then a second's pause, the least the activity allows between two sends.
     */
    private View startChat() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        activity = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        View getStarted = activity.findViewById(R.id.get_started);
        // Get started is not clicked until it is enabled.
        await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        // The null check is needed because the list view does not exist until the Messages tab's
        // content is created.
        await("the Messages tab", 10000, () -> activity.findViewById(R.id.messagesList) != null
                && activity.findViewById(R.id.messagesList).isShown());
        View list = activity.findViewById(R.id.messagesList);
        await("the reply to Get started", 15000, () -> texts(list).contains("You said: Get started"));
        // 1100 ms gives 100 ms of margin over the one-second spacing, so the test's first send is
        // not held back.
        Thread.sleep(1100);
        return list;
    }

    /** The texts shown under a view, top to bottom of the view tree. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // A null buttons list means only texts are gathered.
        collect(view, found, null);
        return found;
    }

    private static Button button(View view, String text) {
        List<Button> found = new ArrayList<>();
        // The gathered texts are thrown away; the first shown button whose label matches exactly
        // is returned, and the error lists what was shown.
        collect(view, new ArrayList<>(), found);
        for (Button button : found) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text + " in " + texts(view));
    }

    private static void collect(View view, List<String> texts, List<Button> buttons) {
        // A hidden view is skipped along with its whole subtree, so texts on the other tab never
        // count.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. A Button is a TextView, so its label also appears among the
        // texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof Button && buttons != null) {
            buttons.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, buttons);
            }
        }
    }

    /** The time/status mark in the row whose text is the given one. */
    private static String markOf(View list, String text) {
        // Only direct children of the list are searched; the first row whose text matches exactly
        // wins, and the result is null when no row does.
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView messageText = rows.getChildAt(i).findViewById(R.id.messageText);
            if (messageText != null && messageText.getText().toString().equals(text)) {
                return ((TextView) rows.getChildAt(i).findViewById(R.id.messageTime)).getText().toString();
            }
        }
        return null;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** What the device publishes on the bot's MQTT topics, as another client subscribed there sees it. */
    private List<String> spyOnPublishes() throws Exception {
        // CopyOnWriteArrayList because Paho adds payloads on its own thread while the test thread
        // iterates the list.
        List<String> published = new CopyOnWriteArrayList<>();
        spy = new MqttClient("tcp://127.0.0.1:8443", "chat-test-spy", new MemoryPersistence());
        spy.connect();
        spy.subscribe("bots/" + TOKEN + "/+", (topic, message) ->
                published.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return published;
    }

    /** The message_data of the published message with this label, its JWS checked with the bot's token. */
    private static JSONObject messageData(List<String> published, String label) throws Exception {
        // Polls for up to 10 seconds, since the publish may arrive after the action that caused
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String payload : published) {
                // Payloads without a "raw" field are skipped.
                if (!payload.contains("raw")) {
                    continue;
                }
                // parseClaimsJws throws if the JWS does not verify with the token's UTF-8 bytes,
                // so an unsigned or wrongly signed message fails the test. The subject is JSON,
                // and message_data is taken from its first messaging entry.
                String subject = Jwts.parser().setSigningKey(TOKEN.getBytes(StandardCharsets.UTF_8))
                        .parseClaimsJws(new JSONObject(payload).getString("raw")).getBody().getSubject();
                JSONObject data = new JSONObject(subject).getJSONArray("messaging").getJSONObject(0)
                        .getJSONObject("message_data");
                if (label.equals(data.getString("label"))) {
                    return data;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing published with label " + label);
    }

    @Test
    public void typedTextIsSentAndShownWithItsMarkThenTheBackendsReply() throws Exception {
        View list = startChat();

        MessageInput input = activity.findViewById(R.id.input);
        input.getInputEditText().setText("hello bot");
        input.getButton().performClick();

        await("the typed text", 5000, () -> texts(list).contains("hello bot"));
        // The input box must be empty once the text has been sent.
        assertEquals("", input.getInputEditText().getText().toString());
        await("the reply", 15000, () -> texts(list).contains("You said: hello bot"));
        // The sent mark appears only after the backend's reply, on the row holding the typed text.
        await("the sent mark", 5000, () -> "\u2705\ufe0f".equals(markOf(list, "hello bot")));
        // the backend took it: signed with the bot's token, stored under this device's sender id
        boolean stored = false;
        for (JsonObject row : LocalBackend.conversations()) {
            // |= keeps the result true once any row matches: an incoming row from this device's
            // sender id carrying the typed text.
            stored |= row.has("incoming") && Pridatec.getSenderId().equals(row.get("clientId").getAsString())
                    && "hello bot".equals(row.getAsJsonObject("body").get("text").getAsString());
        }
        assertTrue(stored);
    }

    @Test
    public void withMqttDownTheTextIsPostedAndItsReplyComesWithTheSyncThatFollows() throws Exception {
        View list = startChat();
        MqttHelper mqtt = Pridatec.getMqttHelper(app);
        // With MQTT down, the send has to go by HTTP; posts() counts POST /v1/messages, and
        // exactly one more must appear.
        mqtt.disconnect(app);
        await("MQTT down", 5000, () -> !mqtt.isConnected());

        long before = posts();
        MessageInput input = activity.findViewById(R.id.input);
        input.getInputEditText().setText("scores please");
        input.getButton().performClick();

        await("the sent mark", 10000, () -> "\u2705\ufe0f".equals(markOf(list, "scores please")));
        assertEquals(before + 1, posts());
        await("the reply", 15000, () -> texts(list).contains("You said: scores please"));
    }

    @Test
    public void aSendWithTextAndNoPayloadSendsTheText() throws Exception {
        startChat();
        List<String> published = spyOnPublishes();

        // The broadcast carries text and no payload; messageData then finds it by a label equal to
        // the text and checks that the sent text is the same text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("send.message").putExtra("text", "Any rain today?"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Any rain today?", messageData(published, "Any rain today?").getString("text"));
    }

    private static long posts() {
        // Counts every POST to /v1/messages that the backend has logged since its last reset.
        return LocalBackend.requests().stream()
                .filter(r -> r.getMethod().equals("POST") && r.getPath().equals("/v1/messages")).count();
    }

    @Test
    public void cardsAreShownAndAPostbackButtonSendsItsPayload() throws Exception {
        View list = startChat();
        List<String> published = spyOnPublishes();

        // Two card elements: the first has a postback button and a call button, the second has a
        // single postback button.
        LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"attachment\":{\"type\":\"template\",\"payload\":"
                + "{\"elements\":[{\"title\":\"India v Australia\",\"subtitle\":\"Day 2, lunch\","
                + "\"image_url\":\"https://api.example/images/match1.png\",\"buttons\":["
                + "{\"type\":\"postback\",\"title\":\"Scorecard\",\"payload\":\"SCORECARD_1\"},"
                + "{\"type\":\"call\",\"title\":\"Call us\",\"payload\":\"X\"}]},"
                + "{\"title\":\"England v India\",\"subtitle\":\"Day 1, stumps\",\"buttons\":["
                + "{\"type\":\"postback\",\"title\":\"Commentary\",\"payload\":\"COMMENTARY_2\"}]}]}}}"));

        // Waits for the second card's title, so both cards are in the list.
        await("the cards", 15000, () -> texts(list).contains("England v India"));
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("India v Australia", "Day 2, lunch", "Scorecard",
                "Day 1, stumps", "Commentary")));
        // The call-type button must not be shown.
        assertFalse(shown.contains("Call us"));

        // The postback is published with the button title as label, its payload as text and
        // action_type "postback".
        button(list, "Commentary").performClick();

        // A non-null mark shows that the button title appears as a message row of its own, not
        // only as the card's label.
        await("the button's text as the user's message", 5000, () -> texts(list).contains("Commentary")
                && markOf(list, "Commentary") != null);
        JSONObject data = messageData(published, "Commentary");
        assertEquals("COMMENTARY_2", data.getString("text"));
        assertEquals("postback", data.getString("action_type"));
        await("the reply", 15000, () -> texts(list).contains("You said: Commentary"));
    }

    @Test
    public void clearConversationEmptiesTheListAndASyncDoesNotBringItBack() throws Exception {
        View list = startChat();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The clear action must be visible in the Messages tab's toolbar menu.
        assertTrue(toolbar.getMenu().findItem(R.id.action_clear_conversation).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_clear_conversation, 0);

        await("an empty list", 5000, () -> texts(list).isEmpty());
        // Registered only after the clear, so only the sync started below can fill this list.
        List<Boolean> synced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(true);
            }
        }, new IntentFilter("message.sync.finished"));
        Pridatec.performSync(activity);
        await("a sync", 15000, () -> !synced.isEmpty());
        // After the sync, the list must still show nothing at all.
        assertEquals(List.of(), texts(list));
    }

    @Test
    public void aNotificationsMessageShowsInTheNotificationsTabOnly() throws Exception {
        View chat = startChat();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Index 1 is the Notifications tab and index 0 is Messages.
        assertEquals("Notifications", tabs.getTabAt(1).getText().toString());

        tabs.getTabAt(1).select();
        // Waits until the chat list is hidden and the pager is shown, so the tab switch is
        // complete.
        await("the Notifications tab", 5000, () -> !chat.isShown() && activity.findViewById(R.id.pager).isShown());

        // category "notifications" in data routes the message to the Notifications tab.
        LocalBackend.push(TOKEN, Pridatec.getSenderId(),
                json("{\"text\":\"Rain stops play at Lord's\",\"data\":{\"category\":\"notifications\"}}"));

        View pager = activity.findViewById(R.id.pager);
        await("the notification", 15000, () -> texts(pager).contains("Rain stops play at Lord's"));
        tabs.getTabAt(0).select();
        await("the Messages tab", 5000, chat::isShown);
        // The earlier reply still has its row and mark, so the Messages list kept its rows while
        // gaining nothing new.
        assertNotNull(markOf(chat, "You said: Get started"));
        assertFalse(texts(chat).contains("Rain stops play at Lord's"));
    }

    @Test
    public void aRepliesQuickRepliesShowAsButtonsAndATapSendsItsPayloadThenTheyGo() throws Exception {
        View list = startChat();
        // The quick replies shown after the reply to Get started; "Live scores" and "Fixtures"
        // must be among them.
        ViewGroup quickReplies = activity.findViewById(R.id.quick_replies);
        List<String> published = spyOnPublishes();

        Button live = button(quickReplies, "Live scores");
        assertTrue(texts(quickReplies).contains("Fixtures"));
        List<Integer> shownWhenSent = new ArrayList<>();
        // Records the quick-reply container's child count at the moment each send broadcast fires;
        // List.of(0) means one send, made after the buttons were removed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownWhenSent.add(quickReplies.getChildCount());
            }
        }, new IntentFilter("send.message"));
        TestSupport.tap(activity, live);

        assertEquals(List.of(0), shownWhenSent);
        await("the tapped reply as the user's message", 5000, () -> texts(list).contains("Live scores"));
        JSONObject data = messageData(published, "Live scores");
        assertEquals("LIVE_SCORES", data.getString("text"));
        assertEquals("quick_reply", data.getString("action_type"));
        // The reply brings back a set of quick replies, two of them.
        await("the reply and its quick replies", 15000, () -> texts(list).contains("You said: Live scores")
                && quickReplies.getChildCount() == 2);
    }

    @Test
    public void aCardsShareOpensTheChooserWithTheScreenshotOnceTheUserGrantsStorage() throws Exception {
        View list = startChat();
        LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"attachment\":{\"type\":\"template\",\"payload\":"
                + "{\"elements\":[{\"title\":\"India v Australia\",\"subtitle\":\"Day 2, lunch\",\"buttons\":["
                + "{\"type\":\"share\",\"title\":\"Share\",\"url\":\"https://api.example/match1\"}]}]}}}"));
        await("the card", 15000, () -> texts(list).contains("India v Australia"));

        button(list, "Share").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // as Android does: it asks the user only for a permission that the manifest declares
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission is requested, and the manifest must declare it.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(List.of(declared).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The grant and the result callback are both made here by hand; the test itself plays the
        // user's answer.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The chooser wraps an ACTION_SEND intent whose stream is a content URI from the app's own
        // provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".provider", screenshot.getAuthority());
    }

    @Test
    public void aWebLinkWithTextOpensTheBotScreenAndSendsTheText() throws Exception {
        // A browsable link to the bot's name, with text and payload query parameters; resolving it
        // checks that a manifest intent filter sends it to SingleBotActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://webchat.example/"
                + LocalBackend.bot().get("name").getAsString() + "?text=Scores%20please&payload=LIVE_SCORES"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SingleBotActivity.class.getName(), resolved.activityInfo.name);

        List<String> published = spyOnPublishes();
        // Built straight from the link, with no Get started click; the link alone must make the
        // screen send its text.
        activity = Robolectric.buildActivity(SingleBotActivity.class,
                link.setClassName(app, resolved.activityInfo.name)).setup().get();

        await("the link's text sent", 15000, () -> published.stream().anyMatch(p -> p.contains("raw")));
        // The label comes from the text parameter and the sent text from the payload parameter.
        assertEquals("LIVE_SCORES", messageData(published, "Scores please").getString("text"));
    }

    @Test
    public void anImageWithoutCaptionAfterAClearShowsNoCaptionOfTheClearedOne() throws Exception {
        View list = startChat();
        // An image with a caption is shown and then cleared; a second image without a caption must
        // not show the cleared caption.
        LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"text\":\"Toss: India bat\",\"attachment\":"
                + "{\"type\":\"image\",\"payload\":{\"url\":\"https://api.example/images/toss.png\"}}}"));
        await("the captioned image", 15000, () -> texts(list).contains("Toss: India bat"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_clear_conversation, 0);
        await("an empty list", 5000, () -> texts(list).isEmpty());

        LocalBackend.push(TOKEN, Pridatec.getSenderId(),
                json("{\"attachment\":{\"type\":\"image\",\"payload\":{\"url\":\"https://api.example/images/pitch.png\"}}}"));
        // Waits until the list has two child views before checking the texts.
        await("the second image", 15000, () -> ((RecyclerView) list).getChildCount() == 2);
        assertFalse(texts(list).toString(), texts(list).contains("Toss: India bat"));
    }

    @Test
    public void aFlingThroughManyCardNotificationsShowsEachRowsOwnCardOnly() throws Exception {
        startChat();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Pushes 40 card notifications titled "Match 0" to "Match 39" while the Notifications tab
        // is shown.
        for (int i = 0; i < 40; i++) {
            LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"data\":{\"category\":\"notifications\"},"
                    + "\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":[{\"title\":\"Match " + i
                    + "\",\"subtitle\":\"Result\"}]}}}"));
        }
        await("the notifications", 30000, () -> TestSupport.shows(activity.findViewById(R.id.pager), "Match 39"));
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryFragment).findFirst().get().getView();
        // The tab's adapter must reach 41 items before the scroll.
        await("all notifications", 30000, () -> list.getAdapter().getItemCount() == 41);

        // One large scroll up to the oldest rows, which binds many rows in a row.
        list.scrollBy(0, -100000); // up to the oldest, as a fling does
        // Waits until no row has zero cards, then idles 200 ms more so late binds run; every row
        // must then hold exactly one card.
        await("the rows' cards", 5000, () -> !cardsPerRow(list).contains(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Set.of(1), new HashSet<>(cardsPerRow(list)));
    }

    private static List<Integer> cardsPerRow(RecyclerView list) {
        // Rows without a messageView are skipped; each number is how many children that row's
        // messageView holds.
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = list.getChildAt(i).findViewById(R.id.messageView);
            if (row != null) {
                cards.add(row.getChildCount());
            }
        }
        return cards;
    }
}
