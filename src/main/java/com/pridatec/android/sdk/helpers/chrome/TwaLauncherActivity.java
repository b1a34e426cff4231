/*
 * Launches the url from its intent as a Trusted Web Activity. It picks a Custom Tabs browser,
 * binds to that browser's service, and in the connection callback opens a session, launches, and
 * finishes. When no browser is found, binding fails, or no session can be made, the url opens
 * through ChromeTabUtils instead. connection holds the binding until onDestroy releases it.
 */
package com.pridatec.android.sdk.helpers.chrome;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Opens the intent's data url as a Trusted Web Activity in a browser that supports Custom Tabs,
 * then finishes. Without such a browser the url opens through ChromeTabUtils instead.
 */
public class TwaLauncherActivity extends Activity {

    private static final String TAG = "TwaLauncherActivity";

    /**
     * Non-null only while bound, so onDestroy unbinds exactly once and never unbinds a service
     * that was not bound.
     */
    private CustomTabsServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        // Without a data url there is nothing to open.
        if (uri == null) {
            finish();
            return;
        }

        String packageName = CustomTabsHelper.getPackageNameToUse(this);
        if (packageName != null) {
            connection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    // newSession returns null when the browser cannot make a session; that case
                    // falls back to the plain tab.
                    CustomTabsSession session = client.newSession(null);
                    if (session != null) {
                        new TrustedWebActivityIntentBuilder(uri).build(session)
                                .launchTrustedWebActivity(TwaLauncherActivity.this);
                    } else {
                        openFallback(uri);
                    }
                    // Finishing here, in either case, closes this launcher; the binding itself is
                    // released in onDestroy.
                    finish();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogUtils.d(TAG, "custom tabs service disconnected");
                }
            };
            if (CustomTabsClient.bindCustomTabsService(this, packageName, connection)) {
                // Binding is asynchronous, so the activity stays open until
                // onCustomTabsServiceConnected runs.
                return;
            }
            // Binding failed, so there is nothing for onDestroy to unbind.
            connection = null;
        }

        LogUtils.d(TAG, "no trusted web activity provider, opening the url instead");
        openFallback(uri);
        finish();
    }

    private void openFallback(Uri uri) {
        ChromeTabUtils.getInstance(this).open(uri.toString(), false);
    }

    @Override
    protected void onDestroy() {
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        super.onDestroy();
    }
}
