/*
 * Has one static entry point, store, and keeps no state. A non-empty "message" extra is stored at
 * once on the caller's thread; otherwise a non-empty "id" extra is fetched asynchronously through
 * BotService.getMessage, and with neither extra nothing happens. The fetched record is unwrapped
 * through nested JSON to the message body, which is put back into the same intent so that
 * MessageHelpers reads it as if it had arrived directly. HTTP errors, parse errors and network
 * failures are logged and never run the callback.
 */
package com.pridatec.android.sdk.fragments;

import android.content.Context;
import android.content.Intent;

import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import text.StringUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores a received message for the chat tabs. A sync names only the conversation id (its rows
 * carry no body), so the body is then fetched from conversations/{id}, read as MqttHelper reads
 * it, before MessageHelpers stores the message. The callback runs on the main thread once the
 * message is stored (or found stored already).
 */
final class IncomingMessages {

    private static final String TAG = "IncomingMessages";

    private IncomingMessages() {
    }

    static void store(final Context context, final Intent intent, final Runnable stored) {
        if (!StringUtils.isEmpty(intent.getStringExtra("message"))) {
            MessageHelpers.handleIncomingMessage(intent, context, intent.getStringExtra("userId"));
            stored.run();
            return;
        }

        final String id = intent.getStringExtra("id");
        if (StringUtils.isEmpty(id)) {
            return;
        }

        BotService service = RetrofitInstance.getRetrofitInstance().create(BotService.class);
        service.getMessage(id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject record = new JSONObject(response.body().string());
                        // The record's "message" field is a JSON string holding an object whose
                        // "message" object has a "data" field, itself a JSON string. A missing key
                        // makes org.json throw, which the catch below logs.
                        JSONObject conversation = new JSONObject(record.getString("message")).getJSONObject("message");
                        JSONObject data = new JSONObject(conversation.getString("data"));

                        // A record whose data has no message is dropped without a log and without
                        // running the callback.
                        if (data.has("message")) {
                            intent.putExtra("message", data.getString("message"));
                            // An existing userId extra wins; the record's "to" fills it only when
                            // the extra is absent.
                            if (!intent.hasExtra("userId") && record.has("to")) {
                                intent.putExtra("userId", record.getString("to"));
                            }
                            MessageHelpers.handleIncomingMessage(intent, context, intent.getStringExtra("userId"));
                            stored.run();
                        }
                    } else {
                        LogUtils.w(TAG, "no body for message " + id + ", status: " + response.code());
                    }
                } catch (Exception e) {
                    LogUtils.w(TAG, "error reading message " + id + ": " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtils.w(TAG, "error fetching message " + id + ": " + t.getMessage());
            }
        });
    }
}
