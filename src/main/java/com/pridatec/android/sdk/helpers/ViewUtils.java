package com.pridatec.android.sdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * View helpers shared by the screens and the message rows.
 */
public class ViewUtils {

    /**
     * The activity that hosts the view: its context, unwrapped until an activity is found; null
     * when the view is not shown in an activity.
     */
    public static Activity getBaseActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
