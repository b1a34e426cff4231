/*
 * Incoming audio-message holder whose binding does nothing beyond the base class's onBind; the
 * payload object from the constructor is passed straight to the base holder.
 */
package com.pridatec.android.sdk.holders;

import android.view.View;

import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class AudioViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {


    private View playButton;

    public AudioViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
    }
}
