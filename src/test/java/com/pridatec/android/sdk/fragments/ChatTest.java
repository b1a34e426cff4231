package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

/** Job 4: the Messages and Notifications tabs, from the launcher through Get started. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Application app;
    private SingleBotActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        TestSupport.await("the Application's init", 20000, () -> Pridatec.isInitialized() && !Pridatec.isInitializing());
        LocalBackend.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    /** Runs the host (main looper, frames and timers at the wall clock's pace) until the condition holds. */
    private static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Launcher -> Get started -> the Messages tab. */
    private View startChat() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        activity = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        View getStarted = activity.findViewById(R.id.get_started);
        await("the start button", 10000, getStarted::isEnabled);
        getStarted.performClick();
        await("the Messages tab", 10000, () -> activity.findViewById(R.id.messagesList) != null
                && activity.findViewById(R.id.messagesList).isShown());
        return activity.findViewById(R.id.messagesList);
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void typedTextIsShownThenTheBackendsReply() throws Exception {
        View list = startChat();
        await("the get-started reply", 15000, () -> texts(list).contains("You said: Get started"));
        System.out.println("SHOWN " + texts(list));
        // a second between sends, as the activity asks (BaseActivity.MINIMAL_SENT_INTERVAL_SEC)
        Thread.sleep(1100);

        MessageInput input = activity.findViewById(R.id.input);
        input.getInputEditText().setText("hello bot");
        input.getButton().performClick();

        await("the typed text", 5000, () -> texts(list).contains("hello bot"));
        await("the reply", 15000, () -> texts(list).contains("You said: hello bot"));
        System.out.println("SHOWN " + texts(list));
    }
}
