// Working replacement for ChatKit (not served): a message the chat list can show.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    /**
     * A message whose user id equals the adapter's sender id is shown as outgoing.
     */
    IUser getUser();

    /**
     * Gives the time shown in the row and the day that groups rows under a date header.
     */
    Date getCreatedAt();
}
