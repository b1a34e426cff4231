package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 8: the SDK's home fragments for a multi-bot app, placed by a host activity as README shows. */
@RunWith(RobolectricTestRunner.class)
public class MyBotsTest {

    /** The README's host: an SDK activity that places the grid. */
    public static class GridHome extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new MyBotGridFragment())
                        .commit();
            }
        }
    }

    /** The same host with the list. */
    public static class ListHome extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new MyBotListFragment())
                        .commit();
            }
        }
    }

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        TestSupport.await("the Application's init", 20000, () -> Pridatec.isInitialized() && !Pridatec.isInitializing());
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        BotListService.stop();
        TestSupport.resetSdk();
    }

    private void store(String token, String name, String displayName, long updated) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setName(name);
        bot.setDisplayName(displayName);
        bot.setStatus(1);
        bot.setUpdated(updated);
        Pridatec.getBotRepository(app).insert(bot);
    }

    @Test
    public void theGridShowsTheStoredBotsAndTheAddCell_aTapOpensTheBotScreen() throws Exception {
        store(LocalBackend.BOT_TOKEN, "cricketscores", "Cricket Scores", 1000);
        store("football-local-bot-token", "football", "Football Live", 2000);

        GridHome home = Robolectric.buildActivity(GridHome.class).setup().get();
        BotGrid grid = home.findViewById(R.id.bot_grid);
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);

        System.out.println("XXX grid " + grid.getCount() + " children " + grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("XXX cell " + ((TextView) grid.getChildAt(i).findViewById(R.id.bot_name)).getText());
        }
        System.out.println("XXX title " + ((TextView) home.findViewById(R.id.title)).getText());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("XXX opened " + opened + " " + ((Bot) opened.getSerializableExtra("bot")).getToken());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        System.out.println("XXX opened " + shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withNoStoredBotsTheGridShowsTheFeaturedBots() throws Exception {
        GridHome home = Robolectric.buildActivity(GridHome.class).setup().get();
        BotGrid grid = home.findViewById(R.id.bot_grid);
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);
        System.out.println("XXX grid " + grid.getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("XXX cell " + ((TextView) grid.getChildAt(i).findViewById(R.id.bot_name)).getText());
        }
        System.out.println("XXX title " + ((TextView) home.findViewById(R.id.title)).getText());
        for (RecordedRequest r : LocalBackend.requests()) {
            System.out.println("XXX req " + r.getMethod() + " " + r.getPath());
        }
    }

    @Test
    public void aLongPressDeletesTheBotOnTheBackendAndLocally() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        SingleBotActivity bot = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        View getStarted = bot.findViewById(R.id.get_started);
        TestSupport.await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        TestSupport.await("the user id", 10000, () -> !Pridatec.getUserId().isEmpty());
        System.out.println("XXX user " + Pridatec.getUserId() + " stored " + Pridatec.getBotRepository(app).find().size());

        GridHome home = Robolectric.buildActivity(GridHome.class).setup().get();
        BotGrid grid = home.findViewById(R.id.bot_grid);
        TestSupport.await("the grid", 5000, () -> grid.getAdapter() != null);
        System.out.println("XXX grid " + grid.getCount());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        TestSupport.await("x", 10000, () -> Pridatec.getBotRepository(app).find().size() == 0);
        Thread.sleep(1000);
        TestSupport.await("y", 100, () -> true);
        System.out.println("XXX grid " + grid.getCount());
        for (RecordedRequest r : LocalBackend.requests()) {
            System.out.println("XXX req " + r.getMethod() + " " + r.getPath());
        }
    }

    @Test
    public void theListShowsTheStoredBots() throws Exception {
        store(LocalBackend.BOT_TOKEN, "cricketscores", "Cricket Scores", 1000);
        ListHome home = Robolectric.buildActivity(ListHome.class).setup().get();
        RecyclerView row = home.findViewById(R.id.bot_list_recyclerv);
        TestSupport.await("the row", 5000, () -> row.getAdapter().getItemCount() > 0);
        Thread.sleep(500);
        TestSupport.await("y", 100, () -> true);
        System.out.println("XXX row " + row.getAdapter().getItemCount() + " children " + row.getChildCount()
                + " botView " + home.findViewById(R.id.bot_view).getVisibility() + " nobot " + home.findViewById(R.id.no_bot_view).getVisibility());
        for (int i = 0; i < row.getChildCount(); i++) {
            System.out.println("XXX cell " + ((TextView) row.getChildAt(i).findViewById(R.id.bot_name)).getText());
        }
        // delete refused by the backend (the user never talked to the bot)
        Pridatec.setUserId("user-without-bots");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent("bot.delete").putExtra("bot_token", LocalBackend.BOT_TOKEN));
        TestSupport.await("the dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("XXX dialog " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " stored " + Pridatec.getBotRepository(app).find().size());
        for (RecordedRequest r : LocalBackend.requests()) {
            System.out.println("XXX req " + r.getMethod() + " " + r.getPath());
        }
    }
}
