package com.pridatec.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.MqttHelper;

import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the host's main looper run until a condition holds, and the SDK's process-wide
 * state dropped between tests (a real process would end; Robolectric keeps static fields).
 */
public final class TestSupport {

    private static final String[] STATIC_STATE = {"instance", "client", "altClient", "sharedPreferences",
            "API_TOKEN", "activityInitialized", "initializing", "isConnected", "firebaseApp",
            "configRepository", "mqttHelper", "appOpenManager"};

    private TestSupport() {
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the SDK that this test's Application started. A late task of the previous test can
     * leave Pridatec bound to that test's Application (its files and database); then the SDK is
     * started again for this one.
     */
    public static void awaitSdk() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (Pridatec.getInstance(app).getContext() != app) {
            resetSdk();
            app.onCreate();
        }
        await("the Application's init", 20000, () -> Pridatec.isInitialized() && !Pridatec.isInitializing());
    }

    /**
     * Closes the SDK's database and MQTT connection and forgets its static state and the local
     * broadcast receivers of the test's activities.
     */
    public static void resetSdk() throws Exception {
        Object mqtt = get("mqttHelper");
        if (mqtt != null) {
            // a connect under way is let finish first, so the disconnect ends it: its callbacks
            // would otherwise reach the next test's main looper
            Field connecting = MqttHelper.class.getDeclaredField("isConnecting");
            connecting.setAccessible(true);
            for (int i = 0; i < 250 && connecting.getBoolean(mqtt); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
        Object instance = get("instance");
        if (instance != null) {
            ((Pridatec) instance).cleanup();
        }
        if (mqtt != null) {
            ((MqttHelper) mqtt).disconnect(RuntimeEnvironment.getApplication());
        }
        for (String name : STATIC_STATE) {
            Field field = Pridatec.class.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? Boolean.FALSE : null);
        }
        FirebaseApp.clearInstancesForTest();
        setAnalytics(null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The SDK's analytics events from now on (until resetSdk), each as its name and its parameters. */
    public static List<Object[]> recordAnalytics() throws Exception {
        List<Object[]> events = new CopyOnWriteArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        setAnalytics(new FirebaseAnalyticsHelper(FirebaseAnalytics.getInstance(app), app) {
            @Override
            public void sendEvent(String eventName, Bundle parameters) {
                events.add(new Object[]{eventName, parameters == null ? new Bundle() : new Bundle(parameters)});
            }
        });
        return events;
    }

    private static void setAnalytics(FirebaseAnalyticsHelper helper) throws Exception {
        Field singleton = FirebaseAnalyticsHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, helper);
    }

    private static Object get(String name) throws Exception {
        Field field = Pridatec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A finger's tap at the middle of the view, sent to its activity's window as a touch is. */
    public static void tap(Activity activity, View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the view laid out where it shows
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the view, or a view under it, is shown with exactly this text. */
    public static boolean shows(View view, String text) {
        if (view == null || !view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
