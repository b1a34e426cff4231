/*
 * Drives the app's Firebase messaging service under Robolectric and checks what follows:
 * notifications posted, messages stored, WorkManager runs, analytics events, and requests recorded
 * by LocalBackend. The service is resolved from the manifest and started with intents shaped like
 * Firebase's. setUp waits for the SDK and for the sync that connecting starts, and only then
 * resets LocalBackend, so the requests the checks look for come after that sync. tearDown resets
 * the SDK and drops WorkManager's delegate so each test's Application gets its own instance.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.browser.customtabs.CustomTabsService;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.workers.NotificationWorker;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 5, push: what Firebase hands the app's messaging service (data messages, dropped messages, a new
 * token), on through WorkManager and NotificationWorker to the notification, or to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The bot token is also what the checks expect as the notification channel id and as the
     * api_token header of the token registration.
     */
    private static final String TOKEN = LocalBackend.BOT_TOKEN;

    private Application app;
    private NotificationManager notifications;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        TestSupport.awaitSdk();
        TestSupport.await("the sync that connecting starts", 10000, () -> Pridatec.getLastSyncDate() != null && !Pridatec.isSyncing());
        // Resetting after the wait, not before it, keeps the start-up sync from adding requests
        // once the backend has been cleared.
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
        // the process ends between tests on a device; WorkManager's instance would outlive this Application
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Hands an intent to the service the manifest declares for com.google.firebase.MESSAGING_EVENT, as
     * Firebase does with what it receives.
     */
    private void deliver(Intent intent) throws Exception {
        // The class is looked up by action rather than named, so the test follows whatever service
        // the manifest registers; with none declared, service is null and the next line throws.
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        intent.setClassName(app, service.serviceInfo.name);
        // create() runs the service's onCreate, then startCommand(0, 1) hands it the intent with
        // flags 0 and start id 1.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
    }

    /** A data message as Firebase delivers it: its sender and data pairs as the extras. */
    private static Intent dataMessage(String from, Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from);
        // Each data pair becomes a top-level string extra beside from, e.g. token, id, title and
        // body.
        data.forEach(intent::putExtra);
        return intent;
    }

    private static String firebaseSender() {
        // Reads sender_id from the bot config the backend serves;
        // aMessageFromAnotherFirebaseSenderIsIgnored delivers with a different sender and expects
        // nothing to be fetched.
        return LocalBackend.bot().getAsJsonObject("config").getAsJsonObject("firebase").get("sender_id").getAsString();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Matches the whole path, query string included, and returns the first such request or null;
     * callers treat null as not sent yet.
     */
    private static RecordedRequest request(String path) {
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    /** The state of the app's NotificationWorker run, null before WorkManager has one. */
    private WorkInfo.State workState() {
        try {
            // Only the first WorkInfo under NotificationWorker's class-name tag is read, so if
            // there is more than one run, the state is that of whichever WorkManager lists first.
            List<WorkInfo> runs = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorker.class.getName()).get();
            return runs.isEmpty() ? null : runs.get(0).getState();
        } catch (IllegalStateException notYetInitialized) {
            return null;
        } catch (Exception e) {
            // Any other failure of get(), such as an interruption or an execution error, fails the
            // test instead of being waited out.
            throw new AssertionError(e);
        }
    }

    /** Launcher -> Get started, until the bot's answer is shown: the bot is now one the user talks to. */
    private ActivityController<SingleBotActivity> startChat() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        ActivityController<SingleBotActivity> chat = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup();
        View getStarted = chat.get().findViewById(R.id.get_started);
        TestSupport.await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        // The echo reply shows the local backend answered the click, not just that the click
        // registered.
        TestSupport.await("the bot's answer", 20000, () -> TestSupport.shows(chat.get().findViewById(R.id.messagesList), "You said: Get started"));
        return chat;
    }

    @Test
    public void aDataMessageInTheBackgroundIsFetchedStoredAndNotifiedOnTheBotsChannel() throws Exception {
        // no browser with a custom tabs service here (the app binds one when its last screen stops),
        // and unbinding calls no onServiceDisconnected, as on a device
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Pausing and stopping the chat puts the app in the background before the push arrives.
        startChat().pause().stop();
        // The id LocalBackend.push returns is the one the data message carries, so the app can
        // fetch the message by it.
        String id = LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"text\":\"Rain stops play\"}"));

        deliver(dataMessage(firebaseSender(), Map.of("token", TOKEN, "id", id, "title", "Lord's", "body", "Rain stops play")));

        TestSupport.await("the notification", 20000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(TOKEN, shown.getChannelId());
        // The title checked here is not the push's own title. The push's title and body appear in
        // the text, joined by a newline: Lord's and Rain stops play give "Lord's\nRain stops
        // play".
        assertEquals("Cricket Scores", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lord's\nRain stops play", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(TOKEN));
        // Finding the message in the local repository under the same id shows it was fetched and
        // stored, not only notified.
        assertNotNull(Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", id)).firstOrDefault());

        // a second push: each notification's tap opens its own message
        String second = LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"text\":\"Play resumes\"}"));
        deliver(dataMessage(firebaseSender(), Map.of("token", TOKEN, "id", second, "title", "Lord's", "body", "Play resumes")));
        // A count of two means the second post did not replace the first.
        TestSupport.await("the second notification", 20000, () -> shadowOf(notifications).getAllNotifications().size() == 2);
        Set<String> opened = new HashSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent[] taps = shadowOf(notification.contentIntent).getSavedIntents();
            // A PendingIntent can hold a back stack of intents; the last one is what the tap
            // opens, and its id extra names the message.
            opened.add(taps[taps.length - 1].getStringExtra("id"));
        }
        // Set comparison ignores the order of the posted notifications; if both taps carried the
        // same id, the set would hold one id and the check would fail.
        assertEquals(Set.of(id, second), opened);
    }

    @Test
    public void aPushForAStoredMessageIsNotifiedOnce() throws Exception {
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        startChat().pause().stop();
        String id = LocalBackend.push(TOKEN, Pridatec.getSenderId(), json("{\"text\":\"Stumps\"}"));
        Map<String, String> push = Map.of("token", TOKEN, "id", id, "title", "Lord's", "body", "Stumps");
        deliver(dataMessage(firebaseSender(), push));
        // Both conditions are awaited so the repeat delivery below meets a message that is already
        // stored.
        TestSupport.await("the message, fetched and stored", 20000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", id)).firstOrDefault() != null);
        // Recording starts only after the first notification, so that notification's event is not
        // counted.
        List<Object[]> analytics = TestSupport.recordAnalytics();
        // Emptying the shade means the await below can only pass on a notification posted for the
        // repeat delivery.
        notifications.cancelAll();

        deliver(dataMessage(firebaseSender(), push)); // Firebase delivers it again

        TestSupport.await("the notification", 20000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        long end = System.currentTimeMillis() + 1000;
        // await serves as a timed sleep here: its condition turns true one second later, within
        // the 3 s limit, giving a duplicate post or event time to arrive before counting.
        TestSupport.await("a moment more", 3000, () -> System.currentTimeMillis() > end);
        assertEquals(1, analytics.stream().filter(event -> event[0].equals("notification_shown")).count());
    }

    @Test
    public void aMessageFromAnotherFirebaseSenderIsIgnored() throws Exception {
        // an id the backend never noticed to the device: only the worker could ask for it
        deliver(dataMessage("999999999999", Map.of("token", TOKEN, "id", "not-noticed-1", "title", "Lord's", "body", "Rain stops play")));

        // The worker runs to success even for a foreign sender; what matters is that it neither
        // requested the conversation nor posted anything.
        TestSupport.await("the worker's run", 20000, () -> workState() == WorkInfo.State.SUCCEEDED);
        long end = System.currentTimeMillis() + 1000;
        TestSupport.await("a moment more", 3000, () -> System.currentTimeMillis() > end);
        assertNull(request("/v1/conversations/not-noticed-1"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void messagesFirebaseDroppedAreFetchedByASync() throws Exception {
        // deleted_messages is the message type Firebase uses to report that pending messages were
        // dropped; no data pairs come with it.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));

        // Any request to the Parse Conversation class shows that a sync started, which is all this
        // test needs.
        TestSupport.await("the sync", 10000, () -> request("/parse/classes/Conversation") != null);
    }

    @Test
    public void aNewTokenIsStoredAndPostedToTheBackendUnderTheUsersId() throws Exception {
        Pridatec.setUserId("user-7"); // the id the backend gave this device in an earlier conversation

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));

        // The path carries the user id set above, so a registration under any other id would time
        // out here.
        TestSupport.await("the token's registration", 10000, () -> request("/v1/users/token/user-7") != null);
        RecordedRequest registration = request("/v1/users/token/user-7");
        assertEquals("POST", registration.getMethod());
        assertEquals(TOKEN, registration.getHeader("api_token"));
        JSONObject body = new JSONObject(registration.getBody().readUtf8());
        assertEquals("fcm-token-2", body.getString("token"));
        assertEquals("firebase", body.getString("source"));
        // The new token is kept on the device as well as posted.
        assertEquals("fcm-token-2", Pridatec.getDeviceToken());
    }
}
