/*
 * Keeps the bot token and category, the Nitrite message repository and a chatkit adapter. It
 * reloads every matching message from the repository when the screen starts, when a sync finishes,
 * and when setBot names another bot. A single new message is stored through IncomingMessages and
 * then looked up again by id with the same bot-and-category filter, so a message for another bot
 * or category is stored but not shown. The adapter exists only between onViewCreated and
 * onDestroyView, and both load paths check it, because network callbacks can arrive outside that
 * window.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.NotificationViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import text.StringUtils;

/**
 * The messages of one category of a bot (the Notifications tab), newest at the bottom; cards are
 * shown by NotificationViewHolder. The local receivers are registered in onStart and removed in
 * onStop.
 */
public class CategoryFragment extends Fragment {

    private static final String TAG = "CategoryFragment";

    /**
     * Key under which the card content type is registered with chatkit in onViewCreated.
     */
    private static final byte CONTENT_TYPE_CARDS = 1;

    /**
     * Set from the arguments in onCreate unless setBot already set it; setBot replaces it later.
     */
    private String botToken;
    private String category;

    private MessagesList messagesList;
    private MessagesListAdapter<Message> adapter;

    private ObjectRepository<Message> messageRepository;

    /**
     * Stores the message (a no-op when another screen stored it first; a sync's rows are fetched
     * first) and shows it when it is of this bot and category.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IncomingMessages.store(context, intent, () -> showStored(intent.getStringExtra("id")));
        }
    };

    private final BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            // A sync may add many rows at once, so the whole category is reloaded rather than
            // merged.
            loadMessages();
        }
    };

    public static CategoryFragment getInstance(Bot bot, String token, String category) {
        Bundle args = new Bundle();
        // An empty token falls back to the bot's own token; with no bot, the given token is kept
        // as it is, even when empty or null.
        args.putString("token", StringUtils.isEmpty(token) && bot != null ? bot.getToken() : token);
        args.putString("category", category);

        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setBot(Bot bot) {
        // Loads at once when the view and repository exist; otherwise onStart loads later with
        // this token.
        botToken = bot.getToken();
        loadMessages();
    }

    private ObjectFilter categoryFilter() {
        // Shared by full loads and single lookups, so both show the same set of rows: those
        // matching both the bot token and the category.
        return ObjectFilters.and(ObjectFilters.eq("botToken", botToken), ObjectFilters.eq("category", category));
    }

    private void loadMessages() {
        // Skipped before onViewCreated or after onDestroyView. Clearing before re-adding keeps
        // each reload from duplicating rows.
        if (adapter != null && messageRepository != null) {
            adapter.clear();
            // Descending createdAt gives newest first, the order chatkit's list expects in order
            // to put the newest message at the bottom.
            adapter.addToEnd(messageRepository.find(categoryFilter(),
                    FindOptions.sort("createdAt", SortOrder.Descending)).toList(), false);
        }
    }

    /**
     * Shows the stored message with this id if it is of this bot and category.
     */
    private void showStored(String id) {
        Message message = messageRepository.find(ObjectFilters.and(
                ObjectFilters.eq("id", id), categoryFilter())).firstOrDefault();

        // adapter is null when the fetch finishes after onDestroyView. update returns false for a
        // message not yet listed, which is then added at the start, the newest end, and scrolled
        // to.
        if (message != null && adapter != null && !adapter.update(message)) {
            adapter.addToStart(message, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Keeps a token that setBot set before onCreate.
            if (botToken == null) {
                botToken = getArguments().getString("token");
            }
            category = getArguments().getString("category");
        }

        // Fetched once per fragment instance and kept across view re-creation.
        if (messageRepository == null) {
            messageRepository = Pridatec.getMessageRepository(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        messagesList = view.findViewById(R.id.messagesList);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cards go to NotificationViewHolder; a notification without cards is shown as in the chat.
        MessageHolders holders = new MessageHolders()
                .setIncomingTextConfig(TextViewHolder.class, R.layout.item_incoming_text_message)
                .setIncomingImageConfig(GifViewHolder.class, R.layout.item_incoming_image_message)
                .registerContentType(CONTENT_TYPE_CARDS, NotificationViewHolder.class,
                        R.layout.item_incoming_cards_message, R.layout.item_incoming_cards_message,
                        (message, type) -> ((Message) message).getElements() != null
                                && !((Message) message).getElements().isEmpty());

        // The sender id lets chatkit tell the user's own messages from incoming ones; images load
        // through GlideApp.
        adapter = new MessagesListAdapter<>(Pridatec.getSenderId(), holders,
                (imageView, url, payload) -> GlideApp.with(imageView).load(url).into(imageView));
        messagesList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister calls in onStop, so broadcasts reach this fragment only while
        // it is started.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mMessageReceiver, new IntentFilter(Pridatec.PRIDATEC_MESSAGE_RECEIVED));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));

        // messages stored while the screen was stopped
        loadMessages();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The view references go with the view while the fragment may live on; a null adapter
        // turns later loads and lookups into no-ops.
        messagesList = null;
        adapter = null;

        super.onDestroyView();
    }
}
