/*
 * Builds, signs and delivers one outgoing chat message off the main thread, then reports each
 * stage through local broadcasts. execute marks the message pending and moves to an io thread.
 * There it claims the global sending flag, builds the JSON envelope in messageJson and signs it as
 * an HS512 JWT keyed by the caller's token. post then delivers it over MQTT when a connected
 * helper exists, else over HTTPS, and broadcasts the final status. The reply text passes through
 * the stream field to the subscriber, which may re-broadcast it as an incoming message before
 * postProcess schedules a sync.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.schedulers.Schedulers;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;

import text.StringUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Single;

/**
 * Sends one outgoing chat message per instance. It builds a JSON envelope, signs it as a JWT, and
 * sends it over MQTT when connected, otherwise over HTTPS. Any reply from the service is then
 * broadcast locally. Status broadcasts use 0 for pending, 1 for sent, -1 for an MQ failure and -2
 * for an HTTPS failure or a message that could not be built or signed.
 */
public class PridatecSendService {

    /**
     * Delay in milliseconds (3000) before the follow-up sync that postProcess schedules.
     */
    private final static int POST_SYNC_DELAY = 3 * 1000;
    private static String TAG = "PridatecSendService";

    /**
     * Fetched lazily from Pridatec on the worker thread the first time execute runs; post uses it
     * only for the HTTPS path.
     */
    private OkHttpClient client;
    private long creationTime;
    public String senderId;
    /**
     * Reply text from the last post, or "" after a failure or a dropped request; it is also the
     * value the Single emits to the subscriber.
     */
    public String stream = "";

    private String messageID;
    /**
     * Set when this request was ignored because another send held the global sending flag;
     * postProcess then leaves that flag alone.
     */
    private boolean dropped;

    /**
     * The id keys the status broadcasts; execute skips its pending and failure broadcasts when it
     * is blank, but post broadcasts with it as given.
     */
    public PridatecSendService(String messageID) {
        this.messageID = messageID;
    }

    /**
     * Delivers a server reply to local receivers on the same action as incoming messages, with the
     * caller-supplied id.
     */
    private void handleWithMessage(String id, String message, Context context) {
        Intent intent = new Intent("com.pridatec.message.received");
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The follow-up sync is posted to the main looper, so it runs POST_SYNC_DELAY later.
     */
    private void postProcess(Context context) {
        LogUtils.d(TAG, "message post processing finished...");
        // A dropped request never took the flag, so clearing it here would release the flag held
        // by the send still in flight.
        if (!dropped) {
            Pridatec.setSending(false);
        }
        // Recorded for every outcome, including dropped and failed sends, and the sync below is
        // scheduled in each case as well.
        Pridatec.setLastSentDate(new DateTime());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.w(TAG, "running a sanity sync call, post send message call...");
                Pridatec.performSync(context);
            }
        }, POST_SYNC_DELAY);
    }

    /**
     * Produces {"messaging":[entry]} where entry holds message_data, user, sender, silent and
     * device fields; message and label must be non-null since both are trimmed, and any exception
     * propagates to execute, which broadcasts -2.
     */
    private String messageJson(String action_type, String message, String label, boolean silent, String token, Context context) throws JSONException {
        JSONArray msgArray = new JSONArray();
        JSONObject messaging = new JSONObject();
        JSONObject messageData = new JSONObject();
        JSONObject user = new JSONObject();

        // A blank persisted sender id is replaced with a random UUID and saved, so later messages
        // reuse the same id.
        String senderId = Pridatec.getSenderId();

        if (senderId == null || senderId.isEmpty()) {
            senderId = UUID.randomUUID().toString();
            LogUtils.w(TAG, "blank sender id encountered, generated a new one - " + senderId);
            Pridatec.setSenderId(context, senderId);
        }

        messageData.put("text", message.trim());
        messageData.put("label", label.trim());

        if (!StringUtils.isEmpty(action_type)) {
            messageData.put("action_type", action_type);
        }

        messaging.put("message_data", messageData);

        if (!Pridatec.getUserId().isEmpty()) {
            user.put("userId", Pridatec.getUserId());
        }

        user.put("premium", Pridatec.isPremium(context));
        String pridatecDeviceToken = Pridatec.getDeviceToken();
        // The token key is always present, as an empty string when no device token is stored.
        user.put("token", StringUtils.isEmpty(pridatecDeviceToken) ? "" : pridatecDeviceToken);

        user.put("_uniqueId", senderId);
        user.put("creation_time", creationTime);
        user.put("device_id", Pridatec.getDeviceId());
        user.put("referrer", Pridatec.getReferrer());

        //fill in email - either provided explicitly or deviceId based
        if (!StringUtils.isEmpty(Pridatec.getEmail())) {
            // Fallback order is the explicit email, then an address built from the device id, then
            // one built from the sender id read back from Pridatec.
            user.put("email", Pridatec.getEmail());
        } else if (!StringUtils.isEmpty(Pridatec.getDeviceId())) {
            user.put("email", Pridatec.getDeviceId() + "@service.example");
        } else {
            user.put("email", Pridatec.getSenderId() + "@service.example");
        }

        if (!StringUtils.isEmpty(Pridatec.getFirstName())) {
            user.put("first_name", Pridatec.getFirstName());
        }

        if (!StringUtils.isEmpty(Pridatec.getLastName())) {
            user.put("last_name", Pridatec.getLastName());
        }

        if (!StringUtils.isEmpty(Pridatec.getProfilePicUrl())) {
            user.put("profile_pic", Pridatec.getProfilePicUrl());
        }

        try {
            // Offset in hours, including daylight saving at the current instant: 19800000 ms
            // (UTC+5:30) gives 19800000 / 3600000 = 5.5, sent as "5.5"; 18000000 ms west gives
            // "-5.0".
            double offsetFromUTC = ((double) TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (1000 * 60 * 60);
            user.put("timezone", String.valueOf(offsetFromUTC));
        } catch (Exception ex) {
            LogUtils.w(TAG, ex.getMessage());
        }

        try {
            String lang = Pridatec.getLanguage();
            // An unset app language falls back to the system language; any exception leaves "lang"
            // out entirely.
            if (lang == null || lang.isEmpty()) {
                lang = Pridatec.getSystemLanguage(context);
            }
            user.put("lang", lang);
        } catch (Exception ex) {
            LogUtils.w(TAG, ex.getMessage());
        }

        user.put("sdk", BuildConfig.VERSION_CODE);

        // put in geo coordinates
        double latitude = Pridatec.getLatitude();
        double longitude = Pridatec.getLongitude();
        LogUtils.d(TAG, "latitude: " + latitude + ", longitude: " + longitude);
        // Both coordinates must be non-zero, so a position exactly on the equator or prime
        // meridian is treated as unknown; the "ll" array is ordered latitude, then longitude.
        if (latitude != 0.0 && longitude != 0.0) {

            JSONArray geoArray = new JSONArray();
            geoArray.put(latitude);
            geoArray.put(longitude);

            JSONObject geo = new JSONObject();
            geo.put("ll", geoArray);
            user.put("geo", geo);
        }

        messaging.put("user", user);
        messaging.put("sender", senderId);
        messaging.put("silent", silent);

        if (context != null) {
            messaging.put("client", context.getPackageName());
        } else {
            messaging.put("client", "acmechat.sdk.base");
        }
        messaging.put("version", "1.637");
        messaging.put("manufacturer", android.os.Build.MANUFACTURER);
        try {
            // Any failure here, including a null context or a missing telephony service, only
            // omits the "carrier" field.
            String carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            messaging.put("carrier", carrierName);
        } catch (Exception ex) {
            LogUtils.w(TAG, "error getting carrier info");
        }
        messaging.put("device", Build.DEVICE);
        messaging.put("type", "android");

        JSONObject androidJSON = new JSONObject();
        androidJSON.put("version", Build.VERSION.SDK_INT);
        messaging.put("android", androidJSON);
        messaging.put("rooted", Pridatec.isRooted());

        // The envelope always carries exactly one message entry.
        msgArray.put(messaging);

        JSONObject messageWrapper = new JSONObject();
        messageWrapper.put("messaging", msgArray);

        LogUtils.d(TAG, "generating " + messageWrapper.toString() + " for cloud");

        // The serialized wrapper becomes the JWT subject in execute.
        return messageWrapper.toString();
    }

    /**
     * The broadcast is scheduled on an io worker rather than sent on the calling thread.
     */
    private void messageStatus(String id, int status, Context context) {

        Schedulers.io().createWorker().schedule(() -> {
            LogUtils.d(TAG, "sending updated message status for id: " + id + ", status: " + status);
            Intent intent = new Intent("message.status");
            intent.putExtra("id", id);
            intent.putExtra("status", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }

    /**
     * Sends the signed message and returns the text the subscriber parses: the HTTPS response
     * body, "" for MQTT or an empty body, or a canned error JSON carrying "force". The payload
     * argument is the raw message text and is used only for analytics.
     */
    private String post(final String url, String json, String token, Context context, String payload) {
        LogUtils.d(TAG, "sending message to acmechat cloud: " + json);

        // Mirrors the status broadcast: 1 sent, -1 MQTT failure, -2 HTTPS failure; it is reported
        // in the analytics bundle.
        int success = 1;

        try {
            //prepare analytics
            String event = "new_user_sent_message";
            // Event names are built by suffixing: a known user sending over HTTPS successfully
            // gives "user_sent_message_https", and a new user whose MQTT send fails gives
            // "new_user_sent_message_mq_error".
            if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                event = "user_sent_message";
            }

            JSONObject body = new JSONObject();
            // Both transports carry the same {"raw": jwt} body.
            body.put("raw", json);

            RequestBody bodyData = RequestBody.create(Pridatec.JSON, body.toString());

            String ret = "";

            MqttHelper mqttHelper = Pridatec.getMqttHelper(context);

            // MQTT wins whenever a connected helper exists; a failed MQTT send does not fall back
            // to HTTPS.
            boolean sentViaMQ = mqttHelper != null && mqttHelper.isConnected();
            if (!sentViaMQ) {
                LogUtils.d(TAG, "sending through https");

                // The token travels both as the JWT signing key and in the api_token header.
                final Request request = new Request.Builder()
                        .url(url)
                        .post(bodyData)
                        .addHeader("api_token", token)
                        .build();

                try {
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    // The body is still read on a non-success code, so a server error reply can
                    // reach the user if it carries "message" plus "force" or a positive "status".
                    if (!response.isSuccessful()) {
                        event = event + "_https_error";
                        success = -2;
                        messageStatus(messageID, -2, context);
                    } else {
                        // Connectivity is marked only on a successful response.
                        Pridatec.setConnected(true);
                        event = event + "_https";
                        messageStatus(messageID, 1, context);
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // string() consumes the body, and close releases the underlying
                        // connection.
                        ret = responseBody.string();
                        LogUtils.d(TAG, "ret value:" + ret);
                        responseBody.close();
                    }
                } catch (Exception ex) {
                    LogUtils.e(context, TAG, "error occurred while sending a message - " + ex.getMessage(), "message_send_https_error");
                    success = -2;
                    // The "force" key makes the subscriber show this text as a message even though
                    // no status is given.
                    ret = "{\"message\":\"Error occurred while sending a message to acmechat cloud :(\nPlease check your internet connection or contact us at connect@service.example\", \"force\": true}";
                    messageStatus(messageID, -2, context);
                }
            } else {
                LogUtils.d(TAG, "sending through mq");
                event = event + "_mq";

                // On this path ret stays "", so the subscriber has no reply to parse.
                if (mqttHelper.sendMessage(messageID, body.toString(), token)) {
                    messageStatus(messageID, 1, context);
                } else {
                    event = event + "_error";
                    success = -1;
                    messageStatus(messageID, -1, context);
                }
            }

            // analytics
            Bundle analyticsPayload = new Bundle();
            analyticsPayload.putString("userId", Pridatec.getUserId());
            analyticsPayload.putString("id", messageID);
            analyticsPayload.putInt("status", success);

            String language = Pridatec.getLanguage();
            analyticsPayload.putString("lang", language);

            if (payload != null && !payload.isEmpty()) {
                analyticsPayload.putString("payload", payload);
            }
            FirebaseAnalyticsHelper.getInstance(context).sendEvent(event, analyticsPayload);

            // The flag is released here, before the reply is parsed, as well as in postProcess.
            Pridatec.setSending(false);
            return ret;
        } catch (Exception e) {
            // Covers failures outside the transport calls, such as body building or analytics; the
            // method then returns the canned reply below instead of ret.
            Pridatec.setSending(false);
            LogUtils.e(context, TAG, "message sending error: " + e.getMessage(), "message_send_error");
        }
        // Reached only through the catch above; its "force" key makes the subscriber display it.
        return "{\"message\":\"Error occurred while sending a message to acmechat cloud :(\nContact us at connect@service.example\", \"force\": true}";
    }

    /**
     * params[0] is the message text and is required; params[1] is the silent flag, params[2] the
     * token, params[3] the action type and params[4] the label, with missing entries defaulting to
     * false or "". Returns at once; all sending happens on the io scheduler.
     */
    public void execute(final String[] params, final Context context) {
        try {
            boolean forcedRegistration = Pridatec.getDeviceToken() == null || Pridatec.getDeviceToken().isEmpty();
            LogUtils.d(TAG, "processing with fcm registration token, force: " + forcedRegistration + ", token: " + Pridatec.getDeviceToken());

            // The pending state is broadcast only when a message id was given.
            if (!StringUtils.isEmpty(messageID)) {
                //change message status to transient state
                messageStatus(messageID, 0, context);
            }

            Single.fromCallable(() -> {
                String baseUrl = Pridatec.getBaseUrl();
                try {

                    if (client == null) {
                        client = Pridatec.getOkHttpClient();
                    }

                    // Any text other than "true", ignoring case, yields false.
                    boolean silent = params.length > 1 ? Boolean.parseBoolean(params[1]) : false;
                    String token = (params.length > 2) ? params[2] : "";
                    String action_type = (params.length > 3) ? params[3] : "";
                    String label = (params.length > 4) ? params[4] : "";

                    // A dropped request shows a toast on the main looper and emits the unchanged
                    // stream, which is "" on a fresh instance, so the subscriber skips parsing.
                    if (Pridatec.isSending()) {
                        LogUtils.d(TAG, "ignoring request, already in process of sending a message...");
                        dropped = true;

                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Patience, My Friend....", Toast.LENGTH_SHORT).show());

                    } else {
                        Pridatec.setSending(true);
                        Pridatec.setSyncing(false); //safeguard

                        String json = messageJson(action_type, params[0], label, silent, token, context);
                        // The JSON becomes the subject of an HMAC-SHA512 JWT keyed by the token's
                        // UTF-8 bytes, so the receiver must verify with the same token.
                        String jwt = Jwts.builder().setSubject(json).signWith(SignatureAlgorithm.HS512, token.getBytes(StandardCharsets.UTF_8)).compact();

                        LogUtils.d(TAG, "sending encrypted body: " + jwt);

                        stream = post(baseUrl, jwt, token, context, params[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any build, sign or send failure empties stream, so the subscriber skips
                    // parsing; -2 is broadcast only when an id exists.
                    stream = "";
                    if (!StringUtils.isEmpty(messageID)) {
                        messageStatus(messageID, -2, context);
                    }
                }

                // post never returns null, so the value emitted here is always a string.
                return stream;

            }).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(result -> {
                        // An empty reply skips straight to postProcess.
                        if (!StringUtils.isEmpty(result)) {
                            LogUtils.d(TAG, "processing postback payload from service: " + result);
                            try {
                                JSONObject payloadJson = new JSONObject(result);

                                if (payloadJson.has("userId")) {
                                    String userId = payloadJson.getString("userId");
                                    // A returned id is adopted only when non-empty, different from
                                    // the current one ignoring case, and not the literal text
                                    // "null".
                                    if (!userId.isEmpty() && !Pridatec.getUserId().equalsIgnoreCase(userId) && !userId.equalsIgnoreCase("null")) {
                                        LogUtils.d(TAG, "re-setting userId - " + userId);
                                        Pridatec.setUserId(userId);
                                    }
                                }

                                // Only the key's presence counts, not its value:
                                // {"message":"x","force":false} is still broadcast,
                                // {"message":"x"} with no status stays at 0 and is not, and
                                // {"message":"x","status":2} is.
                                boolean forceInsert = payloadJson.has("force");
                                int status = 0;
                                if (payloadJson.has("status")) {
                                    status = payloadJson.getInt("status");
                                }

                                if (payloadJson.has("message") && (forceInsert || status > 0)) {
                                    // we have an auto response message from server - broadcast it
                                    JSONObject msgContent = new JSONObject();
                                    JSONObject notificationMsg = new JSONObject();

                                    // Only the text is forwarded, as {"text": ...} under a fresh
                                    // random id.
                                    notificationMsg.put("text", payloadJson.getString("message"));
                                    msgContent.put("message", notificationMsg);
                                    String messageStr = notificationMsg.toString();
                                    handleWithMessage(UUID.randomUUID().toString(), messageStr, context);
                                }

                            } catch (Exception e) {
                                // A reply that fails to parse is logged, and postProcess still
                                // runs below.
                                LogUtils.e(context, TAG, e.getMessage(), "error_in_sending");
                            }
                        }

                        //done with message processing - call post process function
                        postProcess(context);

                    }, error -> {
                        // Both the success and error paths end in postProcess, so the follow-up
                        // sync is scheduled either way.
                        if (error != null) {
                            LogUtils.d(TAG, "error occurred while sending a message to cloud - " + error.getMessage());
                        }

                        //done with message processing - call post process function
                        postProcess(context);
                    });

        } catch (Exception e) {
            // Catches only failures raised while setting up the Single, before any work reaches
            // the io thread.
            e.printStackTrace();
            LogUtils.e(context, TAG, "error refreshing token: " + e.getMessage(), "error_refresh_token");
        }
    }
}
