/*
 * Handles clicks on quick-reply buttons by reading the clicked button's tag and acting on its
 * marker. A "text:" tag broadcasts a send-message Intent, a "url:" tag opens the decoded address
 * in a FinestWebView, and a "share:" tag broadcasts a share Intent. Broadcasts go through
 * LocalBroadcastManager, so only receivers in the same process see them.
 */
package com.pridatec.android.sdk.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.thefinestartist.finestwebview.FinestWebView;

import java.net.URLDecoder;

public class QuickReplyClickListener implements View.OnClickListener {

    /**
     * Supplies the Context for broadcasts and toasts and the activity for the web view; the label
     * and tag are read from the clicked view instead, which shadows this field inside onClick.
     */
    private Button button;

    public QuickReplyClickListener(Button button) {
        super();
        this.button = button;
    }

    @Override
    public void onClick(View v) {

        Button button = (Button)v;

        // check the tag
        Object obj = button.getTag();

        if (obj != null) {
            // Markers are tested with contains in this order, so a tag holding both "text:" and
            // "url:" takes the text branch; whatever precedes the marker is dropped, e.g.
            // "text:yes" splits into "" and "yes".
            if (obj.toString().contains("text:")) {
                String[] arr = obj.toString().split("text:");

                // Exactly two parts are required: a tag with the marker twice, or ending in it
                // (split removes the trailing empty part), does nothing.
                if (arr.length == 2) {
                    String selection = arr[1];

                    try {
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", button.getText().toString());
                        intent.putExtra("payload", selection);
                        intent.putExtra("action_type", "quick_reply");
                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else if (obj.toString().contains("url:")) {
                String[] arr = obj.toString().split("url:");

                if (arr.length == 2) {

                    String url = arr[1];

                    try {
                        // A malformed percent escape throws IllegalArgumentException, which lands
                        // in the catch below and shows the toast.
                        url = URLDecoder.decode(url, "UTF-8");

                        new FinestWebView(ViewUtils.getBaseActivity(this.button))
                                .a0(R.style.FinestWebViewTheme)
                                .o0(url);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this.button.getContext(),
                                "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (obj.toString().contains("share:")) {
                String[] arr = obj.toString().split("share:");

                if (arr.length == 2) {

                    String url = arr[1];

                    try {
                        url = URLDecoder.decode(url, "UTF-8");

                        Intent shareApp = new Intent("message.share");
                        shareApp.putExtra("url", url);

                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(shareApp);

                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this.button.getContext(),
                                "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
