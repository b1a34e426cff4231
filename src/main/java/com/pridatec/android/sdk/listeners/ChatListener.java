/*
 * Callback interface with one method receiving a Bot on alert click.
 */
package com.pridatec.android.sdk.listeners;

import com.pridatec.android.sdk.models.Bot;

public interface ChatListener {

    public void onAlertClick(Bot bot);
}
