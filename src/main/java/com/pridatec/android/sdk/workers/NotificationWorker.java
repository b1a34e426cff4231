/*
 * Turns a push payload handed to a WorkManager job into a local broadcast, a stored-message update
 * or a system notification for a bot. doWork lazily builds the Retrofit client and BotService,
 * then runs process on a background executor. process filters by sender, routes sender actions to
 * handleAction, and for messages with an id calls handle, which fetches the full message from the
 * API when it is not already stored. Parsed messages go to MessageHelpers or to a local broadcast,
 * depending on whether the SDK's activity is initialized, and sendNotification posts only while it
 * is not. sendNotification looks up the bot by token, ensures a channel keyed by that token, and
 * builds the notification once the bot image has loaded through Glide.
 */
package com.pridatec.android.sdk.workers;

import org.dizitart.no2.objects.ObjectRepository;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;

import text.StringUtils;

import com.bumptech.glide.request.transition.Transition;

import java.util.Locale;
import java.util.Random;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.Call;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import executors.TaskExecutor;

/**
 * Runs one unit of notification work per WorkManager request; doWork fills the retrofit and
 * botService fields before process reaches handle, and handle only fetches when botService is
 * non-null.
 */
public class NotificationWorker extends Worker {


    private static final long DELAY_IN_MS = 1000L;
    private static final String TAG = "NotificationWorker";
    /**
     * Passed to setNumber, so each notification carries a fixed count of one.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * Built lazily in doWork against a fixed base URL with the scalars converter; getMessage
     * returns a raw ResponseBody that handle parses as JSON itself.
     */
    private Retrofit retrofit;
    private BotService botService;

    public NotificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Returns true when a remote fetch was started, or when a stored message was notified. When
     * exists is set, or there is no bot service, nothing is fetched; only a stored message with no
     * activity running gets a notification.
     */
    private boolean handle(final String id, String title, String body, final String bot_token,
                           final String messageBody, final boolean exists, final boolean sound) {

        // Holds the return value. It is set to true before the asynchronous fetch finishes, so
        // true here means a request was queued, not that a notification was shown. Inside
        // onResponse the name response refers to the Retrofit response, which shadows this array.
        final boolean[] response = {false};

        final Context context = getApplicationContext();

        // Uses the same action string as handleAction, so receivers of the local broadcast get
        // fetched messages and sender actions on one intent action.
        Intent handleIntent = new Intent("com.pridatec.message.received");

        // A message already in the local repository is never refetched; the else branch decides
        // how it is notified instead.
        if (botService != null && !exists) {

            response[0] = true;

            // The call is enqueued, so these callbacks run only after handle has already returned
            // true.
            botService.getMessage(id).enqueue(new CallbackWithRetry<ResponseBody>() {

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure falls back to a full sync, which performSync skips when no
                    // sender id is configured.
                    LogUtils.e(context, TAG, t.getMessage(), "error_message_api_failure", true);
                    performSync(context);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    try {

                        if (response.isSuccessful()) {

                            // A successful status with no body is treated like a failed call and
                            // triggers a sync.
                            if (response.body() == null) {
                                LogUtils.e(context, TAG, "error while processing the message");
                                performSync(context);
                                return;
                            }

                            // The response must be a JSON object whose message field is itself
                            // JSON encoded as a string, with clientId required and bot_token
                            // optional. A missing message or clientId throws into the outer catch,
                            // which logs without syncing.
                            String message = response.body().string();

                            LogUtils.d(TAG, "message from remote - via firebase, received: " + message);

                            JSONObject object = new JSONObject(message);

                            JSONObject data = new JSONObject(object.getString("message"));

                            final String clientId = object.getString("clientId");

                            String category = "";

                            // This is the token the server reports; it goes into the broadcast
                            // intent, while the notification below still uses the bot_token taken
                            // from the push data.
                            final String recievedBotToken = object.has("bot_token") ? object.getString("bot_token") : "";

                            // Starts from the message text carried in the push data, so that text
                            // is kept if the nested parse below fails or finds no message field.
                            String incomingMessage = messageBody;

                            // Unwraps nested levels: data.message.data is a JSON string whose
                            // message field is itself a JSON string, and that string's data object
                            // may carry category. For example, if the inner message text parses to
                            // {data:{category:promo}}, category becomes promo. Any parse error
                            // here is logged and keeps the values found so far.
                            try {

                                JSONObject messageObject = data.getJSONObject("message");

                                if (messageObject.has("data")) {

                                    String _body = messageObject.getString("data");

                                    JSONObject _data = new JSONObject(_body);

                                    if (_data.has("message")) {
                                        incomingMessage = _data.getString("message");
                                    }

                                    LogUtils.d(TAG, "messageBody: " + incomingMessage);

                                    if (!StringUtils.isEmpty(incomingMessage)) {

                                        JSONObject bodyJSON = new JSONObject(incomingMessage);

                                        if (bodyJSON.has("data")) {
                                            JSONObject meta = bodyJSON.getJSONObject("data");

                                            if (meta.has("category")) {
                                                category = meta.getString("category");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.e(context, TAG, e.getMessage(), "error_notification_worker_parse");
                            }

                            // The message is only delivered when it belongs to this SDK instance:
                            // clientId must match the configured sender id ignoring case, and id,
                            // message and clientId must be non-empty. Otherwise the response is
                            // dropped without a sync.
                            if (!id.isEmpty() && !incomingMessage.isEmpty() && !clientId.isEmpty() &&
                                    clientId.equalsIgnoreCase(Pridatec.getSenderId())) {

                                handleIntent.putExtra("message", incomingMessage);
                                handleIntent.putExtra("id", id);
                                handleIntent.putExtra("bot_token", recievedBotToken);
                                handleIntent.putExtra("unread", true);
                                handleIntent.putExtra("category",category);
                                handleIntent.putExtra("source", "notification");

                                String sourceUserId = "";

                                // The to field names the target user; an empty string is passed on
                                // when it is absent.
                                if (object.has("to")) {
                                    sourceUserId = object.getString("to");
                                }
                                handleIntent.putExtra("userId", sourceUserId);

                                try {
                                    // With no SDK activity running, the message goes to
                                    // MessageHelpers for that user and a notification is posted.
                                    // With one running, listeners get a local broadcast instead
                                    // and no notification is shown here.
                                    if (!Pridatec.isActivityInitialized()) {
                                        LogUtils.d(TAG, "handling intent for "+ id + ", intent: " + handleIntent.toString() +
                                                ", category: " + category);
                                        MessageHelpers.handleIncomingMessage(handleIntent, context, sourceUserId);

                                        // A notification needs both title and body from the push
                                        // data; exists is passed as false because the message was
                                        // just fetched.
                                        if (title != null && body != null) {
                                            sendNotification(getApplicationContext(), title, body, bot_token, id, false,
                                                    category, sound);
                                        }
                                    } else {
                                        LogUtils.d(TAG, "sending an intent for " + id +  ", intent: " + handleIntent.toString());
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(handleIntent);
                                    }
                                } catch (Exception e) {
                                    LogUtils.e(context, TAG, "issue with processing a notification intent from remote, exception: " +
                                            e.getMessage());
                                }
                            }
                        } else {
                            LogUtils.e(context, TAG, response.message(), "error_response_messaging_api_failure");
                            performSync(context);
                        }

                    } catch (Exception e) {
                        LogUtils.e(context, TAG, e.getMessage(), "exception_message_processing_failure");
                    }
                }
            });
        } else {
            // A stored message is only re-notified while no activity is running, using the
            // category saved with it. When the message exists and an activity is running, or when
            // botService is null, nothing happens beyond the warning log.
            if (exists && !Pridatec.isActivityInitialized()) {
                LogUtils.d(TAG, "processing message as it exists and app is in background");
                sendNotification(getApplicationContext(), title, body, bot_token, id, true, getCategory(id), sound);
                response[0] = true;
            } else {
                LogUtils.w(TAG, "ignoring message, bot service not initialized");
            }
        }

        return response[0];
    }

    /**
     * Returns the category of the stored message with this id, or an empty string when none is
     * stored; the single-filter and() matches the same records as the eq filter alone.
     */
    private String getCategory(String id) {
        Message message = Pridatec.getMessageRepository(getApplicationContext())
                .find(ObjectFilters.and(ObjectFilters.eq("id", id)))
                .firstOrDefault();
        String category = "";

        if (message != null) {
            category = message.getCategory();
        }

        return category;
    }

    /**
     * Uses the same id lookup as getCategory and returns true when any stored Message has this id,
     * so a repeated push for a known id skips the remote fetch in handle.
     */
    private boolean exists(String id) {

        Message message = Pridatec.getMessageRepository(getApplicationContext())
                .find(ObjectFilters.and(ObjectFilters.eq("id", id)))
                .firstOrDefault();

        if (message != null)
            return true;

        return false;
    }


    /**
     * Returns success as soon as the background task is queued, so WorkManager never sees the
     * outcome of process and never retries it. Only an exception while building the client or
     * queueing the task yields failure.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {

            // Reused across calls on this instance; both are set before process runs so that
            // handle can fetch.
            if (retrofit == null)
                retrofit = new Retrofit.Builder().client(Pridatec.getOkHttpMinClient()).baseUrl("https://api.example/v1/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build();

            if (botService == null)
                botService = retrofit.create(BotService.class);

            // process runs off the worker thread and may still be running, or waiting on its
            // network callback, after doWork has returned.
            TaskExecutor.getInstance().backgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    boolean processed = process();
                    if (processed) {
                        // notification processed
                        FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent(
                                "notification_processed", null);
                    }
                    LogUtils.d(TAG, "processed: " + processed);
                }
            });

            return Result.success();
        } catch (Exception e) {
            LogUtils.e(getApplicationContext(), TAG, "error in processing notification - " +
                    e.getMessage(), "notification_process_error");
            return Result.failure();
        }
    }

    /**
     * Returns true when handle queued a fetch or posted a notification, or when the title fallback
     * posted one; sender actions and foreign senders return false.
     */
    private boolean process() {
        Data data = getInputData();

        final String from = data.getString("from");

        // An empty or missing from is accepted; any other value must equal the Firebase sender id,
        // ignoring case.
        if (from != null && !from.isEmpty() && !from.equalsIgnoreCase(Pridatec.getFirebaseSenderId())) {
            LogUtils.d(TAG, "not for me, ignoring...");
            return false;
        }

        boolean processed = false;
        String token = data.getString("token");

        LogUtils.d(TAG, "incoming from firebase - token: " + token + ", from: " + from);

        String sender_action = data.getString("sender_action");

        // Sender actions carry no content and are only broadcast; processed is still false here,
        // so no analytics event is sent for them.
        if (sender_action != null && !sender_action.isEmpty()) {
            handleAction(data.getString("sender_action"), token);
            return processed;
        }

        String title = data.getString("title");
        String body = data.getString("body");
        String _sound = data.getString("sound");
        boolean sound = false;

        // Any non-empty sound value turns sound on; its content is not read.
        if (_sound != null && !_sound.isEmpty()) {
            sound = true;
        }

        String id = data.getString("id");
        boolean exists = false;

        // Without an id there is no lookup or fetch, and only the title fallback below can post a
        // notification.
        if (id != null && !id.isEmpty()) {
            LogUtils.d(TAG, "processing for bot token: " + token + ", id: " + id);
            exists = exists(id);
            LogUtils.d(TAG, "processing non existing message with id: " + id);
            processed = handle(id, title, body, token, data.getString("message"), exists, sound);
        }

        //fallback for content
        if (!StringUtils.isEmpty(title) && !processed) {
            sendNotification(getApplicationContext(), title, body, token, id, exists, "", sound);
            processed = true;
        } else {
            LogUtils.d(TAG, "ignoring - exists: " + exists + ", processed: " + processed);
        }

        return processed;
    }

    /**
     * Broadcasts a sender action on the same intent action as received messages, adding the bot
     * token only when present; an empty action sends nothing.
     */
    private void handleAction(String action, String token) {

        Context context = getApplicationContext();

        Intent handleIntent = new Intent("com.pridatec.message.received");

        if (!StringUtils.isEmpty(action)) {
            handleIntent.putExtra("sender_action", action);
            if (!StringUtils.isEmpty(token)) {
                handleIntent.putExtra("bot_token", token);
            }
            handleIntent.putExtra("unread", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(handleIntent);
        }
    }

    /**
     * Checks the bot and prepares the analytics data and channel. It then either loads the bot
     * image and posts the notification or, while an activity is running, records
     * notification_ignored and syncs instead. The bot's display name becomes the content title,
     * and the push title and body become the text.
     */
    private void sendNotification(Context _context, String title, String _body,
                                  String bot_token, String id, boolean exists, String category, boolean sound) {


        ObjectRepository<Bot> botRepository = Pridatec.getBotRepository(getApplicationContext());

        // Without the database the bot cannot be checked, so the notification is dropped.
        if (botRepository == null) {
            LogUtils.e(_context, TAG, "error in getting db", "notification_db_load_error");
            return;
        }

        // Only bots stored under this token may notify; an unknown token drops the message.
        Bot bot = botRepository.find(ObjectFilters.and(ObjectFilters.eq("token", bot_token))).firstOrDefault();

        if (bot == null) {
            LogUtils.d(TAG, "ignoring message from non authorized bot with token:" + bot_token);
            return;
        }

        // A bot with status zero or below is still accepted when its token equals the configured
        // API token; any other inactive bot is dropped.
        if ((bot.getStatus() <= 0) &&
                !(bot.getToken().equalsIgnoreCase(Pridatec.getApiToken()))) {
            LogUtils.d(TAG, "invalid config, ignoring message from non authorized - single bot with token:" + bot_token);
            return;
        }

        // Shared by every analytics event sent from here. Channel creation adds channel_name to it
        // before notification_shown is sent with the same bundle.
        final Bundle bundle = new Bundle();

        if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
            bundle.putString("userId", Pridatec.getUserId());
            bundle.putString("id", id);
        }

        //Only create or update the bot's channel while no activity is shown.
        if (!Pridatec.isActivityInitialized()) {
            try {
                if (createOrUpdateBotNotificationChannel(bot_token, bot.getDisplayName(), bundle)) {
                    LogUtils.d(TAG, "created / updated notification channels");
                } else {
                    LogUtils.d(TAG, "not able to create or existing notification channels");
                }
            } catch (Exception e) {
                LogUtils.e(_context, TAG, "error while trying to create a channel, message: " + e.getMessage(),
                        "error_notification_channel_creation");
            }
        } else {
            LogUtils.d(TAG, "ignoring the channel request as activity is active");
        }

        //DO sync if activity is already initialized.
        if (!Pridatec.isActivityInitialized()) {

            // Chooses the id that decides which notification a new one replaces. The default is
            // the hash of the bot name, giving one slot per bot; if getName throws, for example on
            // a null name, a random value from 0 to 59999 is used. In single-bot mode a non-empty
            // message id overrides it, so a repeat of message abc replaces its earlier
            // notification under the same tag.
            int notificationKey;

            try {
                notificationKey = bot.getName().hashCode();
            } catch (Exception e) {
                Random randomNumber = new Random();
                notificationKey = randomNumber.nextInt(60000);
            }

            if (id != null && !id.isEmpty() && !Pridatec.getMulti()) {
                notificationKey = id.hashCode();
            }

            final int notificationId = notificationKey;

            try {
                // The activity to open is read from the app manifest meta-data. If the meta-data
                // or that key is missing, or the class cannot be loaded, the exception reaches the
                // outer catch and no notification is posted.
                ApplicationInfo ai = _context.getApplicationContext().getPackageManager().getApplicationInfo(_context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = ai.metaData;
                String activity_registered = metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                final Intent notificationIntent =
                        new Intent(_context.getApplicationContext(), Class.forName(activity_registered));

                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The opened activity receives the bot token, category and message id as extras.
                notificationIntent.putExtra("botToken", bot_token);
                notificationIntent.putExtra("category", category);
                notificationIntent.putExtra("id", id);

                LogUtils.d(TAG, "sending notification with id: " + id + ", token: " + bot_token +
                        ", category: " + category);

                // addNextIntentWithParentStack also adds the activity's declared parents, so back
                // navigation from the opened screen follows them.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context.getApplicationContext());
                stackBuilder.addNextIntentWithParentStack(notificationIntent);

                PendingIntent notificationPendingIntent;
                // FLAG_IMMUTABLE exists from API 23. Using the notification id as request code
                // keeps PendingIntents for different ids apart, while FLAG_UPDATE_CURRENT
                // refreshes the extras of one with the same id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationPendingIntent =
                            stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    notificationPendingIntent =
                            stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                int _smallIcon = R.drawable.ic_notification;

                // getInt returns 0 when the Firebase default icon key is absent, so the SDK icon
                // is kept unless the app sets a positive resource id.
                int defaultSmallIcon = metaData.getInt("com.google.firebase.messaging.default_notification_icon");
                if (defaultSmallIcon > 0)
                    _smallIcon = defaultSmallIcon;

                final int smallIcon = _smallIcon;

                // The notification is built only when the bot image finishes loading, within a 30
                // second timeout, and the downloaded data is cached on disk. If the load fails,
                // onLoadFailed only logs, so no notification appears for that push.
                GlideApp.with(_context).asBitmap().load(bot.getImageUrl())
                        .timeout(30 * 1000)
                        .diskCacheStrategy(DiskCacheStrategy.DATA).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                        try {

                            LogUtils.d(TAG, "displaying notification with id: " + notificationId);

                            try {
                                FirebaseAnalyticsHelper.getInstance(_context).sendEvent(
                                        "notification_shown", bundle);
                            } catch (Exception e) {
                                LogUtils.e(_context, TAG, "error occurred while logging a push notification, message: " +
                                        e.getMessage());
                            }

                            // For title Hello and body Hi the text is Hello, a newline, then Hi;
                            // an empty body leaves just the title.
                            String messageBody = title;

                            if (!StringUtils.isEmpty(_body)) {
                                messageBody = title + "\n" + _body;
                            }

                            // The loaded bot image is the large icon only in multi mode; otherwise
                            // the app launcher icon replaces it whenever that icon can be loaded.
                            Bitmap largeIcon = bitmap;

                            Drawable launcherIcon = ContextCompat.getDrawable(_context, R.mipmap.ic_launcher);

                            if (launcherIcon != null && !Pridatec.getMulti()) {
                                largeIcon = DrawableKt.toBitmap(launcherIcon, launcherIcon.getIntrinsicWidth(), launcherIcon.getIntrinsicHeight(), null);
                            }

                            // create a notification and display it
                            NotificationCompat.Builder notificationBuilder =
                                    new NotificationCompat.Builder(_context, bot_token)
                                            .setLargeIcon(largeIcon)
                                            .setSmallIcon(smallIcon)
                                            .setTicker(bot.getDisplayName())
                                            .setContentTitle(bot.getDisplayName())
                                            .setContentText(messageBody)
                                            .setGroup(bot_token)
                                            .setNumber(DEFAULT_NOTIFICATION_ID)
                                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                                            .setContentIntent(notificationPendingIntent)
                                            .setWhen(System.currentTimeMillis())
                                            .setSilent(!sound)
                                            .setPriority(NotificationCompat.PRIORITY_MAX);

                            // Huawei devices get no BigTextStyle; on other devices the full text
                            // can expand beyond one line.
                            if (!Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")) {
                                notificationBuilder.setStyle(new NotificationCompat
                                        .BigTextStyle()
                                        .bigText(messageBody));
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                            }

                            // setSilent above already follows the flag; here a sound push also
                            // asks for the default sound.
                            if (sound) {
                                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                            }

                            Notification pridatecNotification = notificationBuilder.build();

                            // The tag plus the id identify the notification, so equal ids from
                            // different bots do not replace each other; an empty token falls back
                            // to the id alone.
                            if (!bot_token.isEmpty()) {
                                NotificationManagerCompat.from(_context.getApplicationContext()).notify(
                                        bot_token, notificationId, pridatecNotification);
                            } else {
                                NotificationManagerCompat.from(_context.getApplicationContext()).notify(
                                        notificationId, pridatecNotification);
                            }
                        } catch (Exception e) {
                            LogUtils.e(getApplicationContext(), TAG, e.getMessage());
                        }


                    }

                    @Override
                    public void onLoadFailed(@Nullable @org.jetbrains.annotations.Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        LogUtils.e(_context, TAG, "bot notification image load failed",
                                "notification_show_failed", true);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

            } catch (Exception e) {
                // Setup failures, such as missing manifest meta-data, are reported as
                // notification_exception with the error message in the shared bundle.
                bundle.putString("message", e.getMessage());
                FirebaseAnalyticsHelper.getInstance(_context).sendEvent(
                        "notification_exception", bundle);
                e.printStackTrace();
            }
        } else {

            // While an activity is running no notification is posted and a sync runs instead,
            // without the sender id check that the private performSync makes.
            FirebaseAnalyticsHelper.getInstance(_context).sendEvent(
                    "notification_ignored", bundle);

            LogUtils.d(TAG, "activity visible, ignoring notification -- performing sync");
            Pridatec.performSync(getApplicationContext());
        }
    }


    /**
     * Syncs only when a sender id is configured; handle's failure paths call this.
     */
    private void performSync(Context context) {
        if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
            LogUtils.d(TAG, "sending sync intent");
            Pridatec.performSync(context);
        } else {
            LogUtils.d(TAG, "no senderid, invalid sync attempt");
        }
    }


    /**
     * Returns true when a channel was created, and always before Android O, where channels do not
     * exist. Returns false when a channel with the same id and name already exists or creation
     * threw.
     */
    private boolean createOrUpdateBotNotificationChannel(String channelId, String channelName, Bundle bundle) {

        boolean channelNotificationAction = false;

        try {
            String packageName = getApplicationContext().getPackageName();
            // The channel plays the app's raw resource named notification; the URI is built on
            // every version but used only on O and above.
            Uri notificationAlert =
                    Uri.parse("android.resource://" + packageName + "/raw/notification");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                boolean createNotificationChannel = true;

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                // Ids and names compare ignoring case. A channel with this id and the same name is
                // left alone; one with this id but another name is deleted, and the loop ends so
                // that a channel carrying the new name is created below.
                for (NotificationChannel notificationChannel :
                        notificationManager.getNotificationChannels()) {

                    if (notificationChannel.getId().equalsIgnoreCase(channelId) &&
                            notificationChannel.getName().toString().equalsIgnoreCase(channelName)) {
                        LogUtils.d(TAG, "notification channel found, skip update...");
                        createNotificationChannel = false;
                        break;
                    } else if (notificationChannel.getId().equalsIgnoreCase(channelId)) {
                        LogUtils.d(TAG, "notification channel already exists");
                        notificationManager.deleteNotificationChannel(notificationChannel.getId());
                        break;
                    }
                }

                if (createNotificationChannel) {

                    // High importance lets the channel's notifications make sound and appear as
                    // heads-up alerts; the description repeats the bot name.
                    NotificationChannel notificationChannel =
                            new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.setShowBadge(true);
                    notificationChannel.setDescription(channelName);
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .build();
                    notificationChannel.setSound(notificationAlert, attributes);
                    notificationChannel.enableLights(true);

                    notificationManager.createNotificationChannel(notificationChannel);

                    if (bundle != null) {
                        // The channel_name key is given the channel id, which is the bot token,
                        // not the display name.
                        bundle.putString("channel_name", channelId);
                    }
                    FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent(
                            "notification_channel_created", bundle);

                    channelNotificationAction = true;
                }
            } else {
                // no channels before Android O
                channelNotificationAction = true;
            }
        } catch (Exception e) {
            // Errors are logged with Android Log only, and the method then returns false.
            Log.e(TAG, e.getMessage());
        }

        return channelNotificationAction;
    }
}
