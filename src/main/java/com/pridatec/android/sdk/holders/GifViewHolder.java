/*
 * Binds an incoming image message as a GIF row: the base image binding runs first, then the
 * caption, the image load from the message's url, and a tap handler that opens that url.
 */
package com.pridatec.android.sdk.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class GifViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    public ImageView imageView;

    public TextView messageText;


    public GifViewHolder(View itemView) {
        super(itemView);

        messageText = itemView.findViewById(R.id.messageText);
        imageView = itemView.findViewById(R.id.image);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        // The caption is the message's text; without one, a recycled row's earlier caption goes.
        if (messageText != null) {
            messageText.setText(message.getText());
        }

        LogUtils.d("gif", message.getImageUrl());

        // Loads the message's url into the image view with null as the extra payload argument.
        getImageLoader().loadImage(imageView, message.getImageUrl(), null);

        // Replaced on every bind, so the listener always refers to the message most recently bound
        // to this row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing when the image url is empty; getImageUrl must not return null
                // here.
                if (!message.getImageUrl().isEmpty()) {
                    ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).open(v, message.getImageUrl(), false);
                }
            }
        });
    }
}
