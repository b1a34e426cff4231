/*
 * A serializable menu entry that Jackson fills through its no-arg constructor and setters,
 * ignoring unknown JSON fields. Nothing here ties type to whether url or payload is set, so
 * callers decide which field to use.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An entry of a bot's menu: a payload to send, or a url to open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Menu implements Serializable {
    private String title;
    /**
     * A free string, with no check against a fixed set of values.
     */
    private String type;
    private String url;
    private String payload;

    public Menu() {
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPayload() {
        return payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
