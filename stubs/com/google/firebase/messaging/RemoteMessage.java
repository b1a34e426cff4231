// Stand-in for Firebase Cloud Messaging's message (the served library needs Google Play services and Google's servers to
// deliver anything): a message made from the extras of a delivered intent or by its Builder; getData() gives its data
// pairs without the transport's own keys, as the real message does.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    @NonNull
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> pairs = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    pairs.put(key, (String) value);
                }
            }
            data = pairs;
        }
        return data;
    }

    @Nullable
    public String getFrom() {
        return bundle.getString("from");
    }

    public static class Builder {

        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        public Builder(@NonNull String to) {
            bundle.putString("google.to", to);
        }

        @NonNull
        public Builder setData(@NonNull Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        @NonNull
        public RemoteMessage build() {
            Bundle message = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                message.putString(entry.getKey(), entry.getValue());
            }
            message.putAll(bundle);
            return new RemoteMessage(message);
        }
    }
}
