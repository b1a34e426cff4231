// Working replacement for the Parse Android SDK (not served): a query on one class, sent to the configured
// server as the Parse REST API has it (POST <server>classes/<Class> with "_method":"GET" and the query's
// parts as strings, header X-Parse-Application-Id). countInBackground answers on the main thread, as
// Parse's callbacks do.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseQuery<T extends ParseObject> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int INVALID_JSON = 107;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ParseQuery");
        thread.setDaemon(true);
        return thread;
    });

    private final String className;
    private final JSONObject where = new JSONObject();
    private final List<String> order = new ArrayList<>();
    private int limit = -1;
    private String keys;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        // A null value takes the key out of where, because org.json's put removes a key given
        // null, so the query stops filtering on it; Parse encodes null as JSON null and keeps the
        // condition.
        try {
            where.put(key, encode(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public ParseQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        try {
            JSONObject condition = where.optJSONObject(key);
            if (condition == null) {
                condition = new JSONObject();
                where.put(key, condition);
            }
            condition.put("$gte", encode(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public ParseQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    public ParseQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Limits the keys the server returns (objectId, createdAt and updatedAt always come). */
    public ParseQuery<T> selectKeys(Collection<String> keys) {
        this.keys = String.join(",", keys);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> found = new ArrayList<>();
        try {
            JSONArray results = send(false).optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject row = results.getJSONObject(i);
                Map<String, Object> data = new HashMap<>();
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // objectId, createdAt and updatedAt stay out of the key map, so has() and
                    // getString() never see them; updatedAt is dropped entirely, while Parse's
                    // objects keep it for getUpdatedAt().
                    if (!key.equals("objectId") && !key.equals("createdAt") && !key.equals("updatedAt")) {
                        data.put(key, row.isNull(key) ? null : row.get(key));
                    }
                }
                // Each row always becomes a plain ParseObject cast to T, unlike Parse, which
                // builds the subclass registered for the class name.
                found.add((T) new ParseObject(row.optString("objectId", null),
                        row.has("createdAt") ? isoFormat().parse(row.getString("createdAt")) : null, data));
            }
        } catch (JSONException | java.text.ParseException e) {
            throw new ParseException(INVALID_JSON, "bad answer from the server: " + e.getMessage());
        }
        return found;
    }

    /** Counts on a background thread; the callback runs on the main thread (count -1 on failure). */
    public void countInBackground(final CountCallback callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        BACKGROUND.execute(() -> {
            int count = -1;
            ParseException error = null;
            try {
                count = send(true).getInt("count");
            } catch (ParseException e) {
                error = e;
            } catch (JSONException e) {
                error = new ParseException(INVALID_JSON, "bad answer from the server: " + e.getMessage());
            }
            final int result = count;
            final ParseException failure = error;
            mainThread.post(() -> callback.done(result, failure));
        });
    }

    private JSONObject send(boolean count) throws ParseException {
        Parse.Configuration configuration = Parse.configuration();
        try {
            JSONObject body = new JSONObject();
            body.put("where", where.toString());
            if (!order.isEmpty()) {
                body.put("order", String.join(",", order));
            }
            if (count) {
                body.put("limit", "0");
                body.put("count", "1");
            } else {
                if (limit >= 0) {
                    body.put("limit", String.valueOf(limit));
                }
                if (keys != null) {
                    body.put("keys", keys);
                }
            }
            body.put("_method", "GET");

            Request request = new Request.Builder()
                    .url(configuration.server + "classes/" + className)
                    .header("X-Parse-Application-Id", configuration.applicationId)
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            try (Response response = configuration.client.newCall(request).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (!response.isSuccessful()) {
                    throw new ParseException(answer.optInt("code", response.code()),
                            answer.optString("error", "HTTP " + response.code()));
                }
                return answer;
            }
        } catch (IOException e) {
            throw new ParseException(ParseException.CONNECTION_FAILED, e.getMessage());
        } catch (JSONException e) {
            throw new ParseException(INVALID_JSON, "bad answer from the server: " + e.getMessage());
        }
    }

    /** Dates go as {"__type":"Date","iso":...}; other values as they are. */
    private static Object encode(Object value) throws JSONException {
        // Only dates get the Parse encoding; Parse also encodes other types, such as objects (as
        // pointers), byte arrays, files and geo points.
        if (value instanceof Date) {
            JSONObject date = new JSONObject();
            date.put("__type", "Date");
            date.put("iso", isoFormat().format((Date) value));
            return date;
        }
        return value;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
