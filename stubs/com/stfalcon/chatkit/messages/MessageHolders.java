// Working replacement for ChatKit (not served): picks, creates and binds the row holders of the
// messages list (text, image, date header and registered content types, incoming and outgoing).
// ChatKit's own row layouts and view ids live in the app's resources (res/values/chat.xml and
// res/layout/item_*_message.xml), so this file reads them from the app's R.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.pridatec.android.sdk.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;
    static final int VIEW_TYPE_TEXT_MESSAGE = 131;
    static final int VIEW_TYPE_IMAGE_MESSAGE = 132;

    private HolderConfig dateHeaderConfig;
    private HolderConfig incomingTextConfig;
    private HolderConfig outcomingTextConfig;
    private HolderConfig incomingImageConfig;
    private HolderConfig outcomingImageConfig;
    private final List<ContentTypeConfig> customContentTypes = new ArrayList<>();

    public MessageHolders() {
        dateHeaderConfig = new HolderConfig(DefaultDateHeaderViewHolder.class, R.layout.item_date_header, null);
        incomingTextConfig = new HolderConfig(IncomingTextMessageViewHolder.class, R.layout.item_incoming_text_message, null);
        outcomingTextConfig = new HolderConfig(OutcomingTextMessageViewHolder.class, R.layout.item_outcoming_text_message, null);
        incomingImageConfig = new HolderConfig(IncomingImageMessageViewHolder.class, R.layout.item_incoming_image_message, null);
        outcomingImageConfig = new HolderConfig(OutcomingImageMessageViewHolder.class, R.layout.item_outcoming_image_message, null);
    }

    /**
     * Each setter here replaces holder and layout together; ChatKit also has setters that change
     * only the holder or only the layout, such as setIncomingTextHolder and setIncomingTextLayout.
     */
    public MessageHolders setIncomingTextConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends IMessage>> holder,
                                                @LayoutRes int layout) {
        return setIncomingTextConfig(holder, layout, null);
    }

    public MessageHolders setIncomingTextConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends IMessage>> holder,
                                                @LayoutRes int layout, Object payload) {
        incomingTextConfig = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingTextConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends IMessage>> holder,
                                                 @LayoutRes int layout) {
        return setOutcomingTextConfig(holder, layout, null);
    }

    public MessageHolders setOutcomingTextConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends IMessage>> holder,
                                                 @LayoutRes int layout, Object payload) {
        outcomingTextConfig = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setIncomingImageConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder,
                                                 @LayoutRes int layout) {
        return setIncomingImageConfig(holder, layout, null);
    }

    public MessageHolders setIncomingImageConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder,
                                                 @LayoutRes int layout, Object payload) {
        incomingImageConfig = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder,
                                                  @LayoutRes int layout) {
        return setOutcomingImageConfig(holder, layout, null);
    }

    public MessageHolders setOutcomingImageConfig(@NonNull Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder,
                                                  @LayoutRes int layout, Object payload) {
        outcomingImageConfig = new HolderConfig(holder, layout, payload);
        return this;
    }

    public MessageHolders setDateHeaderConfig(@NonNull Class<? extends ViewHolder<Date>> holder, @LayoutRes int layout) {
        dateHeaderConfig = new HolderConfig(holder, layout, null);
        return this;
    }

    /**
     * Registers a content type shown by the same holder class in both directions.
     */
    public <TYPE extends IMessage> MessageHolders registerContentType(
            byte type, @NonNull Class<? extends BaseMessageViewHolder<TYPE>> holder,
            @LayoutRes int incomingLayout, @LayoutRes int outcomingLayout,
            @NonNull ContentChecker contentChecker) {
        return registerContentType(type, holder, null, incomingLayout, holder, null, outcomingLayout, contentChecker);
    }

    public <TYPE extends IMessage> MessageHolders registerContentType(
            byte type,
            @NonNull Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, @LayoutRes int incomingLayout,
            @NonNull Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, @LayoutRes int outcomingLayout,
            @NonNull ContentChecker contentChecker) {
        return registerContentType(type, incomingHolder, null, incomingLayout,
                outcomingHolder, null, outcomingLayout, contentChecker);
    }

    /**
     * Registers a content type: a message the checker claims for {@code type} is shown by the
     * incoming or outgoing holder. Types are tried in the order they were registered, before the
     * built-in image and text types. The payloads reach the holders' (View, Object) constructors.
     */
    public <TYPE extends IMessage> MessageHolders registerContentType(
            byte type,
            @NonNull Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, Object incomingPayload,
            @LayoutRes int incomingLayout,
            @NonNull Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, Object outcomingPayload,
            @LayoutRes int outcomingLayout,
            @NonNull ContentChecker contentChecker) {
        // the sign of a view type tells the direction, so 0 cannot be told apart
        if (type == 0) {
            throw new IllegalArgumentException("content type must not be 0");
        }
        for (ContentTypeConfig config : customContentTypes) {
            if (config.type == type) {
                throw new IllegalArgumentException("content type " + type + " is already registered");
            }
        }
        customContentTypes.add(new ContentTypeConfig(type,
                new HolderConfig(incomingHolder, incomingLayout, incomingPayload),
                new HolderConfig(outcomingHolder, outcomingLayout, outcomingPayload),
                contentChecker));
        return this;
    }

    /*
     * Used by MessagesListAdapter.
     */

    ViewHolder<?> getHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            return createHolder(parent, dateHeaderConfig);
        } else if (viewType == VIEW_TYPE_TEXT_MESSAGE) {
            return createHolder(parent, incomingTextConfig);
        } else if (viewType == -VIEW_TYPE_TEXT_MESSAGE) {
            return createHolder(parent, outcomingTextConfig);
        } else if (viewType == VIEW_TYPE_IMAGE_MESSAGE) {
            return createHolder(parent, incomingImageConfig);
        } else if (viewType == -VIEW_TYPE_IMAGE_MESSAGE) {
            return createHolder(parent, outcomingImageConfig);
        }
        for (ContentTypeConfig config : customContentTypes) {
            if (config.type == Math.abs(viewType)) {
                return createHolder(parent, viewType > 0 ? config.incoming : config.outcoming);
            }
        }
        throw new IllegalStateException("no holder for view type " + viewType);
    }

    @SuppressWarnings("unchecked")
    void bind(ViewHolder holder, Object item, boolean isSelected, ImageLoader imageLoader,
              View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        if (item instanceof IMessage) {
            BaseMessageViewHolder messageHolder = (BaseMessageViewHolder) holder;
            messageHolder.isSelected = isSelected;
            messageHolder.imageLoader = imageLoader;
            // set before onBind, so a holder that sets its own row listener keeps it
            if (onClickListener != null) {
                holder.itemView.setOnClickListener(onClickListener);
            }
            if (onLongClickListener != null) {
                holder.itemView.setOnLongClickListener(onLongClickListener);
            }
        }
        holder.onBind(item);
    }

    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        IMessage message = (IMessage) item;
        // A message with no user, or an adapter with no sender id, counts as incoming here;
        // ChatKit compares message.getUser().getId() with the sender id directly and so fails on a
        // null user.
        boolean outgoing = senderId != null && message.getUser() != null
                && senderId.equals(message.getUser().getId());

        int type = 0;
        for (ContentTypeConfig config : customContentTypes) {
            if (config.checker.hasContentFor(message, config.type)) {
                type = config.type;
                break;
            }
        }
        if (type == 0) {
            if (message instanceof MessageContentType.Image
                    && ((MessageContentType.Image) message).getImageUrl() != null) {
                type = VIEW_TYPE_IMAGE_MESSAGE;
            } else {
                type = VIEW_TYPE_TEXT_MESSAGE;
            }
        }
        return outgoing ? -type : type;
    }

    private ViewHolder<?> createHolder(ViewGroup parent, HolderConfig config) {
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            Constructor<?> constructor;
            try {
                constructor = config.holder.getDeclaredConstructor(View.class, Object.class);
                constructor.setAccessible(true);
                return (ViewHolder<?>) constructor.newInstance(view, config.payload);
            } catch (NoSuchMethodException e) {
                constructor = config.holder.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (ViewHolder<?>) constructor.newInstance(view);
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("cannot create " + config.holder.getName()
                    + ": it needs a public (View) or (View, Object) constructor", e);
        }
    }

    /**
     * Tells whether a message has the content of a registered type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    private static class HolderConfig {
        final Class<?> holder;
        final int layout;
        final Object payload;

        HolderConfig(Class<?> holder, int layout, Object payload) {
            this.holder = holder;
            this.layout = layout;
            this.payload = payload;
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    /*
     * Holders
     */

    /**
     * Base of every message row. The adapter sets the selection state and the image loader before
     * each onBind.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {

        boolean isSelected;

        /**
         * The object given with the holder's registration, or null.
         */
        protected Object payload;

        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    /**
     * Incoming row: the time (R.id.messageTime) and the author's avatar (R.id.messageUserAvatar,
     * hidden without an image loader or avatar url); both views are optional in the layout.
     */
    public static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(formatTime(message.getCreatedAt()));
            }
            if (userAvatar != null) {
                String avatar = message.getUser() != null ? message.getUser().getAvatar() : null;
                boolean hasAvatar = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
                if (hasAvatar) {
                    imageLoader.loadImage(userAvatar, avatar, null);
                }
            }
        }
    }

    /**
     * Outgoing row: the time (R.id.messageTime, optional).
     */
    public static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseOutcomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(formatTime(message.getCreatedAt()));
            }
        }
    }

    /**
     * Incoming text: the bubble (R.id.bubble) holding the text (R.id.messageText).
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ViewGroup bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        /**
         * No list style is applied: ChatKit's default holders also take bubble, text and time
         * colours, sizes and paddings from the messages list's XML attributes through applyStyle,
         * while these rows look only as their layouts make them.
         */
        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (bubble != null) {
                bubble.setSelected(isSelected());
            }
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Outgoing text: the bubble (R.id.bubble) holding the text (R.id.messageText).
     */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ViewGroup bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (bubble != null) {
                bubble.setSelected(isSelected());
            }
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Incoming image: the image (R.id.image) is loaded through the image loader.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ImageView image;
        protected View imageOverlay;

        public IncomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            }
            if (imageOverlay != null) {
                imageOverlay.setSelected(isSelected());
            }
        }

        /**
         * What the image loader gets as payload for this message's image; null by default.
         */
        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    /**
     * Outgoing image: the image (R.id.image) is loaded through the image loader.
     */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ImageView image;
        protected View imageOverlay;

        public OutcomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            }
            if (imageOverlay != null) {
                imageOverlay.setSelected(isSelected());
            }
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    /**
     * The day shown above the messages of that day (R.id.messageText).
     */
    public static class DefaultDateHeaderViewHolder extends ViewHolder<Date> {

        protected TextView text;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(Date date) {
            if (text != null) {
                // The day is always written with the pattern d MMMM yyyy in the default locale;
                // ChatKit's header first asks the date headers formatter set on the adapter and
                // uses its own format only when that formatter is absent or gives null.
                text.setText(date == null ? ""
                        : new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date));
            }
        }
    }

    static String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
}
