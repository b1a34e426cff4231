/*
 * Receives share broadcasts and starts a plain-text ACTION_SEND with the URL and a "Found via"
 * line. The URL comes from the intent's data; when that is empty, it comes from the "url" extra,
 * unwrapped from its own "url" query parameter if one exists. An intent with no extras at all is
 * passed to SingleBotActivity.share instead. Any exception is shown as a toast and logged.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;

public class ShareReciever extends BroadcastReceiver {

    private static final String TAG = ShareReciever.class.getSimpleName();

    private void shareIt(Context con, String toBeSharedUrl, String referrer){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = toBeSharedUrl+"\n--\nFound via "+(referrer ==null || referrer.isEmpty()?"chathub.example":referrer);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, con.getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // A receiver's context is usually not an activity, so the share activity has to start in a
        // new task.
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(con, sharingIntent, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            LogUtils.d(TAG, "received share intent -> url: " + intent.getDataString());
            String url = intent.getDataString() == null ? "" : intent.getDataString();
            String referrer = "";
            if(intent.getExtras() != null){
                Bundle extras = intent.getExtras();
                referrer = extras.containsKey("ref_url")?extras.getString("ref_url"):"";

                // The extra is read only when the intent's data string is empty.
                if(url.isEmpty() && extras.containsKey("url")){
                    url = extras.getString("url");
                    try {
                        Uri resourceUri = Uri.parse(url);
                        String innerUrl = resourceUri.getQueryParameter("url");
                        if(innerUrl != null && !innerUrl.isEmpty()){
                            url = innerUrl;
                        }

                    }catch (Exception e){
                        LogUtils.e(context, TAG, e.getMessage(), "exception_url_parse");
                    }
                }

                if(!url.isEmpty()){

                    LogUtils.d(TAG, "URL to be shared -> " + url + ", referrer -> " + referrer);

                    shareIt(context, url, referrer);
                }else{
                    LogUtils.d(TAG, "No valid URL to be shared, invalid intent");
                }
            } else {
                ((SingleBotActivity)context).share(context);
            }
        }catch (Exception e){
            // Any failure, including the activity cast when extras are missing, is shown to the
            // user as a toast.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            LogUtils.e(context, TAG, e.getMessage(), "error_sharing");
        }
    }
}
