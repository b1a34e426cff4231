/*
 * Shows one bot's chat conversation from a local Nitrite object repository and keeps it in step
 * with local broadcasts. The bot token comes from the arguments in onCreate, or earlier from
 * setBot. The repository is fetched once in onCreate, the ChatKit adapter is built once the view
 * exists, and onStart registers the receiver and reloads. Each broadcast-driven change is written
 * to the repository first and then mirrored into the adapter. loadMessages and showQuickReplies
 * both query through chatFilter, so the list and the buttons describe the same conversation. The
 * views and adapter are dropped in onDestroyView, which is why the UI paths check adapter for
 * null.
 */
package com.pridatec.android.sdk.fragments;

import org.dizitart.no2.objects.ObjectRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.filters.ObjectFilters;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.NotExpandedAttachmentViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.listeners.ChatListener;
import com.pridatec.android.sdk.listeners.QuickReplyClickListener;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.QuickReply;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import text.StringUtils;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The Messages tab: the bot's chat messages from the local repository, newest at the bottom, and
 * an input that sends through "send.message". The local receiver is registered in onStart and
 * removed in onStop, as BaseActivity does with its own.
 */
public class SingleBotFragment extends Fragment {

    private static final String TAG = "SingleBotFragment";

    /**
     * The ChatKit content type id for card rows. ChatKit takes content type ids as bytes, and
     * setUpAdapter registers this one with a checker that decides which messages use it.
     */
    private static final byte CONTENT_TYPE_CARDS = 1;

    /**
     * Identifies the conversation: chatFilter and each outgoing message use it. onCreate fills it
     * from the arguments only when setBot has not already set it.
     */
    private String botToken;
    private ChatListener chatCallback;

    private MessagesList messagesList;
    private MessageInput messageInput;
    private LinearLayout quickReplies;
    /**
     * Rebuilt by setUpAdapter and null between onDestroyView and the next onViewCreated, so
     * callers must check it before touching rows.
     */
    private MessagesListAdapter<Message> adapter;

    /**
     * Fetched once in onCreate and kept for the fragment's whole life, so it outlives view
     * recreation, unlike the adapter.
     */
    private ObjectRepository<Message> messageRepository;

    /**
     * LocalBroadcastManager delivers these intents on the main thread, so the adapter and the
     * views can be touched directly. Broadcasts sent while the fragment is stopped are not
     * received at all.
     */
    private final BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "received " + intent);

            switch (intent.getAction()) {
                case "send.message":
                    sendOutgoing(intent);
                    break;
                case "message.status":
                    // A status intent without the extra sets status 0.
                    updateStatus(intent.getStringExtra("id"), intent.getIntExtra("status", 0));
                    break;
                case Pridatec.PRIDATEC_MESSAGE_RECEIVED:
                    // The send service's own replies carry no token: they answer this bot.
                    if (!intent.hasExtra("bot_token")) {
                        intent.putExtra("bot_token", botToken);
                    }
                    // showStored looks the message up by id and applies chatFilter, so a message
                    // stored for another bot or another category is kept in the repository but not
                    // added to this list.
                    IncomingMessages.store(context, intent, () -> showStored(intent.getStringExtra("id")));
                    break;
                case "message.sync.finished":
                    loadMessages();
                    break;
                case "message.clear":
                    // Only a clear aimed at this bot's token empties the list. While botToken is
                    // null, every clear is ignored.
                    if (botToken != null && botToken.equals(intent.getStringExtra("bot_token"))) {
                        clearMessages();
                    }
                    break;
                case "message.share":
                    if (getActivity() instanceof SingleBotActivity) {
                        ((SingleBotActivity) getActivity()).share(getActivity());
                    }
                    break;
                case "attachment.chooser":
                    // Nothing in the app sends attachments (MessageHelpers drops
                    // element_attachment buttons), so there is nothing to choose for.
                    LogUtils.w(TAG, "ignoring attachment chooser request");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The bot's token is used only when the given token is null or empty and a bot is given. For
     * example, (bot with token "abc", "") stores "abc", while (null, "") stores "".
     */
    public static SingleBotFragment getInstance(Bot bot, String token) {
        Bundle args = new Bundle();
        args.putString("token", StringUtils.isEmpty(token) && bot != null ? bot.getToken() : token);

        SingleBotFragment fragment = new SingleBotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects a non-null bot. loadMessages does nothing until both the adapter and the repository
     * exist, so a call before onCreate only records the token, and onCreate then keeps it.
     */
    public void setBot(Bot bot) {
        botToken = bot.getToken();
        loadMessages();
    }

    public void setChatCallback(ChatListener chatCallback) {
        this.chatCallback = chatCallback;
    }

    /**
     * Builds the list again, so rows follow the current sender id, and reloads the messages.
     */
    public void reinitialize() {
        // messagesList is null before onCreateView and after onDestroyView, so without a view this
        // call does nothing; onViewCreated and onStart set the list up later.
        if (messagesList != null) {
            setUpAdapter();
            loadMessages();
        }
    }

    /**
     * The conversation: this bot's messages of category chat, or of no category.
     */
    private ObjectFilter chatFilter() {
        // Matches this bot's messages whose category is the lower-cased CHAT name, or whose
        // category is null.
        return ObjectFilters.and(ObjectFilters.eq("botToken", botToken),
                ObjectFilters.or(ObjectFilters.eq("category", Constants.Category.CHAT.name().toLowerCase()),
                        ObjectFilters.eq("category", null)));
    }

    private void setUpAdapter() {
        // Text rows have both an incoming and an outgoing layout, while images have only an
        // incoming one. The cards type uses the same layout on both sides and is chosen when a
        // message has a non-empty elements list.
        MessageHolders holders = new MessageHolders()
                .setIncomingTextConfig(TextViewHolder.class, R.layout.item_incoming_text_message)
                .setOutcomingTextConfig(TextViewHolder.class, R.layout.item_outcoming_text_message)
                .setIncomingImageConfig(GifViewHolder.class, R.layout.item_incoming_image_message)
                .registerContentType(CONTENT_TYPE_CARDS, NotExpandedAttachmentViewHolder.class,
                        R.layout.item_incoming_cards_message, R.layout.item_incoming_cards_message,
                        (message, type) -> ((Message) message).getElements() != null
                                && !((Message) message).getElements().isEmpty());

        // ChatKit compares each author id with this sender id to pick the row side. The id is read
        // only here, which is why reinitialize rebuilds the adapter.
        adapter = new MessagesListAdapter<>(Pridatec.getSenderId(), holders,
                (imageView, url, payload) -> GlideApp.with(imageView).load(url).into(imageView));
        messagesList.setAdapter(adapter);
    }

    private void loadMessages() {
        if (adapter != null && messageRepository != null) {
            // Clearing first keeps a reload from duplicating rows. ChatKit shows position 0 at the
            // bottom and addToEnd appends older rows, so the newest-first query puts the latest
            // message at the bottom; reverse is false because the list is already in that order.
            adapter.clear();
            adapter.addToEnd(messageRepository.find(chatFilter(),
                    FindOptions.sort("createdAt", SortOrder.Descending)).toList(), false);
            showQuickReplies();
        }
    }

    /**
     * The quick replies of the newest message while it is the bot's: a button each, tagged
     * "text:" + payload for QuickReplyClickListener. They go once the user has sent a message.
     */
    private void showQuickReplies() {
        // Old buttons are removed first so repeated calls don't stack them. The limit (0, 1)
        // fetches only the newest message of the conversation.
        quickReplies.removeAllViews();
        Message newest = messageRepository.find(chatFilter(),
                FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, 1)).firstOrDefault();

        // No buttons when there is no message, when its user is missing, or when the newest
        // message is the device user's own, so the buttons disappear as soon as the user sends
        // something.
        if (newest == null || newest.getUser() == null || Pridatec.getSenderId().equals(newest.getUser().getId())) {
            return;
        }

        for (QuickReply reply : newest.getQuick_replies()) {
            MaterialButton button = new MaterialButton(requireContext(), null, R.attr.materialButtonOutlinedStyle);
            button.setText(reply.getTitle());
            button.setAllCaps(false);
            button.setTag("text:" + reply.getPayload());
            button.setOnClickListener(new QuickReplyClickListener(button));
            quickReplies.addView(button);
        }
    }

    /**
     * Shows the stored message with this id if it belongs to the conversation.
     */
    private void showStored(String id) {
        // Requiring both the id and chatFilter keeps messages of other bots and categories out of
        // this list.
        Message message = messageRepository.find(ObjectFilters.and(ObjectFilters.eq("id", id), chatFilter()))
                .firstOrDefault();

        if (message != null && adapter != null) {
            // update returns false when no row has this id; the message is then added at the
            // start, which is the bottom, and the list scrolls to it.
            if (!adapter.update(message)) {
                adapter.addToStart(message, true);
            }
            showQuickReplies();
        }
    }

    /**
     * Stores and shows the user's message under the intent's id (a new one when it has none, so
     * the status broadcasts find it; a pending message sent again keeps its row), then hands the
     * intent to the hosting activity.
     */
    private void sendOutgoing(Intent intent) {
        // The id is written back into the intent, so the activity sends it under the same id that
        // the later "message.status" broadcasts look up.
        String id = intent.getStringExtra("id");
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            intent.putExtra("id", id);
        }

        // The lookup is by id alone. A pending message sent again already has its row, so it is
        // neither inserted nor shown twice.
        if (messageRepository.find(ObjectFilters.eq("id", id)).firstOrDefault() == null) {
            Author author = new Author();
            author.setId(Pridatec.getSenderId());

            Message message = new Message(id);
            message.setAuthor(author);
            message.setText(intent.getStringExtra("text"));
            message.setPayload(intent.getStringExtra("payload"));
            message.setBotToken(botToken);
            message.setCategory(Constants.Category.CHAT.name().toLowerCase());
            message.setCreatedAt(new Date());
            // Stored before it is shown, so a later loadMessages still lists it.
            messageRepository.insert(message);

            if (adapter != null) {
                adapter.addToStart(message, true);
                showQuickReplies();
            }
        }

        // Passed on whether or not a row was created, so a resend always reaches the activity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sendSilentMessage(getActivity(), intent);
        }
    }

    private void updateStatus(String id, int status) {
        // Looked up by id only, so a status for any stored message is recorded even when that
        // message is not in this list.
        Message message = messageRepository.find(ObjectFilters.eq("id", id)).firstOrDefault();

        if (message != null) {
            message.setStatus(status);
            messageRepository.update(message);

            if (adapter != null) {
                adapter.update(message);
            }
        }
    }

    /**
     * The clear date keeps a later sync from bringing the removed messages back.
     */
    private void clearMessages() {
        // Only this bot's chat and uncategorised messages are removed; messages in other
        // categories stay.
        messageRepository.remove(chatFilter());
        Pridatec.setClearConvoDate(new DateTime());

        if (adapter != null) {
            adapter.clear();
            // After the removal, the newest-message query finds nothing, so this empties the
            // quick-reply row.
            showQuickReplies();
        }
        LogUtils.w(TAG, "cleared conversation for " + botToken);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A token set through setBot before onCreate wins over the argument.
        if (botToken == null && getArguments() != null) {
            botToken = getArguments().getString("token");
        }

        if (messageRepository == null) {
            messageRepository = Pridatec.getMessageRepository(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_single_bot, container, false);

        messagesList = view.findViewById(R.id.messagesList);
        messageInput = view.findViewById(R.id.input);
        quickReplies = view.findViewById(R.id.quick_replies);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run after onCreateView, because it sets the adapter on messagesList.
        setUpAdapter();

        // Sent through the activity, so its pre-validators can veto the message; the box is
        // emptied only when the message went out.
        messageInput.setInputListener(input -> getActivity() instanceof SingleBotActivity
                && ((SingleBotActivity) getActivity()).sendMessage(input.toString(), input.toString(), "text", false));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart to pair with the unregister in onStop, so the receiver runs only
        // while the fragment is started.
        IntentFilter filter = new IntentFilter("send.message");
        filter.addAction("message.status");
        filter.addAction(Pridatec.PRIDATEC_MESSAGE_RECEIVED);
        filter.addAction("message.sync.finished");
        filter.addAction("message.clear");
        filter.addAction("message.share");
        filter.addAction("attachment.chooser");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mChatReceiver, filter);

        // messages stored while the screen was stopped
        loadMessages();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mChatReceiver);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, so the view references are dropped. A null adapter
        // makes the adapter-guarded paths skip their UI work.
        messagesList = null;
        messageInput = null;
        quickReplies = null;
        adapter = null;

        super.onDestroyView();
    }
}
