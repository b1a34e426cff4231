/*
 * Keeps one MQTT client connection for the SDK, subscribes to per-bot topics of the form
 * bots/<token>/<sender id>, and turns arriving MQTT notices into local broadcasts.
 * connectAndSubscribe builds the client, installs a callback and connects. The callback's
 * messageArrived passes each payload to handle, which fetches the full message over REST and
 * broadcasts it only when it belongs to the current sender. The fields subscribed, initialized and
 * isConnecting are shared between the public calls and the asynchronous Paho callbacks. Connection
 * loss or disconnect resets them, so a later connectAndSubscribe starts over. When a message fetch
 * fails, the code falls back to a full sync through the SDK facade.
 */
package com.pridatec.android.sdk.helpers;

import org.dizitart.no2.objects.ObjectRepository;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;

import text.StringUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import org.dizitart.no2.objects.filters.ObjectFilters;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.Call;
import retrofit2.Callback;

public class MqttHelper {

    private static final String TAG = "MqttHelper";
    private static final long DELAY_IN_MS = 1000;
    /**
     * Loaded lazily from the SDK in sendPendingMessages and queried there for the messages of one
     * bot token.
     */
    private ObjectRepository<Message> messageRepository;
    private BotService botService;
    /**
     * Holds the application context weakly, so the helper never keeps an Activity alive; every use
     * goes through get().
     */
    private final WeakReference<Context> context;
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Holds the topics confirmed by a successful subscribe callback. It is used to skip duplicate
     * subscribes and unneeded unsubscribes, and it is cleared on connection loss and disconnect
     * because a clean MQTT session drops the server-side subscriptions.
     */
    private List<String> subscribed = new ArrayList<>();
    private Retrofit retrofit;
    /**
     * True from the moment connect() is issued until its listener or the callback reports success,
     * failure or loss. It stops connectAndSubscribe from starting a second connect or subscribing
     * while a connect is in progress.
     */
    private boolean isConnecting = false;
    /**
     * Tells whether the MQTT callback is installed. It is cleared on connection loss and on
     * disconnect, so the next connectAndSubscribe installs the callback again.
     */
    public boolean initialized = false;

    /**
     * Keeps only the application context. It then builds a Retrofit instance over the SDK's shared
     * OkHttp client with a scalars converter, so calls return raw bodies, and creates the
     * BotService that handle uses to fetch messages by id.
     */
    public MqttHelper(Context context) {

        this.context = new WeakReference<>(context.getApplicationContext());

        if (this.retrofit == null) {
            this.retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl("https://ganglia.pridatec.com/v1/")
                    .addConverterFactory(ScalarsConverterFactory.create()).build();
        }

        if (this.botService == null) {
            this.botService = retrofit.create(BotService.class);
        }
    }

    /**
     * Subscribes at QoS 0 to bots/<token>/<sender id>; for example, token "b1" with sender "u7"
     * gives "bots/b1/u7". It acts only when a sender id is set and the client is connected. The
     * topic enters subscribed only in onSuccess, so a failed attempt leaves it absent and a later
     * call tries again.
     */
    private void _subscribeBot(final Context appContext, final String token) {

        try {
            if (!StringUtils.isEmpty(Pridatec.getSenderId()) && isConnected()) {
                final String topic = "bots/" + token + "/" + Pridatec.getSenderId();

                if (!subscribed.contains(topic)) {
                    LogUtils.d(TAG, "subscribing to bot: " + token);
                    mqttAndroidClient.subscribe(topic, 0, Pridatec.getSenderId(), new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LogUtils.d(TAG, "User Subscribed to " + topic);
                            subscribed.add(topic);

                            Bundle bundle = new Bundle();
                            bundle.putString("token", token);
                            FirebaseAnalyticsHelper.getInstance(appContext).sendEvent("mq_subscribed", bundle);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            LogUtils.w(TAG, "User Subscription failed - " + token);
                        }
                    });
                } else {
                    LogUtils.d(TAG, "already subscribed to " + topic);
                }
            } else {
                LogUtils.d(TAG, "invalid subscription request for " + token);
                LogUtils.w(TAG, "invalid subscription condition, skipping");
            }
        } catch (MqttException e) {
            // A synchronous MqttException from subscribe is only logged; no retry is scheduled
            // here.
            LogUtils.e(appContext, TAG, e.getMessage());
        }
    }

    /**
     * Takes the raw MQTT payload, which carries only a message id under message.data.id, and
     * fetches the full record with botService.getMessage(id). A payload without message, data or
     * id is dropped with a log line or an analytics event, and a JSON parse error is caught and
     * logged.
     */
    private void handle(String body) {
        // Created once per payload, then filled inside the asynchronous callback before it is
        // broadcast.
        final Intent intent = new Intent("com.pridatec.message.received");

        if (this.botService != null && this.context != null) {
            try {
                JSONObject obj = new JSONObject(body);
                if (obj.has("message")) {
                    JSONObject message = obj.getJSONObject("message");
                    if (message.has("data")) {
                        JSONObject data = message.getJSONObject("data");
                        if (data.has("id")) {
                            String id = data.getString("id");
                            LogUtils.d(TAG, "processing message with id: " + id);
                            this.botService.getMessage(id).enqueue(new Callback<okhttp3.ResponseBody>() {
                                @Override
                                public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                                    try {
                                        if (response.isSuccessful()) {
                                            if (response.body() != null) {
                                                // string() consumes the body, so all later parsing
                                                // works only on res.
                                                String res = response.body().string();
                                                LogUtils.d(TAG, "message from mq received: " + res);
                                                JSONObject obj = new JSONObject(res);
                                                // The response's "message" field is itself JSON
                                                // text, so it is parsed a second time. Likewise,
                                                // message.data below is a JSON string that holds the
                                                // display text.
                                                JSONObject msg = new JSONObject(obj.getString("message"));

                                                String clientId = obj.getString("clientId");
                                                // "to" and "bot_token" are optional and default to
                                                // empty strings. clientId is required, and a missing
                                                // one throws, which sends control to the sync
                                                // fallback in the catch.
                                                String to = obj.has("to") ? obj.getString("to") : "";
                                                String token = obj.has("bot_token") ? obj.getString("bot_token") : "";

                                                // Falls back to the raw MQTT payload when the
                                                // fetched record has no data.message text.
                                                String text = body;

                                                JSONObject conversation = msg.getJSONObject("message");
                                                if (conversation.has("data")) {
                                                    String json = conversation.getString("data");
                                                    JSONObject conversationData = new JSONObject(json);
                                                    if (conversationData.has("message")) {
                                                        text = conversationData.getString("message");
                                                    }
                                                }

                                                // Broadcasts only records whose clientId equals the
                                                // current sender id, ignoring case; for example,
                                                // "U7" matches "u7". Records for another client, or
                                                // with an empty id or text, are dropped without a
                                                // log line.
                                                if (!id.isEmpty()
                                                        && !text.isEmpty()
                                                        && !clientId.isEmpty()
                                                        && clientId.equalsIgnoreCase(Pridatec.getSenderId())) {

                                                    LogUtils.d(TAG, "processed messaged with id: " + id);
                                                    intent.putExtra("message", text);
                                                    intent.putExtra("id", id);
                                                    // createdAt is the local receive time in
                                                    // milliseconds, not a time taken from the server
                                                    // record.
                                                    intent.putExtra("createdAt", new Date().getTime());
                                                    intent.putExtra("bot_token", token);
                                                    intent.putExtra("unread", true);
                                                    intent.putExtra("source", "mq");
                                                    intent.putExtra("userId", to);
                                                    // The event name already ends in _mq, so this uses
                                                    // the three-argument logToFirebase, which adds no
                                                    // suffix.
                                                    logToFirebase("user_received_message_mq", token, id);
                                                    LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);
                                                }
                                            } else {
                                                LogUtils.w(TAG, "error while processing the message, trying to sync, " +
                                                        "body is empty, statusCode: " + response.code());
                                                // A successful response with an empty body is
                                                // handled like a lost message: a full sync is
                                                // requested instead.
                                                Pridatec.performSync(context.get());
                                                LogUtils.e(context.get(), TAG, "error while processing the message, trying to sync, " +
                                                        "body is empty, statusCode: " + response.code());
                                                logToFirebase("performed_sync_on_api_failure");
                                            }
                                        } else {
                                            LogUtils.e(context.get(), TAG, "a known latency error while processing the message, " +
                                                    "instructed to sync - statusCode: " + response.code(), "error_messaging_api_failure");
                                            // A non-2xx response triggers a sync rather than a
                                            // retry of the same id.
                                            Pridatec.performSync(context.get());
                                            logToFirebase("performed_sync_on_db_latency");
                                        }
                                    } catch (Exception e) {
                                        // Any error while parsing the fetched record, such as a
                                        // missing clientId, also falls back to a sync.
                                        LogUtils.w(TAG, "error while processing the message, trying to sync - message: " + e.getMessage());
                                        Pridatec.performSync(context.get());
                                        logToFirebase("performed_sync_on_exception");
                                    }
                                }

                                @Override
                                public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                                    // A transport failure of the REST call takes the same sync
                                    // fallback as an empty body.
                                    LogUtils.w(TAG, "error occured while calling the conv api, err:" + t.getMessage());
                                    Pridatec.performSync(context.get());
                                    logToFirebase("performed_sync_on_api_failure");
                                }
                            });
                        } else {
                            logToFirebase("ignored_invalid_no_message_id");
                        }
                    } else {
                        LogUtils.d(TAG, "ignoring message with empty data payload");
                    }
                } else {
                    LogUtils.d(TAG, "ignoring empty message");
                }
            } catch (Exception e) {
                LogUtils.e(context.get(), TAG, e.getMessage());
                logToFirebase("user_message_ignored_exception");
            }
        } else {
            LogUtils.d(TAG, "ignoring message, bot service not initialized");
            logToFirebase("user_message_ignored_not_init");
        }
    }

    /**
     * Queues unsent messages for one bot to be sent again. It finds repository messages with this
     * botToken and a status of 0 or -1. For each one with non-empty text authored by the current
     * sender, it broadcasts "send.message". It does nothing unless the SDK is initialized, has a
     * user id and is not already sending.
     */
    private void sendPendingMessages(String token) {

        if (Pridatec.isInitialized() &&
                Pridatec.getUserId() != null &&
                !Pridatec.getUserId().isEmpty() &&
                !Pridatec.isSending()) {
            if (this.messageRepository == null && this.context != null) {
                this.messageRepository = Pridatec.getMessageRepository(context.get());
            } else {
                LogUtils.d(TAG, "invalid attempt to call");
                return;
            }

            List<Message> messages = messageRepository.find(ObjectFilters.and(
                    ObjectFilters.eq("botToken", token),
                    ObjectFilters.or(
                            ObjectFilters.eq("status", 0),
                            ObjectFilters.eq("status", -1))
                    )
            ).toList();

            if (messages != null && !messages.isEmpty()) {
                for (final Message _msg : messages) {
                    // Messages with null or empty text are skipped before any author check.
                    if (_msg.getText() != null && !_msg.getText().isEmpty()) {
                        boolean valid = Pridatec.getSenderId() != null
                                && !Pridatec.getSenderId().isEmpty()
                                && context != null;

                        if (valid) {
                            // Only messages whose author id equals the current sender id, ignoring
                            // case, are sent again; a missing author or author id skips the
                            // message.
                            valid = _msg.getAuthor() != null
                                    && _msg.getAuthor().getId() != null
                                    && _msg.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId());
                        }
                        if (valid) {
                            LogUtils.d(TAG, "trying to re-send a message with id: " + _msg.getId() + ", for bot: " + token + ", text: " + _msg.getText());

                            // ask the sender to deliver the pending message again
                            final Intent intent = new Intent("send.message");
                            intent.putExtra("text", _msg.getText());
                            String payload = _msg.getPayload();
                            // A message saved without a payload reuses its text, so the receiver
                            // always gets a non-empty payload.
                            if (payload == null || payload.isEmpty()) {
                                payload = _msg.getText();
                            }
                            intent.putExtra("payload", payload);
                            intent.putExtra("id", _msg.getId());
                            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);
                        } else {
                            LogUtils.d(TAG, "ignoring received message with id: " + _msg.getId());
                        }
                    } else {
                        LogUtils.d(TAG, "ignoring message with id: " + _msg.getId());
                    }
                }
            } else {
                LogUtils.d(TAG, "no pending messages to send");
            }
        } else {
            LogUtils.d(TAG, "ignoring any pending messages - not initialized or new user or send in progress");
        }
    }

    /**
     * Both connect paths call this with the application context.
     */
    private void subscribeBot(final Context context, final String token) {
        _subscribeBot(context, token);
    }

    /**
     * Connects without subscribing: the empty token makes the connect listener skip its subscribe
     * step.
     */
    public void connectAndSubscribe() {
        connectAndSubscribe("");
    }

    /**
     * Acts only while connected. close() follows disconnect() and releases the client; the next
     * connectAndSubscribe builds a new one, installs its callback and subscribes again.
     */
    public void disconnect(Context context) {

        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                LogUtils.d(TAG, "disconnecting from mq for " + context);
                mqttAndroidClient.disconnect();
                mqttAndroidClient.close();
                mqttAndroidClient = null;
                initialized = false;
                subscribed.clear();
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("mq_disconnected");
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "error_disconnect_mq");
            }
        } else {
            LogUtils.d(TAG, "ignoring invalid disconnect mq request from " + context);
        }
    }

    /**
     * Returns false when no client exists or when the client's isConnected throws; in that case
     * the exception goes only to the Android log.
     */
    public boolean isConnected() {
        if (mqttAndroidClient != null) {
            try {
                return mqttAndroidClient.isConnected();
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends an analytics event with the given name, unchanged, carrying the user id, bot token and
     * message id. Failures are logged and never thrown.
     */
    public void logToFirebase(String type, String token, String id) {
        try {
            Bundle b = new Bundle();
            b.putString("userId", Pridatec.getUserId());
            b.putString("token", token);
            b.putString("id", id);
            FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent(type, b);
        } catch (Exception e) {
            LogUtils.e(context.get(), TAG, "error occurred while logging mq received event, message: " + e.getMessage(), "error_mq_sending");
        }
    }

    /**
     * Publishes the payload as UTF-8 at QoS 1 on the same bots/<token>/<sender id> topic used for
     * subscribing. It returns true once publish hands back a delivery token, which means the
     * message was queued, not delivered. Any exception, including one from a null client before
     * connectAndSubscribe has built it, gives false.
     */
    public boolean sendMessage(String messageId, String payload, String token) {
        String topic = "bots/" + token + "/" + Pridatec.getSenderId();
        try {
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            IMqttDeliveryToken mqToken = mqttAndroidClient.publish(topic, message);
            return mqToken != null;
        } catch (Exception e) {
            System.err.println("error sending to base topic");
            return false;
        }
    }

    /**
     * Replaces the callback that connectAndSubscribe installed, so handle and the connect
     * bookkeeping stop running. initialized stays true, so connectAndSubscribe will not reinstall
     * its own callback. The client must already exist.
     */
    public void setCallback(MqttCallbackExtended callback) {
        mqttAndroidClient.setCallback(callback);
    }

    /**
     * Unsubscribes from bots/<token>/<sender id> only when the client is connected and the topic
     * is in subscribed. The topic is removed in onSuccess, so a failed unsubscribe leaves it
     * listed. Nothing happens when no sender id is set.
     */
    public void unsubscribeBot(final String token) {

        try {
            if (!StringUtils.isEmpty(Pridatec.getSenderId())) {
                final String _topic = "bots/" + token + "/" + Pridatec.getSenderId();
                if (!isConnected() || !subscribed.contains(_topic)) {
                    LogUtils.d(TAG, "already unsubscribed: " + _topic);
                } else {
                    mqttAndroidClient.unsubscribe(_topic, Pridatec.getSenderId(),
                            new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    if (subscribed != null) {
                                        subscribed.remove(_topic);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("token", token);
                                    FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent("mq_unsubscribed", bundle);
                                    LogUtils.w(TAG, "Unsubscribed from " + _topic);
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    LogUtils.w(TAG, "Bot UnSubscribed fail!");
                                }
                            });
                }
            }
        } catch (Exception e) {
            LogUtils.e(context.get(), TAG, e.getMessage());
        }
    }

    /**
     * Drives the connection lifecycle and can be called repeatedly, because each step is skipped
     * when its state is already in place. It builds the client if none exists and installs the
     * callback if initialized is false. It connects when the client is neither connected nor
     * connecting. Once connected, it subscribes to the token's topic.
     */
    public void connectAndSubscribe(final String token) {
        String senderId;
        try {
            final Context appContext = context.get();
            String servers = Pridatec.getWssServer();

            if (servers != null && !servers.isEmpty()) {
                // For example, a server string without ":443" gets ":8443" appended, while one
                // that already contains ":443" is kept as it is.
                if (!servers.contains(":443")) {
                    servers = servers.concat(":8443");
                }
                senderId = Pridatec.getSenderId();

                if (senderId != null && !senderId.isEmpty()) {
                    LogUtils.d(TAG, "initializing mq client for " + servers + ", clientId: " + senderId);

                    // The client is built by the first call after start or disconnect, with that
                    // call's sender id. Later sender ids do not change it.
                    if (mqttAndroidClient == null) {
                        mqttAndroidClient = new MqttAndroidClient(appContext, servers, senderId);
                    }
                    // The callback is installed once per client lifetime, so there is a single
                    // messageArrived handler. connectionLost clears initialized, so the next call
                    // installs the callback again.
                    if (!initialized) {
                        LogUtils.d(TAG, "setting callback for mq client");
                        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                            @Override
                            public void connectComplete(boolean reconnect, String serverURI) {
                                // Runs after each completed connect: it marks the SDK as connected
                                // and requests a full sync every time.
                                LogUtils.d(TAG, "connected to " + serverURI);
                                if (!Pridatec.isConnected()) {
                                    Pridatec.setConnected(true);
                                }
                                LogUtils.w(TAG, "performing a sanity sync post mq connect");
                                isConnecting = false;
                                Pridatec.performSync(appContext);
                            }

                            @Override
                            public void connectionLost(Throwable throwable) {
                                LogUtils.d(TAG, "disconnected from mq");
                                isConnecting = false;
                                // Clearing initialized and subscribed makes the next
                                // connectAndSubscribe reinstall the callback and subscribe from
                                // scratch, which matches the clean session set below.
                                initialized = false;
                                subscribed.clear();
                            }

                            @Override
                            public void messageArrived(String topic, MqttMessage mqttMessage) {
                                LogUtils.d(TAG, mqttMessage.toString());
                                // The message's text form is passed to handle, which parses it as
                                // JSON.
                                handle(mqttMessage.toString());
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                                LogUtils.d(TAG, "delivered with id: " + iMqttDeliveryToken.getMessageId());
                            }
                        });
                        initialized = true;
                    } else {
                        LogUtils.d(TAG, "skipping callback - already initialized");
                    }
                } else {
                    LogUtils.w(TAG, "skipping mq init client, already initialized or invalid clientId: " + senderId);
                }
            }

            // Also reached when no server is configured; an existing client is then still
            // connected or subscribed.
            if (mqttAndroidClient != null) {
                if (!isConnected() && !isConnecting) {

                    final MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                    // With a clean session and automatic reconnect off, the client does not
                    // reconnect on its own; it reconnects only through later calls of this method.
                    mqttConnectOptions.setCleanSession(true);
                    mqttConnectOptions.setAutomaticReconnect(false);

                    try {
                        final String clientId = Pridatec.getSenderId();
                        boolean isInForeground = Pridatec.isAppInForeground(appContext);

                        // Connects only while the app is in the foreground; a call from the
                        // background just logs and leaves the client disconnected. The sender id
                        // read here is passed as the connect's user context.
                        if (isInForeground && mqttAndroidClient != null && !clientId.isEmpty()) {
                            // Set before connect() is called, so any call made in the gap sees a
                            // connect in progress.
                            isConnecting = true;
                            LogUtils.d(TAG, "initiating a connect to mq client for sender: " + clientId);
                            mqttAndroidClient.connect(mqttConnectOptions, clientId, new IMqttActionListener() {
                                @Override
                                public void onSuccess(final IMqttToken asyncActionToken) {
                                    try {
                                        LogUtils.d(TAG, "connected to mq");
                                        isConnecting = false;
                                        if (asyncActionToken.getClient() != null) {
                                            // While disconnected, up to 100 published messages are
                                            // held in memory, not on disk, and the oldest are not
                                            // dropped when the buffer fills.
                                            DisconnectedBufferOptions bufferOptions = new DisconnectedBufferOptions();
                                            bufferOptions.setBufferEnabled(true);
                                            bufferOptions.setBufferSize(100);
                                            bufferOptions.setPersistBuffer(false);
                                            bufferOptions.setDeleteOldestMessages(false);
                                            asyncActionToken.getClient().setBufferOpts(bufferOptions);
                                        }

                                        FirebaseAnalyticsHelper.getInstance(appContext).sendEvent("mq_connected");
                                        // The subscribe waits for a successful connect because
                                        // _subscribeBot requires isConnected().
                                        if (!StringUtils.isEmpty(token)) {
                                            subscribeBot(appContext, token);
                                        } else {
                                            LogUtils.d(TAG, "ignoring subscribe request for empty token");
                                        }
                                    } catch (Exception e) {
                                        LogUtils.e(appContext, TAG, e.getMessage(), "error_in_mq_post_connect");
                                    }
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    isConnecting = false;
                                    // A failed connect only resets isConnecting; trying again is
                                    // left to the next call of this method.
                                    LogUtils.w(TAG, "Failed to connect to host: " + Pridatec.getWssServer()
                                            + ", error: " + exception.toString() + ", connected: " + isConnected());
                                }
                            });
                        } else {
                            LogUtils.d(TAG, "skipping mq connect, activity initialized: " + Pridatec.isActivityInitialized()
                                    + ", empty_id: " + clientId.isEmpty() + ", connected: " + isConnected() + ", isInForeground: " + isInForeground);
                        }
                    } catch (Exception e) {
                        LogUtils.e(appContext, TAG, e.getMessage(), "mq_connect_error");
                    }
                } else {
                    // This branch runs when the client is already connected or a connect is in
                    // flight. If connected, the token is subscribed at once. While a connect is
                    // running, the token is skipped and not stored, because the running connect
                    // only subscribes the token of the call that started it.
                    if (token != null && !token.isEmpty() && !isConnecting) {
                        subscribeBot(appContext, token);
                    } else {
                        LogUtils.d(TAG, "skipping mq subscribe for now, isConnecting: " + isConnecting);
                    }
                }
            } else {
                LogUtils.w(TAG, "mq android client not initialized yet, skipping connect request");
            }
        } catch (Exception e) {
            // Any exception is printed and logged here and does not reach the caller.
            e.printStackTrace();
            LogUtils.e(context.get(), TAG, e.getMessage(), "mq_connect_sub_error");
        }
    }

    /**
     * Sends the event with "_mq" appended and only the user id; for example,
     * "performed_sync_on_exception" is sent as "performed_sync_on_exception_mq".
     */
    public void logToFirebase(String type) {
        try {
            Bundle b = new Bundle();
            b.putString("userId", Pridatec.getUserId());
            FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent(type + "_mq", b);
        } catch (Exception e) {
            LogUtils.e(context.get(), TAG, "error occurred while logging mq received event, message: " + e.getMessage(), "error_mq_sending");
        }
    }
}
