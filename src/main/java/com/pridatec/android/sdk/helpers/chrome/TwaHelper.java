/*
 * Starts TwaLauncherActivity from the activity hosting the given view, passing the link as the
 * intent's data.
 */
package com.pridatec.android.sdk.helpers.chrome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pridatec.android.sdk.helpers.ViewUtils;

public class TwaHelper{

    public static void open(View view, String url) {
        Activity activity = ViewUtils.getBaseActivity(view);
        Intent intent = new Intent(activity, TwaLauncherActivity.class);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }
}
