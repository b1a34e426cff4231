/*
 * Launches SingleBotActivity the way the launcher does and checks three stages: the splash
 * LoadingActivity it starts, the start view filled from the backend's bot, and the started view
 * after "Get started" with its tabs and chat input. The last test taps real views through
 * TestSupport.tap to check that they can be reached, not just that they are visible. Only SDK
 * state is reset between tests here; preferences are left as they are.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import localbackend.LocalBackend;

/** Jobs 2 and 3: the splash, and the bot screen from its start view to the started view. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for SDK init before each test, so launches do not race it.
        TestSupport.awaitSdk();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    /**
     * Returns the controller, not the activity, so a test can look at what was started during
     * setup().
     */
    private ActivityController<SingleBotActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        return Robolectric.buildActivity(SingleBotActivity.class, launcher).setup();
    }

    @Test
    public void theSplashOpensOnTheFirstActivityAndFinishesAfterInit() throws Exception {
        launch();

        // The first intent started after launch is the splash; it is built separately to read its
        // status text.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), splash.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, splash).setup().get();
        assertEquals(app.getString(R.string.loading), loading.statusText.getText().toString());

        // The splash finishes by itself within 5 s once init is done.
        TestSupport.await("the splash finishes", 5000, loading::isFinishing);
    }

    @Test
    public void theStartViewShowsTheBotFromTheBackend() throws Exception {
        SingleBotActivity activity = launch().get();

        TextView description = activity.findViewById(R.id.bot_description);
        // The description fills in asynchronously from the backend, so the test waits until it is
        // no longer empty.
        TestSupport.await("the bot's description", 10000, () -> description.getText().length() > 0);
        assertEquals(LocalBackend.bot().get("description").getAsString(), description.getText().toString());
        assertEquals(LocalBackend.bot().getAsJsonObject("developer").get("name").getAsString(),
                ((TextView) activity.findViewById(R.id.developer_name)).getText().toString());
        // The bot name comes from the app_name resource, not from the backend's bot.
        assertEquals(app.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.bot_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.get_started).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void getStartedShowsTheTabsAndTheChatWithNothingOverThem() throws Exception {
        SingleBotActivity activity = launch().get();
        View getStarted = activity.findViewById(R.id.get_started);
        TestSupport.await("the start button", 10000, getStarted::isEnabled);

        getStarted.performClick();

        // After the click, the tab layout and pager show and the empty view is gone; there are
        // exactly two tabs, Messages first.
        TestSupport.await("the started view", 10000, () -> activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Messages", tabs.getTabAt(0).getText());
        assertEquals("Notifications", tabs.getTabAt(1).getText());

        // a finger reaches the message box and the Notifications tab
        View box = ((MessageInput) activity.findViewById(R.id.input)).getInputEditText();
        // The input box is only reachable once the pager has laid out the Messages page.
        TestSupport.await("the message box", 5000, box::isShown);
        TestSupport.tap(activity, box);
        // A tap that lands on the box gives it focus, which shows nothing covers it.
        assertTrue(box.isFocused());
        TestSupport.tap(activity, tabs.getTabAt(1).view);
        // Selecting tab 1 moves the pager, so the Messages box is no longer shown.
        TestSupport.await("the Notifications tab", 5000, () -> tabs.getSelectedTabPosition() == 1 && !box.isShown());
    }
}
