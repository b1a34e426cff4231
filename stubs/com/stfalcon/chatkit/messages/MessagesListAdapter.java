// Working replacement for ChatKit (not served): the adapter of the messages list. Items are kept
// newest first (position 0 is the newest message, shown at the bottom of a reversed list), with a
// date header after the oldest message of each day.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The rows: MESSAGE items and Date items (date headers), newest first.
     */
    protected final List<Object> items = new ArrayList<>();

    private final MessageHolders holders;
    private final String senderId;
    private final ImageLoader imageLoader;
    private RecyclerView.LayoutManager layoutManager;

    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;

    /**
     * @param senderId    messages whose user has this id are shown as outgoing
     * @param imageLoader loads avatars and images; null hides avatars
     */
    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.getHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = items.get(position);
        View.OnClickListener click = null;
        View.OnLongClickListener longClick = null;
        if (item instanceof IMessage) {
            final MESSAGE message = (MESSAGE) item;
            if (onMessageClickListener != null) {
                click = v -> onMessageClickListener.onMessageClick(message);
            }
            if (onMessageLongClickListener != null) {
                longClick = v -> {
                    onMessageLongClickListener.onMessageLongClick(message);
                    return true;
                };
            }
        }
        holders.bind(holder, item, false, imageLoader, click, longClick);
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Adds a message as the newest one (at the bottom), with a date header when it starts a new
     * day; scroll brings it into view.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = !(items.size() > 0 && items.get(0) instanceof IMessage
                && sameDay(((IMessage) items.get(0)).getCreatedAt(), message.getCreatedAt()));
        int added = 1;
        if (newDay && message.getCreatedAt() != null) {
            items.add(0, message.getCreatedAt());
            added++;
        }
        items.add(0, message);
        notifyItemRangeInserted(0, added);
        if (layoutManager != null && scroll) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Adds older messages after the ones shown (at the top). The list must run from newest to
     * oldest; with reverse true it runs from oldest to newest and is turned round first.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        List<MESSAGE> list = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(list);
        }
        // the header closing the shown messages goes if the first added message is of that day
        int last = items.size() - 1;
        if (last >= 0 && items.get(last) instanceof Date
                && sameDay((Date) items.get(last), list.get(0).getCreatedAt())) {
            items.remove(last);
            notifyItemRemoved(last);
        }
        int oldSize = items.size();
        for (int i = 0; i < list.size(); i++) {
            MESSAGE message = list.get(i);
            items.add(message);
            boolean lastOfDay = i == list.size() - 1
                    || !sameDay(message.getCreatedAt(), list.get(i + 1).getCreatedAt());
            if (lastOfDay && message.getCreatedAt() != null) {
                items.add(message.getCreatedAt());
            }
        }
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    /**
     * Replaces the message with the same id; false when it is not shown.
     */
    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    /**
     * Replaces the message with id oldId by newMessage; false when it is not shown.
     */
    public boolean update(String oldId, MESSAGE newMessage) {
        int position = getMessagePositionById(oldId);
        if (position < 0) {
            return false;
        }
        items.set(position, newMessage);
        notifyItemChanged(position);
        return true;
    }

    /**
     * Updates the message if shown, else adds it as the newest one.
     */
    public void upsert(MESSAGE message) {
        if (!update(message)) {
            addToStart(message, false);
        }
    }

    public void delete(MESSAGE message) {
        deleteById(message.getId());
    }

    public void delete(List<MESSAGE> messages) {
        for (MESSAGE message : messages) {
            removeMessage(message.getId());
        }
        removeEmptyDateHeaders();
    }

    public void deleteById(String id) {
        removeMessage(id);
        removeEmptyDateHeaders();
    }

    public void deleteByIds(String[] ids) {
        for (String id : ids) {
            removeMessage(id);
        }
        removeEmptyDateHeaders();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The number of messages shown (date headers not counted).
     */
    public int getMessagesCount() {
        int count = 0;
        for (Object item : items) {
            if (item instanceof IMessage) {
                count++;
            }
        }
        return count;
    }

    public void clear() {
        clear(true);
    }

    public void clear(boolean notifyDataSetChanged) {
        items.clear();
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Called when the list is scrolled near its oldest shown message.
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    OnLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    private int getMessagePositionById(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof IMessage && ((IMessage) item).getId() != null
                    && ((IMessage) item).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void removeMessage(String id) {
        int position = getMessagePositionById(id);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * A header whose day has no messages left (nothing, or another header, just before it) goes.
     */
    private void removeEmptyDateHeaders() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof Date && (i == 0 || items.get(i - 1) instanceof Date)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public interface OnLoadMoreListener {
        /**
         * @param page            the number of pages asked for so far, this one included
         * @param totalItemsCount the number of messages shown (date headers not counted)
         */
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }
}
