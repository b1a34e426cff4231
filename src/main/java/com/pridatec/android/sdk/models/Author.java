/*
 * A serializable ChatKit user that Jackson fills through its no-arg constructor and setters,
 * ignoring unknown JSON fields.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

/**
 * Sender of a message: the bot, or the device's own user for outgoing messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Author implements IUser, Serializable {
    /**
     * SingleBotFragment sets this to the sender id for messages the device user sends and compares
     * it with that id to tell them from the bot's.
     */
    private String id;
    private String name;
    private String avatar;

    public Author() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
