// Working replacement for the Parse Android SDK (not served): a row a query returned, with the keys the
// server sent.
package com.parse;

import java.util.Date;
import java.util.Map;

public class ParseObject {

    private final String objectId;
    private final Date createdAt;
    private final Map<String, Object> data;

    ParseObject(String objectId, Date createdAt, Map<String, Object> data) {
        this.objectId = objectId;
        this.createdAt = createdAt;
        this.data = data;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public boolean has(String key) {
        return data.containsKey(key);
    }

    /** The value of key when it is a string, else null. */
    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }
}
