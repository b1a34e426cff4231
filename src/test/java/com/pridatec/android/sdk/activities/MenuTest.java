/*
 * Exercises the bot screen's toolbar menu under Robolectric, against a local backend that is
 * started once for the class. Each test launches SingleBotActivity with a launcher intent, waits
 * for the start button to enable, taps it and waits for the bot's reply. It then drives menu items
 * by id through the toolbar's Menu. Results are checked in the local message and bot repositories,
 * in the backend's recorded requests and conversation rows, in the intents the app starts, or in
 * dialogs and toasts. Preferences and SDK state are wiped after every test, so each test starts
 * from a first run.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;
import okhttp3.mockwebserver.RecordedRequest;
import tk.zalmelix.ui.language.views.PickerLanguageBottom;

/** Job 6: the bot screen's options menu, opened on the launcher activity after "Get started". */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Every repository filter and backend path in these tests uses this token, so only this bot's
     * rows are counted.
     */
    private static final String TOKEN = LocalBackend.BOT_TOKEN;

    private Application app;
    /**
     * Kept in a field so that a test can pause and resume the same activity after launch() has
     * returned it.
     */
    private ActivityController<SingleBotActivity> controller;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Static and run once for the class; the backend's recorded requests and conversations
        // therefore build up across tests, so checks look for matching rows rather than counting
        // all of them.
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for the SDK before each launch, so the activity does not start while SDK init is
        // still running.
        TestSupport.awaitSdk();
    }

    @After
    public void tearDown() throws Exception {
        // commit() writes synchronously, so the next test's first read already sees empty
        // preferences; apply() could still be writing when it starts.
        Pridatec.getSharedPreferences(app).edit().clear().commit(); // this host keeps them from test to test
        TestSupport.resetSdk();
    }

    private SingleBotActivity launch() throws Exception {
        // A MAIN/LAUNCHER intent, as an icon tap sends, so the activity runs the path it takes
        // when the app is opened, including starting the splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        // setup() runs create, start, resume and makes the activity visible in one call.
        controller = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup();
        SingleBotActivity activity = controller.get();
        View getStarted = activity.findViewById(R.id.get_started);
        // The start button enables only once the bot is loaded, so clicking earlier could do
        // nothing; the wait gives up after 10 s.
        TestSupport.await("the start button", 10000, getStarted::isEnabled);
        return activity;
    }

    /** "Get started", then the bot's first reply and the second the app waits between two sends. */
    private void start(SingleBotActivity activity) throws Exception {
        // Counted first so the wait below needs at least two new stored messages, e.g. 0 before
        // means waiting for 2.
        int before = messages();
        activity.findViewById(R.id.get_started).performClick();
        TestSupport.await("the bot's reply", 20000, () -> messages() >= before + 2);
        // 1100 ms is a little over that one second, so the next send a test makes falls outside
        // it.
        Thread.sleep(1100);
        // Drains every intent queued during launch and start, so a later getNextStartedActivity()
        // returns only the intent the menu action starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the splash and the other starts of the launch are not what these tests look at
        }
    }

    private SingleBotActivity startedBot() throws Exception {
        SingleBotActivity activity = launch();
        start(activity);
        return activity;
    }

    private static boolean shown(SingleBotActivity activity, int id) {
        // Invalidating and then idling makes the activity prepare its menu again, so visibility
        // reflects its current state (started, multi mode, Play services); an item that is absent
        // counts as hidden.
        activity.invalidateOptionsMenu();
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    private void select(SingleBotActivity activity, int id) {
        // Fails fast if the item is hidden, because performIdentifierAction would otherwise give
        // no clear sign that nothing ran.
        assertTrue("menu item " + id + " is shown", shown(activity, id));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int messages() {
        // Queries the SDK's Nitrite message repository by botToken; the result is the count of
        // locally stored messages for this bot.
        return Pridatec.getMessageRepository(app).find(ObjectFilters.eq("botToken", TOKEN)).size();
    }

    private boolean hasBot() {
        // True as soon as at least one stored bot has this token.
        return Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).size() > 0;
    }

    /**
     * Scans the backend's conversation rows for a user-sent message; only rows with an "incoming"
     * key are checked, and the body's text must match exactly.
     */
    private static boolean sent(String text) {
        for (JsonObject row : LocalBackend.conversations()) {
            if (row.has("incoming") && text.equals(row.getAsJsonObject("body").get("text").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first recorded request whose method and path both match exactly, or null if
     * there is none.
     */
    private static RecordedRequest request(String method, String path) {
        for (RecordedRequest request : LocalBackend.requests()) {
            if (request.getMethod().equals(method) && request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void botMenuEntriesSendTheirPayloadOrOpenTheirUrlInTheWebView() throws Exception {
        SingleBotActivity activity = startedBot();

        // Item 0 sends its payload as a user message, which shows up on the backend as an incoming
        // row with that text.
        select(activity, 0);
        TestSupport.await("the menu entry's message", 10000, () -> sent("Live scores"));

        // Item 2 opens a URL instead: the started intent names FinestWebViewActivity, and that
        // activity is built so that its WebView's last loaded URL can be read.
        select(activity, 2);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        FinestWebViewActivity page = Robolectric.buildActivity(FinestWebViewActivity.class, web).setup().get();
        WebView view = findWebView(page.getWindow().getDecorView());
        assertEquals("https://webchat.example/cricketscores", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void clearConversationEmptiesTheChat() throws Exception {
        SingleBotActivity activity = startedBot();
        RecyclerView list = activity.findViewById(R.id.messagesList);
        // Precondition: the chat must have rows, or an empty adapter afterwards would prove
        // nothing.
        assertTrue(list.getAdapter().getItemCount() > 0);

        select(activity, R.id.action_clear_conversation);
        // The repository empties first; idling then lets the adapter refresh that is posted to the
        // main thread run before its count is read.
        TestSupport.await("the cleared chat", 5000, () -> messages() == 0);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void clearHistoryRemovesMessagesOnlyOnConfirm() throws Exception {
        SingleBotActivity activity = startedBot();
        int before = messages();

        // clearHistory only shows a confirmation dialog; the negative button leaves the count
        // unchanged, and only the positive one deletes messages and records a clear date.
        Pridatec.clearHistory(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(before, messages());

        Pridatec.clearHistory(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, messages());
        assertNotNull(Pridatec.getClearConvoDate());
    }

    @Test
    public void deleteBotDeletesOnTheServerThenLocallyAndCloses() throws Exception {
        SingleBotActivity activity = startedBot();
        // Delete is offered only in multi mode, as
        // itemsFollowTheStartedStateMultiModeAndPlayBilling checks.
        activity.setMulti(true);

        select(activity, R.id.action_delete_bot);
        TestSupport.await("the screen closes", 10000, activity::isFinishing);
        // Order checked: the DELETE for this user's bot reached the backend, and the local bot and
        // its messages are gone once the screen finishes.
        assertNotNull(request("DELETE", "/v1/bots/" + Pridatec.getUserId() + "/" + TOKEN));
        assertFalse(hasBot());
        assertEquals(0, messages());
    }

    @Test
    public void deleteKeepsTheBotWhenTheServerRefuses() throws Exception {
        SingleBotActivity activity = startedBot();
        activity.setMulti(true);
        LocalBackend.reset(); // the server no longer lists the bot for this user: it answers 404

        select(activity, R.id.action_delete_bot);
        TestSupport.await("the delete request", 10000,
                () -> request("DELETE", "/v1/bots/" + Pridatec.getUserId() + "/" + TOKEN) != null);
        // Half a second and an idle give the failed response time to arrive and post its result to
        // the main thread before the state is checked.
        Thread.sleep(500);
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(hasBot());
        assertTrue(messages() > 0);
        // The progress dialog stays up and shows the error text, and the bot and its messages stay
        // stored.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_deleting_bot), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void notificationSettingsOpenTheAppsChannelSettings() throws Exception {
        SingleBotActivity activity = startedBot();

        select(activity, R.id.notification_settings);
        // The app starts the system's per-app notification settings screen, naming its own package
        // in EXTRA_APP_PACKAGE.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void changeLanguageShowsTheLanguageSheetAgain() throws Exception {
        SingleBotActivity activity = startedBot();
        int before = pickers(activity).size(); // the first run's sheet

        select(activity, R.id.change_language);
        idle();
        List<PickerLanguageBottom> pickers = pickers(activity);
        // One more language sheet fragment is added on top of the first run's sheet, and the
        // newest one's dialog is showing.
        assertEquals(before + 1, pickers.size());
        assertTrue(pickers.get(pickers.size() - 1).getDialog().isShowing());
    }

    /**
     * Collects the PickerLanguageBottom fragments in the fragment manager's order, so the last one
     * is the most recently added.
     */
    private static List<PickerLanguageBottom> pickers(SingleBotActivity activity) {
        List<PickerLanguageBottom> pickers = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PickerLanguageBottom) {
                pickers.add((PickerLanguageBottom) fragment);
            }
        }
        return pickers;
    }

    @Test
    public void itemsFollowTheStartedStateMultiModeAndPlayBilling() throws Exception {
        // Before "Get started" only the language item shows; chat items and the bot's entry 0 stay
        // hidden.
        SingleBotActivity activity = launch();
        assertTrue(shown(activity, R.id.change_language));
        assertFalse(shown(activity, R.id.action_clear_conversation));
        assertFalse(shown(activity, R.id.notification_settings));
        assertFalse(shown(activity, 0));

        start(activity);
        assertTrue(shown(activity, R.id.action_clear_conversation));
        assertTrue(shown(activity, 0));
        // After the start, delete needs multi mode and disable_ads needs Play services; with both
        // turned on, both items appear.
        assertFalse("single-bot app", shown(activity, R.id.action_delete_bot));
        assertFalse("no Google Play here", shown(activity, R.id.disable_ads));

        activity.setMulti(true);
        Pridatec.setPlayServices(true);
        assertTrue(shown(activity, R.id.action_delete_bot));
        assertTrue("an unpaid user with Play billing", shown(activity, R.id.disable_ads));
    }

    @Test
    public void theReviewPromptAsksAKnownUserOnceAndAFailedRequestIsNotRepeated() throws Exception {
        startedBot();
        // Right after start no review answer has come yet, so skipReview is false.
        assertFalse(Pridatec.skipReview());

        controller.pause().resume(); // a user id exists now
        // Waits up to 10 s for skipReview to turn true, which marks that the review request got
        // its answer.
        TestSupport.await("the review request's answer", 10000, Pridatec::skipReview);
        // no Play Store on this host: the served review library answers with an error
        assertEquals("Oops, an error occurred while requesting a review from Google", ShadowToast.getTextOfLatestToast());
        // A failed review does not count as reviewed.
        assertFalse(Pridatec.hasReviewed());

        // Cleared so the count below sees only toasts from the second resume.
        ShadowToast.reset();
        controller.pause().resume();
        Thread.sleep(500);
        idle();
        // No toast after another resume shows that the failed request was not made again.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
