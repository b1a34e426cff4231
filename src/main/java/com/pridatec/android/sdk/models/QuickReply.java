/*
 * A serializable quick-reply entry that Jackson fills through its no-arg constructor and setters,
 * ignoring unknown fields.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A quick reply offered under a message: its title is shown, its payload is sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickReply implements Serializable {
    private String title;
    /**
     * SingleBotFragment tags each button with "text:" plus this value, so a null payload gives the
     * tag "text:null".
     */
    private String payload;
    private String type;

    public QuickReply() {
    }

    public String getTitle() {
        return title;
    }

    public String getPayload() {
        return payload;
    }

    public String getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setType(String type) {
        this.type = type;
    }
}
