// Working replacement for ChatKit (not served): the RecyclerView that shows a MessagesListAdapter,
// newest message at the bottom, and asks the adapter's load-more listener for older messages when
// scrolled near the top.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView {

    /**
     * How many rows before the oldest shown one the next page is asked for.
     */
    private static final int LOAD_MORE_THRESHOLD = 5;

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagesList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the adapter with the newest message at the bottom.
     */
    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        setAdapter(adapter, true);
    }

    /**
     * @param reverseLayout true puts position 0 (the newest message) at the bottom
     */
    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter, boolean reverseLayout) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, reverseLayout);
        setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);
        clearOnScrollListeners();
        addOnScrollListener(new LoadMoreScrollListener(layoutManager, adapter));
        super.setAdapter(adapter);
    }

    /**
     * Asks for the next page once the oldest rows come near, then waits until the adapter has
     * grown (or was cleared) before asking again.
     */
    private static class LoadMoreScrollListener extends OnScrollListener {

        private final LinearLayoutManager layoutManager;
        private final MessagesListAdapter<?> adapter;
        private int page = 0;
        private int lastItemCount = 0;
        private boolean loading = false;

        LoadMoreScrollListener(LinearLayoutManager layoutManager, MessagesListAdapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            MessagesListAdapter.OnLoadMoreListener listener = adapter.getLoadMoreListener();
            if (listener == null) {
                return;
            }
            int itemCount = layoutManager.getItemCount();
            if (itemCount < lastItemCount) {
                // the list was cleared: start counting pages again
                page = 0;
                loading = false;
            }
            if (loading && itemCount > lastItemCount) {
                loading = false;
            }
            lastItemCount = itemCount;
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            if (!loading && lastVisible + LOAD_MORE_THRESHOLD > itemCount) {
                page++;
                loading = true;
                listener.onLoadMore(page, adapter.getMessagesCount());
            }
        }
    }
}
