/*
 * Tests the bot catalogue screens, built by Robolectric against the local backend. These are the
 * tabbed activity's Explore and My bots pages with its toolbar search, and the list activity
 * filled from BotListService's broadcast. setUp waits for the SDK started by the Application and
 * then clears the backend's recorded requests; tearDown stops the service and resets the SDK.
 * Helpers read a list's contents by binding a fresh view holder and find a tab page by its
 * fragment_type argument. They also list the backend paths requested, so tests can check both what
 * is shown and what was asked for. Offline tests stop the backend and restart it in a finally
 * block, since it is started only once per class.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.BotListService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 8, the catalogue's hosts: BotTabListActivity (Explore / My bots pages, search, paging against
 * the backend's explore and lookup) and BotListActivity (the list BotListService broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class BotCatalogueTest {

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // awaitSdk also restarts the SDK when a late task of the previous test left it bound to
        // that test's Application.
        TestSupport.awaitSdk();
        // Reset after the SDK's start, so requested sees only this test's calls.
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        BotListService.stop();
        TestSupport.resetSdk();
    }

    @Test
    public void exploreListsTheBackendsBotsAndPagingAppendsTheNextPage() throws Exception {
        BotTabListActivity activity = Robolectric.buildActivity(BotTabListActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.bot_tabs);
        assertEquals("Explore", tabs.getTabAt(0).getText());
        assertEquals("My bots", tabs.getTabAt(1).getText());

        RecyclerView list = page(activity, 0).findViewById(R.id.bot_list_recycler);
        // The first explore page is limit=10 bots; the names at 0 and 9 come from the backend's
        // data.
        TestSupport.await("the first page", 10000, () -> list.getAdapter().getItemCount() == 10);
        assertEquals("Cricket Scores", name(list, 0));
        assertEquals("Weather Watch", name(list, 9));

        // Scrolling far past the end reaches the last row, which asks for the next page; the
        // backend has 3 more, giving 13.
        list.scrollBy(0, 100000);

        TestSupport.await("the next page", 10000, () -> list.getAdapter().getItemCount() == 13);
        assertEquals("Book Club", name(list, 12));
        // The exact list shows skip moving by the page size, 0 then 10, and that neither page was
        // requested twice.
        assertEquals("[/v1/explore?q=&limit=10&skip=0, /v1/explore?q=&limit=10&skip=10]", requested("/v1/explore").toString());
    }

    @Test
    public void searchNarrowsTheListAndAnEmptyResultShowsTheEmptyText() throws Exception {
        BotTabListActivity activity = Robolectric.buildActivity(BotTabListActivity.class).setup().get();
        View page = page(activity, 0);
        RecyclerView list = page.findViewById(R.id.bot_list_recycler);
        TestSupport.await("the first page", 10000, () -> list.getAdapter().getItemCount() == 10);
        SearchView search = search(activity);

        // Not submitted: the list narrows while typing, here to the single matching bot.
        search.setQuery("cricket", false);
        TestSupport.await("the search result", 10000, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Cricket Scores", name(list, 0));

        // Submitted with no match: the page shows search_status with the empty text, and the
        // adapter holds nothing.
        search.setQuery("no such bot", true);
        TextView status = page.findViewById(R.id.search_status);
        TestSupport.await("the empty text", 10000, () -> status.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.search_empty), status.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptySearchAnswerForAPageThatIsGoneIsDropped() throws Exception {
        ActivityController<BotTabListActivity> activity = Robolectric.buildActivity(BotTabListActivity.class).setup();
        RecyclerView list = page(activity.get(), 0).findViewById(R.id.bot_list_recycler);
        TestSupport.await("the first page", 10000, () -> list.getAdapter().getItemCount() == 10);

        // The query goes out, then the activity is recreated, so the page that asked is gone by
        // the time the empty answer comes.
        search(activity.get()).setQuery("no such bot", false);
        // stopping the app's last screen unbinds Custom Tabs: as on a device, no such service and no callback on unbinding
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        activity.recreate(); // e.g. the screen turned before the answer came

        // The prefix stops at "no", so it matches however the spaces in the query are encoded.
        TestSupport.await("the search", 10000, () -> !requested("/v1/lookup?q=no").isEmpty());
        // No assertion follows: the test fails only if delivering the answer to the dropped page
        // throws on the main looper.
        settle();
    }

    @Test
    public void listsWhoseViewIsMadeAgainShowTheBots() throws Exception {
        BotListActivity botList = Robolectric.buildActivity(BotListActivity.class).setup().get();
        RecyclerView first = botList.findViewById(R.id.bot_list_recycler);
        // The broadcast list holds all 13 bots.
        TestSupport.await("the broadcast list", 10000, () -> first.getAdapter().getItemCount() == 13);
        BotTabListActivity explore = Robolectric.buildActivity(BotTabListActivity.class).setup().get();

        // Detaching and then attaching each list fragment, the list activity's and the Explore
        // page's, makes its view again; commitNow makes the new view exist at once.
        for (Fragment list : new Fragment[]{botList.getSupportFragmentManager().findFragmentById(R.id.bot_list_container), fragment(explore, 0)}) {
            list.getParentFragmentManager().beginTransaction().detach(list).commitNow();
            list.getParentFragmentManager().beginTransaction().attach(list).commitNow();
            RecyclerView again = list.getView().findViewById(R.id.bot_list_recycler);
            // At least 10, since the Explore page shows its first page of 10 and the broadcast
            // list shows 13.
            TestSupport.await("the list again", 10000, () -> again.isShown() && again.getAdapter() != null && again.getAdapter().getItemCount() >= 10);
        }
    }

    @Test
    public void myBotsShowsOnlyTheBotsStoredLocally() throws Exception {
        // One stored bot whose token is the backend's; My bots keeps only the backend's bots that
        // are stored locally.
        store(LocalBackend.BOT_TOKEN, "Cricket Scores");
        BotTabListActivity activity = Robolectric.buildActivity(BotTabListActivity.class).setup().get();

        ((ViewPager) activity.findViewById(R.id.bot_tab_pager)).setCurrentItem(1);

        RecyclerView list = page(activity, 1).findViewById(R.id.bot_list_recycler);
        // the short list pages on by itself; the next page must be filtered too
        TestSupport.await("the next page", 10000, () -> requested("/v1/explore").contains("/v1/explore?q=&limit=10&skip=10"));
        // settle lets the second page's answer arrive; after filtering it, only the stored bot is
        // left.
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cricket Scores", name(list, 0));
    }

    @Test
    public void botListServiceBroadcastsTheBackendsBotsToTheBotList() throws Exception {
        BotListActivity activity = Robolectric.buildActivity(BotListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.bot_list_recycler);

        TestSupport.await("the broadcast list", 10000, () -> list.getAdapter().getItemCount() == 13);
        // The broadcast list is in its own order: Book Club comes first here, but last on Explore.
        assertEquals("Book Club", name(list, 0));
        // The list comes from the bare /v1/bots path, with no query.
        assertTrue(requested("/v1/bots").contains("/v1/bots"));
    }

    @Test
    public void offlineTheListsShowTheCachedBotsAndTheInternetError() throws Exception {
        // offline: no active network, and the backend cannot be reached
        store(LocalBackend.BOT_TOKEN, "Cricket Scores");
        // Offline on the device as well: no active default network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        List<String> broadcasts = new ArrayList<>();
        // Registered before the activity is built, so the broadcast that follows the failed
        // request is seen; its bots extra is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("bots"));
            }
        }, new IntentFilter("bot.list.received"));
        // With the backend stopped, connections are refused.
        LocalBackend.stop();
        try {
            BotListActivity botList = Robolectric.buildActivity(BotListActivity.class).setup().get();
            TestSupport.await("the failed list request", 10000, () -> !broadcasts.isEmpty());
            // The broadcast comes before the screen has caught up, so settle runs the looper a
            // moment longer.
            settle();
            assertCached(botList.findViewById(R.id.bot_list_recycler));
            // The failure shows as a snackbar with the internet error text.
            TextView error = botList.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(app.getString(R.string.internet_error), error.getText().toString());

            BotTabListActivity explore = Robolectric.buildActivity(BotTabListActivity.class).setup().get();
            settle(); // the explore request fails at once (connection refused)
            assertCached(page(explore, 0).findViewById(R.id.bot_list_recycler));
        } finally {
            // Restarted even on failure, so the later tests still have a backend.
            LocalBackend.start();
        }
    }

    @Test
    public void whenTheBackendCannotBeReachedTheListsStopLoading() throws Exception {
        LocalBackend.stop();
        try {
            BotListActivity botList = Robolectric.buildActivity(BotListActivity.class).setup().get();
            View explore = page(Robolectric.buildActivity(BotTabListActivity.class).setup().get(), 0);
            // Every loading spinner must end up hidden, and the Explore page must show its status
            // text instead.
            TestSupport.await("the failures", 10000, () -> explore.findViewById(R.id.search_status).isShown()
                    && !explore.findViewById(R.id.progress_bar).isShown() && !botList.findViewById(R.id.progress_bar).isShown());
        } finally {
            LocalBackend.start();
        }
    }

    /**
     * The offline lists fall back to the one stored bot, shown in a visible list.
     */
    private static void assertCached(RecyclerView list) {
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cricket Scores", name(list, 0));
    }

    private void store(String token, String displayName) {
        Bot bot = new Bot();
        bot.setToken(token);
        // The name is the display name lowercased, for example "cricket scores".
        bot.setName(displayName.toLowerCase());
        bot.setDisplayName(displayName);
        bot.setDescription("Stored on this device.");
        bot.setStatus(1);
        Pridatec.getBotRepository(app).insert(bot);
    }

    /** The root view of the tab page with the given fragment_type (0 Explore, 1 My bots). */
    private static View page(BotTabListActivity activity, int type) {
        // getView is null until the fragment's view has been created.
        return fragment(activity, type).getView();
    }

    /**
     * Matches on the fragment_type argument rather than on pager position; throws AssertionError
     * when no page has that type.
     */
    private static Fragment fragment(BotTabListActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("fragment_type") == type) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** The toolbar's search, opened. */
    private static SearchView search(BotTabListActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.bot_tab_toolbar);
        // Expanding the item first opens the search, so the returned view is the one being typed
        // into.
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The bot name the list's adapter shows at a position. */
    @SuppressWarnings("unchecked")
    private static String name(RecyclerView list, int position) {
        // Binds a fresh holder instead of reading laid-out rows, so rows off screen, such as
        // position 12, can be read.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.bot_name)).getText().toString();
    }

    /** The backend's request paths (with query) that start with the prefix, oldest first. */
    private static List<String> requested(String prefix) {
        // Collected in the order the backend recorded them.
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getPath().startsWith(prefix)) {
                paths.add(request.getPath());
            }
        }
        return paths;
    }

    /** Lets answers already on their way arrive. */
    private static void settle() throws InterruptedException {
        // The condition turns true after 500 ms, and the looper runs throughout; the 1000 ms
        // timeout leaves room for a slow loop.
        long end = System.currentTimeMillis() + 500;
        TestSupport.await("a moment", 1000, () -> System.currentTimeMillis() > end);
    }
}
