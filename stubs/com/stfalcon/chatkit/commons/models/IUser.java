// Working replacement for ChatKit (not served): the author of a message, as the chat list reads it.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    /**
     * Url of the avatar shown beside incoming messages; null or empty hides it.
     */
    String getAvatar();
}
