/*
 * Renders a chat message as a list of cards, one per element, each with a title, an optional
 * subtitle, an image and a column of action buttons. onBind clears the container and queues one
 * background layout inflation per element. Each inflation callback fills its card and appends it
 * to messageView, unless a newer bind has started, which the shared binds counter detects. A
 * button's behaviour is stored in a string tag whose prefix ButtonClickListener reads on click, to
 * send a local broadcast or open a link. A tap on the card itself lets ElementClickListener open
 * the element's action URL.
 */
package com.pridatec.android.sdk.holders;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import text.StringUtils;

import java.net.URLDecoder;

public class NotificationViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {

    private static final String TAG = "NotificationViewHolder";

    private ViewGroup messageView;
    private HorizontalScrollView bubble;
    /** The binds so far: an inflation finishing after a later bind belongs to an earlier message. */
    private int binds;

    /**
     * Looks both views up once; the holder is reused across binds, so every later bind works on
     * these same references.
     */
    public NotificationViewHolder(View itemView) {
        super(itemView);
        if (messageView == null)
            messageView = itemView.findViewById(R.id.messageView);
        if (bubble == null)
            bubble = itemView.findViewById(R.id.bubble);
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        // Clears cards left over from an earlier bind of this recycled holder; new cards are only
        // added later, from the inflate callbacks of this bind.
        messageView.removeAllViews();
        // Captured for this bind, and each callback compares it with the field. With two quick
        // binds the field becomes 1 and then 2, so callbacks from the first bind see 1 != 2 and
        // drop their cards.
        final int bind = ++binds;
        if (!message.getElements().isEmpty()) {
            for (final Element element : message.getElements()) {
                // One inflater per element. Inflation runs off the main thread and the listener is
                // called back on the main thread. messageView is passed only as the parent for
                // layout parameters; the card is attached by hand at the end of the callback.
                new AsyncLayoutInflater(messageView.getContext())
                        .inflate(R.layout.item_custom_notification_element_card, messageView, new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                                if (bind != binds) return; // the holder shows another message by now
                                MaterialCardView cardView = view.findViewById(R.id.cardView);
                                cardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorPrimaryBackground));

                                TextView cardTitle = view.findViewById(R.id.cardTitle);
                                cardTitle.setText(element.getTitle());

                                ViewGroup cardViewList = view.findViewById(R.id.cardViewList);
                                final TextView cardSubTitle = view.findViewById(R.id.cardSubTitle);
                                // A null or empty subtitle hides the row with GONE, which also
                                // frees its space in the card.
                                if (element.getSubtitle() == null || element.getSubtitle().isEmpty()) {
                                    cardSubTitle.setVisibility(View.GONE);
                                } else {
                                    cardSubTitle.setVisibility(View.VISIBLE);
                                    cardSubTitle.setText(element.getSubtitle());
                                }

                                final ImageView cardImage = view.findViewById(R.id.cardImage);
                                cardImage.setVisibility(View.VISIBLE);
                                // A card without an image url is skipped, as the other card holders do.
                                if (element.getImageUrl() == null) return;
                                // An empty URL loads nothing. The image view is hidden only when
                                // the message has a single element, so among three elements a card
                                // with an empty URL keeps a visible, empty image view.
                                if (!element.getImageUrl().isEmpty()) {
                                    cardImage.setVisibility(View.VISIBLE);
                                    // getImageLoader comes from the chatkit base holder and loads
                                    // the URL into the view; the null third argument passes no
                                    // payload.
                                    getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                                } else {
                                    if (message.getElements().size() == 1) {
                                        cardImage.setVisibility(View.GONE);
                                    }
                                }

                                // A tap on the card that no button consumes goes to
                                // ElementClickListener with this element.
                                view.setOnClickListener(new ElementClickListener(view, element));

                                // Builds one full-width button per model button into the card's
                                // cardViewList. The margins are raw pixels, since LayoutParams
                                // fields are in px.
                                for (final Button item : element.getButtons()) {
                                    MaterialButton materialButton = new MaterialButton(messageView.getContext());
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.leftMargin = 10;
                                    params.rightMargin = 10;

                                    materialButton.setBackgroundTintList(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorButtonNormal));
                                    materialButton.setTextColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.white));
                                    materialButton.setLayoutParams(params);
                                    materialButton.setGravity(Gravity.CENTER);
                                    materialButton.setText(item.getTitle());
                                    materialButton.setAllCaps(false);

                                    // the tag's prefix tells the click listener which action to run
                                    materialButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
                                    // The tag rules below run in order, and each setTag replaces
                                    // the previous tag, so the last match wins: attachment beats
                                    // share, share beats url, url beats text. For example, a
                                    // share-type button with a URL and a payload ends with
                                    // share:URL. A button with no payload and no URL, of any other
                                    // type, keeps no tag, and a click on it does nothing.
                                    if (!item.getPayload().isEmpty()) {
                                        materialButton.setTag("text:" + item.getPayload());
                                    }

                                    // element_share is excluded, so such a button never gets a url
                                    // tag. A plain share type does get one here, but the next rule
                                    // replaces it.
                                    if (!item.getUrl().isEmpty() && !item.getType().equalsIgnoreCase("element_share")) {
                                        materialButton.setTag("url:" + item.getUrl());
                                    }

                                    // Only a button with a URL gets a share tag; a share button
                                    // without one keeps its text tag.
                                    if (!item.getUrl().isEmpty() && (!item.getType().isEmpty() && item.getType().equalsIgnoreCase("element_share")
                                            || item.getType().equalsIgnoreCase("share"))) {
                                        materialButton.setTag("share:" + item.getUrl());
                                    }

                                    // The attachment tag carries no value; its click only asks for
                                    // the attachment chooser.
                                    if (!item.getType().isEmpty() && item.getType().equalsIgnoreCase("element_attachment")) {
                                        materialButton.setTag("attachment:");
                                    }

                                    // The listener keeps this button only for its context; on
                                    // click it reads the tags from the clicked view.
                                    materialButton.setOnClickListener(new ButtonClickListener(materialButton));
                                    cardViewList.addView(materialButton);
                                }

                                // parent is the messageView handed back by the inflater, and the
                                // card is attached only after all its children are set up.
                                parent.addView(view);
                            }
                        });
            }
        }
    }

    /**
     * Dispatches on the tag prefix: text sends a message broadcast, url opens the link, share
     * broadcasts the link and attachment broadcasts a chooser request. A null or unrecognised tag
     * does nothing.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            // The cast holds for the MaterialButtons built in onBind, the only views this listener
            // is attached to.
            android.widget.Button view = (android.widget.Button) v;
            if (view.getTag() != null) {
                if (view.getTag().toString().startsWith("text:")) {
                    String[] parts = view.getTag().toString().split("text:", 2);
                    // Only the prefix is split off, so a payload that contains "text:" again is
                    // sent whole; a link that contains it is not taken for a text tag.
                    if (parts.length == 2) {
                        try {
                            Intent intent = new Intent("send.message");
                            // The label the user saw goes as the text and the rest of the tag as
                            // the payload. For example, tag text:BUY on a button labelled Buy
                            // sends text Buy with payload BUY.
                            intent.putExtra("text", view.getText().toString());
                            intent.putExtra("payload", parts[1]);

                            String actionType = "";
                            // Read from the ACTION_TYPE_KEY tag, which onBind sets to postback on
                            // every button. It is left out when that tag is missing or
                            // StringUtils.isEmpty reports it empty.
                            if (view.getTag(R.id.ACTION_TYPE_KEY) != null) {
                                actionType = String.valueOf(view.getTag(R.id.ACTION_TYPE_KEY));
                            }

                            if (!StringUtils.isEmpty(actionType)) {
                                intent.putExtra("action_type", actionType);
                            }

                            // A local broadcast reaches only receivers registered with
                            // LocalBroadcastManager in this app process.
                            LocalBroadcastManager.getInstance(button.getContext())
                                    .sendBroadcast(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (view.getTag().toString().contains("url:")) {
                    // Split without a limit, so the action runs only when url: occurs exactly once
                    // in the tag.
                    String[] parts = view.getTag().toString().split("url:");
                    if (parts.length == 2) {
                        try {
                            LogUtils.d("AttachmentViewHolder", parts[1]);
                            // URLDecoder turns percent escapes and plus signs into characters,
                            // e.g. a%20b+c becomes "a b c". A malformed escape throws and lands in
                            // the catch below.
                            String decodedUrl = URLDecoder.decode(parts[1], "UTF-8");
                            // ViewUtils.getBaseActivity(button) supplies the activity handed to
                            // ChromeTabUtils, which receives the decoded link.
                            ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(button))
                                    .openWithAbstract(button, decodedUrl, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any failure, from decoding or from opening the link, shows a short
                            // toast naming the button's label.
                            Toast.makeText(button.getContext(), "Error happened in loading the " + view.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (view.getTag().toString().contains("share:")) {
                    String[] parts = view.getTag().toString().split("share:");
                    if (parts.length == 2) {
                        try {
                            String decodedUrl = URLDecoder.decode(parts[1], "UTF-8");
                            // The decoded link travels in the url extra of a message.share
                            // broadcast.
                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", decodedUrl);

                            LocalBroadcastManager.getInstance(button.getContext())
                                    .sendBroadcast(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(button.getContext(), "Error happened in loading the " + view.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (view.getTag().toString().contains("attachment:")) {
                    // Sends an attachment.chooser broadcast with no extras, since the tag carries
                    // nothing to pass on.
                    Intent intent = new Intent("attachment.chooser");
                    LocalBroadcastManager.getInstance(button.getContext())
                            .sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Opens the element's action URL on a card tap. A null element or a null or empty URL only
     * logs a warning.
     */
    public class ElementClickListener implements View.OnClickListener {

        private View view;
        private Element element;

        public ElementClickListener(View view, Element element) {
            this.view = view;
            this.element = element;
        }

        @Override
        public void onClick(View v) {
            if (element != null && element.getActionUrl() != null && !element.getActionUrl().isEmpty()) {
                String url = element.getActionUrl();
                // Uses the clicked view v, not the stored view, both to find the activity and as
                // the view passed to ChromeTabUtils.
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v))
                        .openWithAbstract(v, url, false);
            } else {
                LogUtils.w(TAG, "ignoring not relevant click");
            }
        }
    }

    public interface ShareButtonListener {

        void onShareClick(String link);
    }
}
