/*
 * Wraps android.util.Log. w logs only when both tag and message are non-null. The error overloads
 * all funnel into e with five arguments, which logs locally when there is no context and otherwise
 * hands the report to asyncLog on a background executor. asyncLog builds a Bundle and sends it
 * through FirebaseAnalyticsHelper.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import executors.TaskExecutor;

import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;

/**
 * Logging helpers. Error calls with a context are also sent to analytics as the event
 * "pridatec_sdk_error".
 */
public class LogUtils {

    private static final String TAG = LogUtils.class.getSimpleName();

    /**
     * Builds the event bundle off the calling thread. info is lowercased and cut to 99 characters
     * when it has 100 or more. A message of 100 or more characters becomes its first 97 plus
     * "...", so a 150-character message arrives as 100 characters. With requireDnsCheck set, an
     * offline check records dns_reachable false and skips the send. The finally block logs the
     * error locally whatever happens.
     */
    private static void asyncLog(Context context, String tag, String message, String errorType, boolean requireDnsCheck) {
        // Reports the error to analytics off the calling thread
        TaskExecutor.getInstance().getBackgroundExecutor().execute(
                () -> {
                    try {

                        Bundle bundle = new Bundle();
                        bundle.putString("class", tag);
                        if (Pridatec.getUserId() != null) {
                            bundle.putString("userId", Pridatec.getUserId());
                        }
                        if (errorType != null && !errorType.isEmpty()) {
                            bundle.putString("info", errorType.length() >= 100 ? errorType.substring(0, 99).toLowerCase() : errorType.toLowerCase());
                        }
                        if (message != null && !message.isEmpty()) {
                            bundle.putString("message", message.length() >= 100 ? (message.substring(0, 97) + "...") : message);
                        }
                        boolean dns = !requireDnsCheck || Pridatec.isOnline();
                        if (requireDnsCheck) {
                            bundle.putString("dns_reachable", dns ? "true" : "false");
                        }

                        if (dns) {
                            bundle.putLong("sdk", BuildConfig.VERSION_CODE);
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_error", bundle);
                        } else {
                            Log.e(TAG, "error connecting to the internet");
                        }

                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e));
                    } finally {
                        Log.e(TAG, "error occurred, err message: " + message + ", tag: " + tag + ", info: " + errorType);
                    }
                }
        );
    }

    /**
     * Uses the error type unknown_error and skips the connectivity check.
     */
    public static void e(Context context, String tag, String message) {
        e(context, tag, message, "unknown_error");
    }

    public static void w(String tag, String message) {
        if (tag != null && message != null) {
            Log.w(tag, message);
        }
    }

    /**
     * With a null context nothing goes to analytics; the message is only logged locally, and
     * String.valueOf turns a null message into the text "null".
     */
    public static void e(Context context, String tag, String message, String errorType, boolean requireDnsCheck) {
        if (context == null) {
            Log.e(tag, String.valueOf(message));
        }
        else {
            asyncLog(context, tag, message, errorType, requireDnsCheck);
        }
    }

    /**
     * Reports without the connectivity check, so the event is sent even when offline.
     */
    public static void e(Context context, String tag, String message, String errorType) {
        e(context, tag, message, errorType, false);
    }

    public static void d(String tag, String message) {
    }
}
