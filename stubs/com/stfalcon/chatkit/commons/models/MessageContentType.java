// Working replacement for ChatKit (not served): marks a message with content beyond plain text.
package com.stfalcon.chatkit.commons.models;

import androidx.annotation.Nullable;

public interface MessageContentType extends IMessage {

    /**
     * A message with a non-null image url is shown by the image holders, unless a registered
     * content type claims it first.
     */
    interface Image extends IMessage {
        @Nullable
        String getImageUrl();
    }
}
