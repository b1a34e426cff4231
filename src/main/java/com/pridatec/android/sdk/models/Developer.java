/*
 * Maps a developer's name, avatar and url to and from a Nitrite Document. read always sets name
 * but sets avatar and url only when their keys exist; write skips avatar when it is null yet
 * always writes url, even as null.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Developer implements Mappable, Serializable {
    private String name;
    private String avatar;
    private String url;

    public Developer() {

    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if(document != null) {
            setName((String) document.get("name"));
            if(document.containsKey("avatar")) {
                setAvatar((String) document.get("avatar"));
            }

            if(document.containsKey("url")) {
                setUrl((String) document.get("url"));
            }
        }
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        final Document document = new Document();

        document.put("name", getName());

        // Leaving a null avatar out means a later read keeps that object's existing avatar instead
        // of clearing it.
        if(getAvatar() != null) {
            document.put("avatar", getAvatar());
        }

        // Written even when null, so reading this document back sets url to null.
        document.put("url", getUrl());

        return document;
    }

}
