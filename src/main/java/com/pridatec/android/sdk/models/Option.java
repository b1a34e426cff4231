/*
 * Carries a title and payload pair and maps it to and from a Nitrite Document. read and write
 * handle both keys without presence or null checks, so a null field is written as a null entry and
 * a missing key reads back as null.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Option implements Mappable, Serializable {

    private String title;

    private String payload;

    public Option() {
    }

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if(document != null) {
            setTitle((String) document.get("title"));
            setPayload((String) document.get("payload"));
        }
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();
        document.put("title", getTitle());
        document.put("payload", getPayload());
        return document;
    }
}
