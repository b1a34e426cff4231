/*
 * Checks Pridatec.performSync against the Conversation rows LocalBackend holds. The tests look at
 * which rows it rebroadcasts as message-received local broadcasts, at the finished broadcast and
 * its count, and at the last sync date kept when counting fails. setUp waits for the SDK and its
 * first sync before resetting the backend, and tearDown resets the SDK. listen keeps only intents
 * whose tag extra equals TAG, the tag passed into performSync, so broadcasts from other syncs are
 * ignored.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.TestSupport;
import com.parse.Parse;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

/** Job 5, Parse sync: Pridatec.performSync against the backend's Conversation rows. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String TOKEN = LocalBackend.BOT_TOKEN;
    private static final String TAG = "sync-test";

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
        TestSupport.await("the sync that connecting starts", 10000, () -> Pridatec.getLastSyncDate() != null && !Pridatec.isSyncing());
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    private List<Intent> listen(String action) {
        // A CopyOnWriteArrayList can be read by await and iterated while further broadcasts are
        // still being added.
        List<Intent> heard = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TAG.equals(intent.getStringExtra("tag"))) {
                    heard.add(intent);
                }
            }
        }, new IntentFilter(action));
        return heard;
    }

    /**
     * Matches rows on body.text and returns the first match; with no match it throws instead of
     * returning null.
     */
    private static JsonObject row(String text) {
        for (JsonObject row : LocalBackend.conversations()) {
            if (text.equals(row.getAsJsonObject("body").get("text").getAsString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aSyncRebroadcastsTheRowsSinceTheLastSyncButNotTheDevicesOwn() throws Exception {
        String sender = Pridatec.getSenderId();
        LocalBackend.push(TOKEN, sender, JsonParser.parseString("{\"text\":\"Toss: India bat\"}").getAsJsonObject());
        // the device asks (its own row, then the bot's answer), and the bot sends one more
        DateTime before = Pridatec.getLastSyncDate();
        new PridatecSendService("sent-1").execute(new String[]{"Score?", "true", TOKEN}, app);
        // Comparing with the date from before the send tells the sync that follows the send apart
        // from the earlier one, and the isSyncing check waits until that sync has ended.
        TestSupport.await("the sync that follows a send", 15000, () -> Pridatec.getLastSyncDate().isAfter(before) && !Pridatec.isSyncing());
        String score = LocalBackend.push(TOKEN, sender, JsonParser.parseString("{\"text\":\"India 120/2\"}").getAsJsonObject());
        // the last sync ran just past the 30 s the app allows for latency after the toss row
        Pridatec.setLastSyncDate(new DateTime(row("Toss: India bat").get("createdAt").getAsLong() + 30001));
        List<Intent> received = listen(Pridatec.PRIDATEC_MESSAGE_RECEIVED);
        List<Intent> finished = listen("message.sync.finished");

        // The tag extra rides on the intent so the broadcasts of this sync carry it back to the
        // listen filters.
        Pridatec.performSync(app, new Intent().putExtra("tag", TAG));

        TestSupport.await("the sync", 15000, () -> !finished.isEmpty());
        List<String> ids = new ArrayList<>();
        for (Intent intent : received) {
            ids.add(intent.getStringExtra("id"));
        }
        String answer = row("You said: Score?").get("objectId").getAsString();
        // The order is the bot's answer, then the score. The toss row lies before the window, and
        // the device's own Score? row is not rebroadcast.
        assertEquals(List.of(answer, score), ids);
        assertEquals(TOKEN, received.get(1).getStringExtra("bot_token"));
        // The count of 2 covers only the rows rebroadcast, the answer and the score.
        assertEquals(2, finished.get(0).getIntExtra("number_of_messages_synced", 0));
        assertTrue(row("Score?").has("incoming")); // the device's own row was there to skip
    }

    @Test
    public void aSyncWhoseCountFailsKeepsTheLastSyncDate() throws Exception {
        DateTime last = new DateTime().minusHours(1);
        Pridatec.setLastSyncDate(last);
        List<Intent> finished = new CopyOnWriteArrayList<>();
        // This receiver has no tag filter, so any finished broadcast ends the wait.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("message.sync.finished"));
        JsonObject parse = LocalBackend.bot().getAsJsonObject("config").getAsJsonObject("parse");
        try {
            // Parse is re-initialised against another server so that the sync's count request
            // cannot succeed.
            Parse.initialize(new Parse.Configuration.Builder(app).applicationId(parse.get("applicationID").getAsString())
                    .server("https://127.0.0.1:9/parse/").build()); // the Parse server out of reach

            Pridatec.performSync(app, new Intent().putExtra("tag", TAG));

            TestSupport.await("the sync", 15000, () -> !finished.isEmpty());
            assertEquals(last.getMillis(), Pridatec.getLastSyncDate().getMillis()); // the rows since then are still to sync
        } finally {
            // The finally block restores the backend's Parse URL and the SDK's OkHttp client, so
            // later tests reach LocalBackend again even when an assertion above fails.
            Parse.initialize(new Parse.Configuration.Builder(app).applicationId(parse.get("applicationID").getAsString())
                    .server(parse.get("serverURL").getAsString()).clientBuilder(Pridatec.getOkHttpClient().newBuilder()).build());
        }
    }
}
