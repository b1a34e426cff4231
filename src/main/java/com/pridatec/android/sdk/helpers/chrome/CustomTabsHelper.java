package com.pridatec.android.sdk.helpers.chrome;

import android.content.Context;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the browser for a Custom Tab and asks it to keep the app alive while the tab is open.
 */
public class CustomTabsHelper {

    private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    private static final List<String> CHROME_PACKAGES = Arrays.asList(
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome");

    /**
     * The default browser when it supports Custom Tabs, else the first Chrome build that does;
     * null when none does.
     */
    public static String getPackageNameToUse(Context context) {
        return CustomTabsClient.getPackageName(context, CHROME_PACKAGES);
    }

    /**
     * Names KeepAliveService in the intent, so the browser binds to it and the app's process stays
     * up while the tab is shown.
     */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getCanonicalName());
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
    }
}
