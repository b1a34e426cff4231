/*
 * Turns incoming chat message payloads into Message objects, stores new ones in Nitrite object
 * repositories, and refreshes the sending bot's update time. Intents are read for id, message
 * JSON, creation time, unread flag and bot token. Messages already stored under the same id are
 * skipped. getMessageObject does the JSON parsing, building the author, elements, buttons with
 * options, quick replies and timestamps. The remote variant first fetches a missing message body
 * through BotService, writes it back into the intent and then runs the same local handling, so a
 * BotAdapter is refreshed only after a store succeeds.
 */
package com.pridatec.android.sdk.helpers;

import org.dizitart.no2.objects.ObjectRepository;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.pridatec.android.sdk.models.QuickReply;
import com.pridatec.android.sdk.network.BotService;

import text.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.dizitart.no2.Document;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

import org.dizitart.no2.WriteResult;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Every member is static, and the only fields are two constants, so calls share no mutable state
 * beyond the repositories that Pridatec hands out.
 */
public class MessageHelpers {

    private static final String TAG = "MessageHelpers";

    /**
     * Whitelist used by isButtonTypeSupported. The lookup is case-sensitive, so a parsed button
     * typed "Postback" is dropped from both element and message button lists, while "postback" is
     * kept.
     */
    private static final String[] supportedButtonTypes = new String[] {
            "web_url","postback","share","element_share","earn"
    };

    /**
     * Builds a Message from raw message JSON. The author comes from the JSON "author" object or,
     * when that is absent, from the stored bot whose token matches. Returns null when messageId is
     * null, the token is empty, the context is null, or no author object and no matching bot
     * exist. A parse failure after that point still returns a message.
     */
    public static Message getMessageObject(String messageId,
                                           String messageStr,
                                           long createdAt,
                                           boolean unread,
                                           String token,
                                           int status,
                                           Context context) {

        // Checked before any parsing, so a null or empty token never reaches the bot lookup.
        if (messageId == null || StringUtils.isEmpty(token) || context == null)
            return null;

        LogUtils.d(TAG, "called from context: " + context.toString());

        // Fetched before parsing even though it is only read when the JSON carries no author.
        ObjectRepository<Bot> rep = Pridatec.getBotRepository(context);

        // Created before the try block so the catch at the end can return whatever was filled in
        // before a failure.
        Message message = new Message(messageId);
        List<Element> elements = new ArrayList<>();

        try {
            JSONObject messageJSON = new JSONObject(messageStr);
            // A missing "text" gives an empty string. An attachment payload text can replace it
            // below.
            String text = messageJSON.has("text") ? messageJSON.getString("text") : "";

            JSONObject data = messageJSON.has("data") ? messageJSON
                    .getJSONObject("data") : new JSONObject();

            // Defaults to the lower-cased enum name, so a message without data.category is stored
            // with category "chat".
            String category = data.has("category") ? data.getString("category")
                    : Constants.Category.CHAT.name().toLowerCase();

            Author author = new Author();

            // parse the author details first
            JSONObject authorObj = messageJSON.has("author") ? messageJSON
                    .getJSONObject("author") : null;

            // Without an author object the bot record stands in: its token becomes the author id,
            // and its display name and image URL become the name and avatar.
            if(authorObj == null) {
                if (StringUtils.isEmpty(token)) {
                    LogUtils.d(TAG, "ignoring this message as there is no bot token specified for this...");
                    return null;
                }
                Bot bot = rep.find(ObjectFilters.eq("token", token)).firstOrDefault();
                if(bot == null) {
                    LogUtils.d(TAG, "ignoring this message as there is no bot found for this...");
                    return null;
                }
                author.setId(bot.getToken());
                author.setName(bot.getDisplayName());
                author.setAvatar(bot.getImageUrl());
            } else {
                // getString throws when id, name or avatar is missing, and the outer catch then
                // returns a message carrying only its id.
                author.setId(authorObj.getString("id"));
                author.setName(authorObj.getString("name"));
                author.setAvatar(authorObj.getString("avatar"));
            }

            // parse the attachment
            JSONObject payload = null;
            // Inside an attachment payload the cases are tried in order: a payload "text" wins;
            // otherwise a non-empty "elements" array without "url" builds cards; otherwise a "url"
            // with attachment type "image" makes an image message.
            if (messageJSON.has("attachment")) {
                JSONObject attachObj = messageJSON.getJSONObject("attachment");
                if (attachObj.has("payload")) {
                    payload = attachObj.getJSONObject("payload");
                    // For a payload such as {"text":"Hi","buttons":[...]}, the text becomes "Hi",
                    // no elements are built, and the buttons are still read by the payload block
                    // further down.
                    if (payload.has("text")) {
                        text = payload.getString("text");
                    } else if (payload.has("url") == false && payload.has("elements") &&
                            payload.getJSONArray("elements").length() > 0) {
                        JSONArray elementsJSON = payload.getJSONArray("elements");
                        for (int i = 0; i < elementsJSON.length(); i++) {
                            JSONObject element = elementsJSON.getJSONObject(i);
                            // Title and subtitle are required. A missing one throws and ends
                            // parsing of every later element, button and quick reply.
                            String title = element.getString("title");
                            String subtitle = element.getString("subtitle");
                            String url = element.has("image_url") ? element.getString("image_url") : "";

                            Element story = new Element();
                            story.setTitle(title);
                            story.setSubtitle(subtitle);
                            story.setImageUrl(url);

                            // default action
                            String defaultActionUrl = "";
                            // The default action URL is used only when both "type" and "url"
                            // exist. It is also kept locally so element_share buttons on this card
                            // can reuse it.
                            if (element.has("default_action")) {
                                JSONObject defaultAction = element.getJSONObject("default_action");
                                if (defaultAction.has("type") && defaultAction.has("url")) {
                                    defaultActionUrl = defaultAction.getString("url");
                                    story.setActionUrl(defaultActionUrl);
                                }
                            }

                            if (element.has("buttons")) {
                                JSONArray jsonButtons = element.getJSONArray("buttons");
                                for (int k = 0; k < jsonButtons.length(); k++) {
                                    JSONObject button = jsonButtons.getJSONObject(k);

                                    Button btn = new Button();
                                    if (button.has("payload")) {
                                        btn.setPayload(button.getString("payload"));
                                    }
                                    if (button.has("title")) {
                                        btn.setTitle(button.getString("title"));
                                    }
                                    if (button.has("type")) {
                                        btn.setType(button.getString("type"));
                                    }

                                    // element_share buttons always get the title "Share" and the
                                    // card's default action URL, whatever title the JSON gave.
                                    if (!StringUtils.isEmpty(btn.getType()) && btn.getType()
                                            .equalsIgnoreCase("element_share")) {
                                        btn.setTitle("Share");
                                        btn.setUrl(defaultActionUrl);
                                    }

                                    // Applies only when no URL was set yet. An element_share
                                    // button on a card whose default action URL is non-empty
                                    // therefore ignores its own "url".
                                    if (button.has("url") && btn.getUrl().isEmpty()) {
                                        btn.setUrl(URLEncoder.encode(button.getString("url"),
                                                "UTF-8"));
                                    }
                                    if (button.has("options")) {
                                        // If "options" is not an array, or an entry is not an
                                        // object, the local catch fires and the button keeps no
                                        // options but is still added.
                                        Object obj = button.get("options");
                                        try {
                                            JSONArray options = (JSONArray) obj;
                                            List<Option> optionObjs = new ArrayList<>();
                                            for (int opt = 0; opt < options.length();
                                                 opt++) {
                                                JSONObject o = options.getJSONObject(opt);
                                                Option optionObj = new Option();
                                                if (o != null && o.has("payload")) {
                                                    optionObj.setPayload(o.getString("payload"));
                                                }
                                                if (o != null && o.has("title")) {
                                                    optionObj.setTitle(o.getString("title"));
                                                }
                                                // Repeats are skipped according to Option's
                                                // equality, so two entries with the same title and
                                                // payload may collapse into one.
                                                if (!optionObjs.contains(optionObj)) {
                                                    optionObjs.add(optionObj);
                                                }
                                            }
                                            btn.setOptions(optionObjs);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (isButtonTypeSupported(btn))
                                        story.getButtons().add(btn);
                                }
                            }
                            elements.add(story);
                        }
                    } else if (payload.has("url") && attachObj.has("type") && attachObj
                            .getString("type").equalsIgnoreCase("image")) {
                        // A fresh Message is set up with the image URL, the resolved author and
                        // the current time. The time is replaced later when a positive createdAt
                        // is supplied.
                        message = new Message(messageId);
                        String imageUrl = payload.getString("url");
                        message.setImageUrl(imageUrl);
                        message.setCreatedAt(new Date());
                        message.setAuthor(author);
                    }
                }
            }

            // Runs for every payload that has "buttons", whichever attachment branch was taken.
            // "title" and "type" are required here, and a missing one drops into the outer catch.
            if (payload != null && payload.has("buttons")) {
                JSONArray buttons = payload.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    Button btn = new Button();
                    if (button.has("payload")) {
                        btn.setPayload(button.getString("payload"));
                    } else {
                        btn.setPayload("");
                    }
                    btn.setTitle(button.getString("title"));
                    btn.setType(button.getString("type"));
                    // "url" overrides "web_url". For {"web_url":"a","url":"b"} the stored URL is
                    // "b", and with neither key present it is "".
                    if (button.has("web_url")) {
                        btn.setUrl(button.getString("web_url"));
                    } else {
                        btn.setUrl("");
                    }

                    if (button.has("url"))
                        btn.setUrl(button.getString("url"));

                    if (button.has("options")) {
                        try {
                            JSONArray options = (JSONArray) button.get("options");
                            List<Option> optionObjs = new ArrayList<>();
                            for (int opt = 0; opt < options.length(); opt++) {
                                // Entries may be plain strings or objects. ["Yes",
                                // {"title":"No","payload":"N"}] gives options (Yes, Yes) and (No,
                                // N).
                                Class clazz = options.get(opt).getClass();
                                Object o;
                                if (clazz.equals(String.class)) {
                                    o = options.getString(opt);
                                } else {
                                    o = options.getJSONObject(opt);
                                }
                                Option optionObj = new Option();
                                if (o != null && o.getClass().equals(JSONObject.class)) {
                                    if (((JSONObject) o).has("payload")) {
                                        optionObj.setPayload(((JSONObject) o).getString("payload"));
                                    }
                                    if (((JSONObject) o).has("title")) {
                                        optionObj.setTitle(((JSONObject) o).getString("title"));
                                    }
                                } else {
                                    if (o != null && o.getClass().equals(String.class)) {
                                        optionObj.setTitle(o.toString());
                                        optionObj.setPayload(o.toString());
                                    }
                                }
                                if (!optionObjs.contains(optionObj)) {
                                    optionObjs.add(optionObj);
                                }
                            }
                            btn.setOptions(optionObjs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (isButtonTypeSupported(btn))
                        message.getButtons().add(btn);
                }
            }

            // A quick reply is read only when it has a "title". A titled entry without "payload"
            // throws and ends parsing through the outer catch.
            if (messageJSON.has("quick_replies")) {
                JSONArray quickRepliesJSON = messageJSON.getJSONArray("quick_replies");
                for (int k = 0; k < quickRepliesJSON.length(); k++) {
                    JSONObject qRObj = quickRepliesJSON.getJSONObject(k);
                    if (qRObj.has("title")) {
                        String qrtitle = qRObj.getString("title");
                        String qrpayload = qRObj.getString("payload");

                        QuickReply quickReply = new QuickReply();
                        quickReply.setPayload(qrpayload);
                        quickReply.setTitle(qrtitle);
                        quickReply.setType("quick_reply");

                        message.getQuick_replies().add(quickReply);
                    }
                }
            }

            // The element list is attached only when at least one card was built, so plain
            // messages keep whatever default Message holds.
            if (!elements.isEmpty()) {
                message.setElements(elements);
            }

            message.setId(messageId);
            message.setText(text);
            if (!category.isEmpty()) {
                message.setCategory(category);
            }
            // The current time is a fallback. For example, createdAt 1700 replaces it with that
            // epoch-millisecond time, while createdAt 0 keeps the fallback and logs a warning.
            if (message.getCreatedAt() == null) {
                message.setCreatedAt(new Date());
            }
            if (createdAt > 0) {
                message.setCreatedAt(new Date(createdAt));
            } else {
                LogUtils.w(TAG, "received blank created date");
            }
            message.setUnread(unread);
            // Token, author, unread flag and status are applied last, so they override anything
            // set in the image branch.
            message.setBotToken(token);
            message.setAuthor(author);
            message.setStatus(status);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e));
            return message;
        }
    }

    /**
     * Convenience overload with no adapter, so nothing is notified after a store.
     */
    public static Message handleIncomingMessage(Intent intent, Context context, String userId) {
        return handleIncomingMessage(intent, context, null, userId);
    }

    /**
     * Handles an intent from remote delivery. When the "message" extra is empty, the body is
     * fetched asynchronously by id and this method returns before it is processed. Otherwise the
     * intent is handled locally at once. Failures are only logged.
     */
    public static void handleIncomingRemoteMessage(BotService botService,
                                                   Intent intent,
                                                   BotAdapter adapter,
                                                   Context context,
                                                   String userId) {
        // Intent, service and adapter must all be present. Context and userId are passed through
        // unchecked.
        if(intent != null && botService != null && adapter != null) {
            final String _id = intent.getStringExtra("id");
            String message = intent.getStringExtra("message");
            if (message == null || message.isEmpty()) {
                LogUtils.d(TAG, "blank message found, querying for body for id: " + _id);
                // The id may be null here, because only the message text is checked before the
                // request.
                Call<ResponseBody> messageCall = botService.getMessage(_id);
                messageCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.isSuccessful()) {
                                if (response.body() != null) {
                                    // A ResponseBody can be read only once, so the string is kept
                                    // in body.
                                    String body = response.body().string();
                                    LogUtils.d(TAG, "message body received for processing for _id: " + _id + ", body: " + body);
                                    // Expected shape: an object with optional "to" and a "message"
                                    // string holding JSON whose "message" object has a "data"
                                    // string. That data JSON in turn holds the final "message"
                                    // text.
                                    JSONObject previewObject = new JSONObject(body);
                                    String toUserId = previewObject.has("to") ? previewObject.getString("to") : "";
                                    // The "to" value is written into the intent as "userId", but
                                    // the later call still passes this method's userId argument.
                                    intent.putExtra("userId", toUserId);
                                    if (previewObject.has("message")) {
                                        JSONObject messageObject = new JSONObject(previewObject.getString("message"))
                                                .getJSONObject("message");
                                        String message = "";

                                        if (messageObject.has("data")) {
                                            String dataJson = messageObject.getString("data");
                                            JSONObject jsonObject = new JSONObject(dataJson);
                                            if (jsonObject.has("message"))
                                                message = jsonObject.getString("message");
                                        }

                                        // An empty extracted text ends processing with only a
                                        // warning, so nothing is stored for that id.
                                        if (message != null && !message.isEmpty()) {
                                            LogUtils.d(TAG, "message body processed for id: " + _id);
                                            intent.putExtra("message", message);
                                            // Runs with the intent now carrying the fetched text,
                                            // exactly as the synchronous path below would.
                                            handleIncomingMessage(intent, context, adapter, userId);
                                        } else {
                                            LogUtils.w(TAG, "not found, ignoring message body for id: " + _id);
                                        }
                                    } else {
                                        LogUtils.d(TAG, "invalid message, ignored message with id: " + _id);
                                    }
                                } else {
                                    LogUtils.e(context, TAG, "empty body received from cloud");
                                }
                            } else {
                                LogUtils.e(context, TAG, "error from pridatec service, error: " + response.body() + ", status: " + response.code());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.e(context, TAG, "error fetching message body for _id: " + _id + ", message: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        LogUtils.e(context, TAG, "error fetching message for _id: " + _id + ", message: " + t.getMessage());
                    }
                });
            } else {
                // The message text is already in the intent, so no network call is made.
                MessageHelpers.handleIncomingMessage(intent, context, adapter, userId);
            }
        } else {
            LogUtils.e(context, TAG, "ignoring invalid call for intent: " + intent + ", service: " + botService);
        }
    }

    /**
     * Null, a null type and an empty type all return false. Otherwise the exact type string must
     * appear in supportedButtonTypes.
     */
    private static boolean isButtonTypeSupported(Button button) {
        return button != null && button.getType() != null && !button.getType().isEmpty() ? Arrays
                .asList(supportedButtonTypes).contains(button.getType()) : false;
    }

    /**
     * Stores a message from the intent extras unless one with the same id already exists. Returns
     * the parsed message, or null when the id is missing, the message is a duplicate, or parsing
     * yields null. A message dropped by the clear-date rule is still returned.
     */
    public static Message handleIncomingMessage(Intent intent, Context context, BotAdapter adapter, String userId) {
        if (intent == null)
            return null;

        ObjectRepository<Message> rep = Pridatec.getMessageRepository(context);

        String text = intent.getStringExtra("message");
        String messageId = intent.getStringExtra("id");
        // A missing extra gives 0, which skips both the clear-date comparison and the timestamp
        // override in getMessageObject.
        long createdAt = intent.getLongExtra("createdAt", 0);
        String senderAction = intent.getStringExtra("sender_action");
        // Messages count as unread unless the intent says otherwise.
        boolean unread = intent.getBooleanExtra("unread", true);
        String token = intent.getStringExtra("bot_token");

        if (messageId != null && !messageId.isEmpty()) {
            LogUtils.d(TAG, "processing a received message with id: " + messageId);

            // Switches the global user only for a non-empty value that differs case-insensitively
            // from the current one. The literal text "null" is treated as absent.
            if (userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("null")
                    && !userId.equalsIgnoreCase(Pridatec.getUserId())) {
                LogUtils.d(TAG, "re-setting userId - " + userId);
                Pridatec.setUserId(userId);
            } else {
                LogUtils.d(TAG, "ignoring the request, invalid req for " + userId);
            }

            // De-duplication is by message id alone, so a repeated delivery with changed content
            // is ignored.
            Message found = rep.find(ObjectFilters.eq("id", messageId)).firstOrDefault();
            Message newMessage = null;

            try {
                if (found == null) {
                    // Status 3 is passed unchanged into every message created here.
                    newMessage = getMessageObject(messageId, text, createdAt, unread,
                            token, 3, context);
                    if (newMessage != null) {
                        // Compared only when the message has a positive createdAt, so a message
                        // without a timestamp is stored even after a conversation clear.
                        DateTime clearedDate = Pridatec.getClearConvoDate();

                        // The message is stored only when createdAt is missing, no clear date is
                        // set, or createdAt is after clearedDate. Otherwise it is dropped without a
                        // log line but is still returned below.
                        if (createdAt <= 0 || clearedDate == null ||
                                new DateTime(createdAt).isAfter(clearedDate)) {
                            LogUtils.d(TAG, "inserting a new message with id: "
                                    + newMessage.getId() + ", category: "
                                    + newMessage.getCategory());
                            rep.insert(newMessage);

                            try {
                                // The message is already inserted at this point. A failure while
                                // updating the bot is logged, and the adapter is still notified.
                                ObjectRepository<Bot> botRepository = Pridatec.getBotRepository(context);
                                Bot bot = botRepository.find(ObjectFilters.eq("token", token)).firstOrDefault();
                                if(bot != null) {
                                    // Only the "updated" field, in epoch milliseconds, is written
                                    // to every bot record matching the token.
                                    Document update = new Document();
                                    update.put("updated", new Date().getTime());
                                    WriteResult result = botRepository.update(ObjectFilters
                                            .eq("token", token), update);
                                    if (result != null && result.getAffectedCount() > 0) {
                                        LogUtils.d(TAG, "updated at changed - " + bot.getName());
                                    } else {
                                        LogUtils.w(TAG, "not updated - " + bot.getName());
                                    }
                                } else {
                                    LogUtils.d(TAG, "bot with the given token not found locally.");
                                }
                            } catch (Exception e) {
                                LogUtils.e(context, TAG, e.getMessage());
                            }
                            // Notified only after an insert, so duplicates and messages older than
                            // the clear date cause no refresh.
                            if (adapter != null) {
                                LogUtils.d(TAG, "notifying bot adapter");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    LogUtils.d(TAG, "message with id: " + messageId + " exists - ignoring");
                    newMessage = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return newMessage;
        } else {
            // No id means nothing is parsed or stored. The sender action is only logged, and the
            // method returns null.
            LogUtils.d(TAG, "Received a message with no id, senderAction = " + senderAction);
        }

        return null;
    }
}
