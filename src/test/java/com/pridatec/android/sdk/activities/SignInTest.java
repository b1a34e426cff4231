/*
 * Drives SingleBotActivity in sign-in mode, where anonymous login is switched off before the
 * activity is built. In that mode the Google button replaces "Get started". signIn() taps the
 * button and returns the recorded startActivityForResult request. Each test then feeds a result
 * back with receiveResult and checks the stored profile fields, the error toast, and whether the
 * started view (tab layout visible) appears. The last test instead launches without waiting for
 * the SDK and looks for the first-run tip. Preferences and SDK state are cleared after every test.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import localbackend.LocalBackend;

/**
 * The start screen's prompts: Google sign-in when anonymous login is off (an app that starts the
 * SDK with initAsync(context, false)), and the first-run tip over the start button.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The toast shown both for a cancelled sign-in and for an account without an email.
     */
    private static final String SIGN_IN_FAILED = "Error occurred while signing via Google";

    /**
     * Set per test instance; Robolectric provides the Application for the test that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        Pridatec.getSharedPreferences(app).edit().clear().commit(); // this host keeps them from test to test
        TestSupport.resetSdk();
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SingleBotActivity.class);
    }

    /** The start screen in sign-in mode, its Google button tapped; returns the sign-in request. */
    private ShadowActivity.IntentForResult signIn(SingleBotActivity activity) throws Exception {
        // The button enables only once the screen is ready; both visibility checks confirm sign-in
        // mode took effect.
        View button = activity.findViewById(R.id.sign_in_button);
        TestSupport.await("the sign-in button", 10000, button::isEnabled);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.get_started).getVisibility());
        // Drains earlier for-result starts so that the next one read is the sign-in request.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the splash
        }
        ((ViewGroup) button).getChildAt(0).performClick(); // the button inside the Google frame
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code must be RC_SIGN_IN, or the activity's result handling would not treat
        // the result as a sign-in.
        assertEquals(SingleBotActivity.RC_SIGN_IN, request.requestCode);
        return request;
    }

    private SingleBotActivity signInScreen() throws Exception {
        // There is no @Before here, so each sign-in test waits for the SDK itself; the first-run
        // test skips this on purpose.
        TestSupport.awaitSdk();
        // Set before the activity is built, so its setup already sees anonymous login off.
        Pridatec.setAllowAnonymousLogin(false);
        return Robolectric.buildActivity(SingleBotActivity.class, launcher()).setup().get();
    }

    private static Intent result(GoogleSignInAccount account) {
        // The account travels in the result intent under this extra key.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /**
     * Like a plain match, but returns the message body, so its author can be checked too.
     */
    private static JsonObject sent(String text) {
        for (JsonObject row : LocalBackend.conversations()) {
            if (row.has("incoming") && text.equals(row.getAsJsonObject("body").get("text").getAsString())) {
                return row.getAsJsonObject("body");
            }
        }
        return null;
    }

    /**
     * The started view is detected by the tab layout becoming visible.
     */
    private static boolean started(SingleBotActivity activity) {
        return activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInStoresTheAccountAndStartsTheBot() throws Exception {
        SingleBotActivity activity = signInScreen();
        ShadowActivity.IntentForResult request = signIn(activity);

        // An OK result with a full account stores the email, first and last name, and picture URL
        // right away, before the started view appears.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result(new GoogleSignInAccount("g-1",
                "jane.doe@mail.example", "Jane", "Doe", Uri.parse("https://api.example/images/jane.png"))));
        assertEquals("jane.doe@mail.example", Pridatec.getEmail());
        assertEquals("Jane", Pridatec.getFirstName());
        assertEquals("Doe", Pridatec.getLastName());
        assertEquals("https://api.example/images/jane.png", Pridatec.getProfilePicUrl());

        TestSupport.await("the started view", 10000, () -> started(activity));
        TestSupport.await("the start message", 10000, () -> sent("Sign In") != null);
        // The start message's author name is the first and last name joined by one space.
        assertEquals("Jane Doe", sent("Sign In").getAsJsonObject("author").get("name").getAsString());
    }

    @Test
    public void aRefusedSignInLeavesTheStartScreen() throws Exception {
        SingleBotActivity activity = signInScreen();
        ShadowActivity.IntentForResult request = signIn(activity);

        // A cancelled result keeps the sign-in button up, shows no tabs and stores no email.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(SIGN_IN_FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("", Pridatec.getEmail());
    }

    @Test
    public void anAccountNeedsAnEmailAndWithoutNamesIsNamedFromIt() throws Exception {
        SingleBotActivity activity = signInScreen();

        // An account with an empty email is rejected with the same toast, and no first name is
        // stored.
        shadowOf(activity).receiveResult(signIn(activity).intent, Activity.RESULT_OK,
                result(new GoogleSignInAccount("g-2", "", "Sam", "Lee", null)));
        assertEquals(SIGN_IN_FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals("", Pridatec.getFirstName());

        // A first name of the literal text "null" and a null last name are replaced: the first
        // name becomes the part of the email before the @, and the last name becomes "doe".
        shadowOf(activity).receiveResult(signIn(activity).intent, Activity.RESULT_OK,
                result(new GoogleSignInAccount("g-2", "sam.lee@mail.example", "null", null, null)));
        assertEquals("sam.lee", Pridatec.getFirstName());
        assertEquals("doe", Pridatec.getLastName());
        TestSupport.await("the started view", 10000, () -> started(activity));
    }

    @Test
    public void theFirstRunTipShowsWhenInitFinishesOnTheStartScreen() throws Exception {
        // launched at once, as on a first start, so the SDK's init finishes while the screen is up
        SingleBotActivity activity = Robolectric.buildActivity(SingleBotActivity.class, launcher()).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        String tipText = app.getString(R.string.tip_get_started);
        // Searches the whole window for a shown TextView carrying the tip text, waiting up to 20
        // s.
        TestSupport.await("the tip", 20000, () -> find(decor, tipText) != null);

        assertTrue("the start button is up", activity.findViewById(R.id.get_started).isShown());
    }

    /**
     * Depth-first; a TextView matches only when its text equals the given string and it is
     * actually shown.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
