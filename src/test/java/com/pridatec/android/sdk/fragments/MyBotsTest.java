/*
 * Robolectric tests that drive the SDK's bot grid and bot list fragments inside a small host
 * activity, against a local HTTP backend started once for the class. A typical test seeds the bot
 * repository, launches Home in grid or list mode and waits on the UI with TestSupport.await,
 * because loading ends asynchronously. It then checks the cell names, the activity a tap starts,
 * the recorded backend requests or what is left in the repository. The backend is reset before
 * each test, and BotListService is stopped and the SDK reset after each one.
 */
package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import localbackend.LocalBackend;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 8, the SDK's home for a multi-bot app: MyBotGridFragment (views/BotGrid) and MyBotListFragment
 * placed by a host activity the way README shows, the bot list from BotListService and delete by
 * long press (bot.delete).
 */
@RunWith(RobolectricTestRunner.class)
public class MyBotsTest {

    /** README's host: an SDK activity that places the fragment the intent names. */
    public static class Home extends BaseActivity {
        /**
         * Picks the fragment from the boolean extra "list": true gives the list fragment, and a
         * missing or false extra gives the grid. The fragment is placed only on a fresh start.
         * After recreation the fragment manager restores the one already there, so it is not
         * replaced by a new instance.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Fragment home = getIntent().getBooleanExtra("list", false) ? new MyBotListFragment() : new MyBotGridFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, home)
                        .commit();
            }
        }
    }

    /**
     * Set before each test. It is the context for string resources, repositories, local broadcasts
     * and the shadow that records started activities.
     */
    private Application app;

    /**
     * The backend starts once for the whole class; setUp only resets it between tests.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes after the SDK is ready, so what the SDK sent while starting is not left
        // in the backend when a test counts requests.
        TestSupport.awaitSdk();
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Stops any BotListService run a test set off, such as the featured-bots fetch of an empty
        // grid.
        BotListService.stop();
        TestSupport.resetSdk();
    }

    /**
     * The bots are stored with updated 1000 and 2000, and the grid must list Football Live (2000)
     * first, newest first, with an Add bot cell last. Cell 0 must start SingleBotActivity with
     * that Bot as a serializable extra, and cell 2, the Add cell, must start BotListActivity.
     */
    @Test
    public void theGridShowsTheStoredBotsAndTheAddCell_aTapOpensTheBotScreen() throws Exception {
        store(LocalBackend.BOT_TOKEN, "Cricket Scores", 1000);
        store("football-local-bot-token", "Football Live", 2000);
        Home home = launch(false);
        BotGrid grid = home.findViewById(R.id.bot_grid);

        // The adapter is set asynchronously, so the test waits for it rather than reading the grid
        // right after setup.
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);
        assertEquals("Football Live, Cricket Scores, Add bot", cells(grid));
        assertEquals(app.getString(R.string.mybots), ((TextView) home.findViewById(R.id.title)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("football-local-bot-token", ((Bot) opened.getSerializableExtra("bot")).getToken());
        assertNull("stored without a description", ((Bot) opened.getSerializableExtra("bot")).getDescription());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(BotListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With nothing stored, the grid asks the backend for featured bots. The local backend answers
     * with one bot, giving one bot cell plus Add bot, and the title switches to the featured-bots
     * string. A count of exactly one request shows the list is fetched once.
     */
    @Test
    public void withNoStoredBotsTheGridShowsTheFeaturedBotsFromBotListService() throws Exception {
        Home home = launch(false);
        BotGrid grid = home.findViewById(R.id.bot_grid);

        TestSupport.await("the grid", 10000, () -> grid.getAdapter() != null);
        assertEquals("Cricket Scores, Add bot", cells(grid));
        assertEquals(app.getString(R.string.featured_bots), ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertEquals(1, requests("GET /v1/bots?featured=true"));
    }

    /**
     * Runs the real first-use flow: the launcher intent opens SingleBotActivity, Get started
     * obtains a user id, and the bot is stored with status 1 and listed on the backend for that
     * user. Item 0 of the long-press dialog must then send one DELETE for that user and token,
     * remove the stored bot and leave only Add bot in the grid.
     */
    @Test
    public void aLongPressDeletesTheBotOnTheBackendAndLocally() throws Exception {
        // the user talks to the bot: the backend lists it for the user and the app stores it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SingleBotActivity.class);
        View getStarted = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get().findViewById(R.id.get_started);
        TestSupport.await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        TestSupport.await("the user id", 10000, () -> !Pridatec.getUserId().isEmpty());
        // Built before the delete so that the backend's list for this user can be read back
        // afterwards with the SDK's HTTP client.
        String userBots = "https://api.example/v1/bots/" + Pridatec.getUserId();
        assertEquals(LocalBackend.BOT_TOKEN, storedToken());
        Home home = launch(false);
        BotGrid grid = home.findViewById(R.id.bot_grid);
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);

        // Position 0 is the only bot cell; the Add cell follows it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cricket Scores", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);

        TestSupport.await("the bot removed here", 10000, () -> storedToken() == null);
        TestSupport.await("the grid refreshed", 10000, () -> "Add bot".equals(cells(grid)));
        assertEquals(1, requests("DELETE /v1/bots/" + Pridatec.getUserId() + "/" + LocalBackend.BOT_TOKEN));
        assertEquals("[]", Pridatec.getOkHttpClient().newCall(new Request.Builder().url(userBots).build()).execute().body().string());
    }

    /**
     * In list mode the RecyclerView holds one row per bot plus an add row, so one stored bot gives
     * two rows. bot_view shows, no_bot_view is gone and the grid is shown too. The last row, the
     * add row, starts BotTabListActivity, while the grid's Add cell starts BotListActivity.
     */
    @Test
    public void theListShowsTheStoredBotsAndItsAddCellOpensTheCatalogue() throws Exception {
        store(LocalBackend.BOT_TOKEN, "Cricket Scores", 1000);
        Home home = launch(true);
        RecyclerView row = home.findViewById(R.id.bot_list_recyclerv);

        // Waits on the child count, since the rows are bound after the activity's setup returns.
        TestSupport.await("the row", 5000, () -> row.getChildCount() == 2);
        assertEquals("Cricket Scores", ((TextView) row.getChildAt(0).findViewById(R.id.bot_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bot_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.no_bot_view).getVisibility());
        BotGrid grid = home.findViewById(R.id.bot_grid);
        assertTrue(grid.isShown());
        assertEquals("Cricket Scores, Add bot", cells(grid));

        row.getChildAt(1).performClick();
        assertEquals(BotTabListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With nothing stored, the list first fills with the backend's one bot plus the add row. A
     * "bot.list.received" broadcast carrying an empty JSON array then replaces it, leaving only
     * the add row, so an empty result is applied rather than ignored.
     */
    @Test
    public void anEmptyBotListLeavesOnlyTheAddCellInTheList() throws Exception {
        RecyclerView row = launch(true).findViewById(R.id.bot_list_recyclerv);
        // Waiting for the service to stop as well keeps its own broadcast from landing after the
        // test's empty one and filling the list again.
        TestSupport.await("a bot of the backend", 10000, () -> row.getAdapter().getItemCount() == 2 && !BotListService.isRunning());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("bot.list.received").putExtra("bots", "[]"));
        TestSupport.await("the add cell alone", 5000, () -> row.getAdapter().getItemCount() == 1);
    }

    /**
     * Detaching and re-attaching destroys the fragment's view and builds a new one while the
     * fragment object survives. The new view must again get a grid adapter holding the stored bot
     * and the Add cell, in grid mode (false) and in list mode (true).
     */
    @Test
    public void theGridAndTheListShowTheBotsInAViewMadeAgain() throws Exception {
        store(LocalBackend.BOT_TOKEN, "Cricket Scores", 1000);
        for (boolean list : new boolean[]{false, true}) {
            FragmentManager fragments = launch(list).getSupportFragmentManager();
            Fragment home = fragments.findFragmentById(android.R.id.content);
            // commitNow runs each transaction at once, so the old view is torn down before the
            // attach builds the new one.
            fragments.beginTransaction().detach(home).commitNow();
            fragments.beginTransaction().attach(home).commitNow();

            // The grid is looked up in the new view; a reference taken before the detach would
            // point at the discarded one.
            BotGrid grid = home.getView().findViewById(R.id.bot_grid);
            TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);
            assertEquals("Cricket Scores, Add bot", cells(grid));
        }
    }

    /**
     * After pause, stop, restart and resume the grid gets a new adapter. A "message.sync.finished"
     * broadcast must still reach that new adapter and notify its observers.
     */
    @Test
    public void aSyncAfterTheAppCameBackRefreshesTheGrid() throws Exception {
        store(LocalBackend.BOT_TOKEN, "Cricket Scores", 1000);
        // going to the background unbinds Custom Tabs: as on a device, no such service and no callback on unbinding
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup();
        BotGrid grid = home.get().findViewById(R.id.bot_grid);
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);
        // Kept to tell when the resumed fragment has set a different adapter instance.
        ListAdapter before = grid.getAdapter();
        home.pause().stop().restart().resume();
        TestSupport.await("the grid again", 5000, () -> grid.getAdapter() != before);
        // A one-element array lets the anonymous observer set a flag that the await lambda reads,
        // because captured locals must be effectively final.
        boolean[] refreshed = {false};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("message.sync.finished").putExtra("number_of_messages_synced", 1));
        TestSupport.await("the grid refreshed", 5000, () -> refreshed[0]);
    }

    /**
     * The user id is switched to one the backend holds no bots for, so the delete sent through the
     * "bot.delete" broadcast is refused. The fragment must then show the connection error dialog,
     * and the stored bot must remain.
     */
    @Test
    public void aDeleteTheBackendRefusesShowsTheErrorAndKeepsTheBot() throws Exception {
        store(LocalBackend.BOT_TOKEN, "Cricket Scores", 1000);
        Pridatec.setUserId("user-without-bots");
        launch(true);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("bot.delete").putExtra("bot_token", LocalBackend.BOT_TOKEN));

        TestSupport.await("the error", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Check your internet connection and try again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, requests("DELETE /v1/bots/user-without-bots/" + LocalBackend.BOT_TOKEN));
        assertEquals(LocalBackend.BOT_TOKEN, storedToken());
    }

    /**
     * Builds Home through the full Robolectric lifecycle up to resumed; list chooses the fragment
     * as in Home.onCreate.
     */
    private Home launch(boolean list) {
        return Robolectric.buildActivity(Home.class, new Intent(app, Home.class).putExtra("list", list)).setup().get();
    }

    /**
     * Stores an active bot (status 1) straight into the repository without the backend. The name
     * is the display name in lower case, and updated sets its place in the grid, newest first.
     */
    private void store(String token, String displayName, long updated) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setName(displayName.toLowerCase());
        bot.setDisplayName(displayName);
        bot.setStatus(1);
        bot.setUpdated(updated);
        Pridatec.getBotRepository(app).insert(bot);
    }

    /**
     * Returns the token of the first bot with status 1, or null when none is left. The tests that
     * call it hold at most one such bot.
     */
    private String storedToken() {
        Bot bot = Pridatec.getBotRepository(app).find(ObjectFilters.eq("status", 1)).firstOrDefault();
        return bot == null ? null : bot.getToken();
    }

    /** The names on the grid's cells, in order. */
    private static String cells(BotGrid grid) {
        // Each cell is inflated afresh from the adapter with no convert view, so the names come
        // from the data even for cells the grid has not laid out. For example, one stored bot
        // gives "Cricket Scores, Add bot".
        ListAdapter adapter = grid.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, grid);
            names.append(i > 0 ? ", " : "").append(((TextView) cell.findViewById(R.id.bot_name)).getText());
        }
        return names.toString();
    }

    /**
     * Counts recorded backend requests whose method and path, joined by one space, equal the
     * argument. The path includes the query, as in "GET /v1/bots?featured=true".
     */
    private static int requests(String methodAndPath) {
        int count = 0;
        for (RecordedRequest request : LocalBackend.requests()) {
            if ((request.getMethod() + " " + request.getPath()).equals(methodAndPath)) {
                count++;
            }
        }
        return count;
    }
}
