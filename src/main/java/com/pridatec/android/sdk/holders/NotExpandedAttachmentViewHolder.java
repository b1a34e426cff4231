/*
 * Builds the body of an incoming chat message as a row of cards, one per element, inside a
 * horizontally scrolling bubble, and turns each element button into a tagged button. Each button's
 * plain tag holds a "prefix:value" string that ButtonClickListener reads back to choose an action:
 * a local broadcast to send text, share a link or open the attachment chooser, a rewarded-ad
 * request, or opening a URL in a Chrome tab. onBind fills messageView card by card and points
 * buttonListView at each card's button list as it goes; addDynamicLayout appends collapsible
 * button groups to whichever list that field holds last. A touch listener on the bubble turns off
 * the enclosing ViewPager2's swipe input during a gesture so the cards can scroll sideways, then
 * restores it.
 */
package com.pridatec.android.sdk.holders;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import expansion.ExpansionHeaderView;
import expansion.ExpansionLayoutView;

import text.StringUtils;

import java.net.URLDecoder;
import java.util.List;

public class NotExpandedAttachmentViewHolder extends
        MessageHolders.BaseIncomingMessageViewHolder<Message> {

    /**
     * Container for the card views; emptied and refilled on every bind that has elements.
     */
    private ViewGroup messageView;
    /**
     * Button list of the card onBind is building; after a bind it still points at the last card's
     * list, which is where addDynamicLayout adds its rows, so a bind must come first.
     */
    private ViewGroup buttonListView;
    private static final String TAG = NotExpandedAttachmentViewHolder.class.getSimpleName();
    /**
     * Horizontal scroll view around the cards; it receives the touch handling below and the
     * slide-up animation for the first position.
     */
    private HorizontalScrollView bubble;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that built the
     * holder; onBind uses it to defer card insertion and empties its queue at the start of each
     * bind.
     */
    private Handler mHandler = new Handler();

    /**
     * Looks the views up once per holder and attaches one touch listener to the bubble that lasts
     * as long as the holder.
     */
    public NotExpandedAttachmentViewHolder(View itemView) {
        super(itemView);

        if (messageView == null) {
            messageView = itemView.findViewById(R.id.messageView);
        }

        if (bubble == null) {
            bubble = itemView.findViewById(R.id.bubble);
            // keeps horizontal swipes on the bubble from being taken over by the pager
            bubble.setOnTouchListener(new View.OnTouchListener() {
                private float rawX;
                private int mTouchSlop;
                // the pager's swipe input before this gesture turned it off; given back at its end
                private Boolean pagerInput;

                {
                    // Read once from the activity's view configuration: the distance in pixels a
                    // finger must travel before a move counts as a drag.
                    mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The pager is looked up by id in the activity on every event; if it is
                    // missing or is not a ViewPager2, nothing is changed and the event passes on
                    // untouched.
                    ViewGroup vg = ViewUtils.getBaseActivity(v).findViewById(R.id.pager);
                    ViewPager2 pager2 = null;
                    if (vg instanceof ViewPager2) {
                        pager2 = (ViewPager2) vg;
                    }

                    if (pager2 != null) {
                        // Saved only while null, because every event switches input off again;
                        // this keeps the state from before the gesture instead of the false set by
                        // the previous event.
                        if (pagerInput == null) pagerInput = pager2.isUserInputEnabled();
                        pager2.setUserInputEnabled(false);

                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // On down the parent is told at once not to intercept, and the
                                // start x is kept for the slop check on later moves.
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = event.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);
                                break;
                            case MotionEvent.ACTION_OUTSIDE:
                                LogUtils.d(TAG, "igoring outside event, " + rawX);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                rawX = 0;
                                // The saved state is put back and cleared, so the next gesture
                                // saves the pager state afresh.
                                pager2.setUserInputEnabled(pagerInput);
                                pagerInput = null;

                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Example: slop 16, down at rawX 100, move to 120 gives 20 > 16,
                                // so the request is sent again; a move to 110 gives 10 and only
                                // the request from the down event stays in place.
                                if (Math.abs(rawX - event.getRawX()) > mTouchSlop) {
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            default:
                                break;
                        }

                        // Returns false in every case so the scroll view still gets the event and
                        // scrolls; the listener only steers who may intercept.
                        return false;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Takes the pixel size of a dimension resource, multiplies it by the screen density and adds
     * 0.5 before the int cast so it rounds half up; for 10 px at density 2.0 it returns 20.
     */
    private int dp_to_px(Context context, int value) {
        float scale = context.getResources().getDisplayMetrics().density;
        int pixelSize = context.getResources().getDimensionPixelSize(value);
        return (int) (pixelSize * scale + 0.5f);
    }

    /**
     * Builds a full-width rounded button with 2sdp margins and a tinted background for one element
     * button, tagged with its action and wired to ButtonClickListener.
     */
    private android.widget.Button getThemedButton(final Context context,
                                                  final Button button,
                                                  final boolean isAd) {

        LinearLayout.LayoutParams layoutParams;
        MaterialButton materialView = new MaterialButton(context,null, R.attr.materialButtonToggleGroupStyle);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.rightMargin = layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);

        materialView.setElevation(2);
        materialView.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen._4sdp));
        materialView.setBackgroundTintList(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorButtonNormal));
        materialView.setTextColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.white));
        materialView.setLayoutParams(layoutParams);
        materialView.setGravity(Gravity.CENTER);
        materialView.setText(button.getTitle());
        materialView.setAllCaps(false);
        // This keyed tag is separate from the plain tag, so the setTag(Object) calls below leave
        // it alone; a text click sends it as action_type.
        materialView.setTag(R.id.ACTION_TYPE_KEY, "postback");

        // The plain tag is overwritten in sequence, so the last rule that matches wins: attachment
        // over share over url over earn or text. Example: type "share", payload "p", url "u" gives
        // text:p, then url:u, then share:u. A button that matches no rule has no plain tag and its
        // click does nothing. getPayload, getType and getUrl are called without null checks, so
        // they must return non-null strings.
        if (!button.getPayload().isEmpty()) {
            if (button.getType().equalsIgnoreCase("earn")) {
                materialView.setTag("earn:" + button.getPayload());
            } else {
                materialView.setTag("text:" + button.getPayload());
            }
        }

        if (!button.getUrl().isEmpty() &&
                !button.getType().equalsIgnoreCase("element_share")) {
            materialView.setTag("url:" + button.getUrl());
        }

        // Only a button with a url gets a share tag; a share button without one keeps its text
        // tag.
        if (!button.getUrl().isEmpty() &&
                (!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_share") ||
                button.getType().equalsIgnoreCase("share"))) {
            materialView.setTag("share:" + button.getUrl());
        }

        if (!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_attachment") ) {
            // Only the prefix matters here; the value after it is empty.
            materialView.setTag("attachment:");
        }

        materialView.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen._24sdp));
        // The button itself is handed to the listener, which uses it for a context when
        // broadcasting or showing a toast.
        materialView.setOnClickListener(new ButtonClickListener(materialView, isAd));

        return materialView;
    }

    /**
     * Builds the clickable header of a collapsible group: an indicator icon aligned to the end and
     * the group's first button at the start, both centred vertically in a RelativeLayout.
     */
    @NonNull
    private ExpansionHeaderView createExpansionHeader(
            Context context,
            Button button,
            boolean hasNoBackground,
            int size,
            boolean isAd) {
        ExpansionHeaderView expansionHeader = new ExpansionHeaderView(context);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        expansionHeader.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView expansionHeaderIndicator = new AppCompatImageView(context);
        expansionHeaderIndicator.setImageDrawable(
                ContextCompat.getDrawable(context,
                        R.drawable.ic_expansion_header_indicator_grey_24dp));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(expansionHeaderIndicator, layoutParams);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Because relative layout params are passed in, getElementButton keeps them instead of
        // making weighted linear ones.
        android.widget.Button elementButton = getElementButton(
                context,
                button,
                hasNoBackground,
                size,
                buttonLayoutParams,
                isAd);
        relativeLayout.addView(elementButton, buttonLayoutParams);

        expansionHeader.setExpansionHeaderIndicator(expansionHeaderIndicator);
        return expansionHeader;
    }

    /**
     * Builds the collapsible body holding the group's buttons stacked vertically and aligned to
     * the start.
     */
    @NonNull
    private ExpansionLayoutView createExpansionLayout(
            Context context,
            List<Button> buttons,
            boolean hasNoBackground,
            int size,
            boolean isAd) {

        ExpansionLayoutView expansion_layout = new ExpansionLayoutView(context);

        LinearLayout subButtonLayout = new LinearLayout(context);
        subButtonLayout.setOrientation(LinearLayout.VERTICAL);
        subButtonLayout.setGravity(Gravity.START);

        int counter = 0;
        for (Button button: buttons) {
            // The first button is skipped because it already sits in the header. Example: three
            // buttons put the first in the header and the second and third here; one button leaves
            // the body empty.
            if (counter > 0) {
                subButtonLayout.addView(getElementButton(
                        context,
                        button,
                        hasNoBackground,
                        size,
                        null,
                        isAd));
            }
            ++counter;
        }

        expansion_layout.addView(subButtonLayout);

        return expansion_layout;
    }

    /**
     * Links a header built from the first button to a body built from the rest, adds both as
     * full-width rows to buttonListView and returns the body. An empty list throws
     * IndexOutOfBoundsException at get(0), and buttonListView must already have been set by
     * onBind.
     */
    public ExpansionLayoutView addDynamicLayout(Context context,
                                                List<Button> buttons,
                                                boolean hasNoBackground,
                                                int size,
                                                boolean isAd) {

        ExpansionHeaderView expansionHeader = createExpansionHeader(context,
                buttons.get(0), hasNoBackground, size, isAd);
        ExpansionLayoutView expansion_layout = createExpansionLayout(context,
                buttons, hasNoBackground, size, isAd);

        expansionHeader.setExpansionLayout(expansion_layout);

        buttonListView.addView(expansionHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonListView.addView(expansion_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return expansion_layout;
    }

    /**
     * Builds a compact single-line button for expansion groups, tagged and wired by the same rules
     * as getThemedButton. size is the group's button count and controls width and alignment.
     */
    private android.widget.Button getElementButton(
            final Context context,
            final Button button,
            final boolean hasNoBackground,
            final int size,
            ViewGroup.LayoutParams layoutParams,
            final boolean isAd) {

        MaterialButton materialView;

        // A borderless style keeps the background plain; otherwise the default style is tinted
        // below.
        if (hasNoBackground) {
            materialView = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        } else {
            materialView = new MaterialButton(messageView.getContext());
        }

        if (layoutParams == null) {
            // Used when the caller gives no params: weight 1, full width when the group has one
            // button and wrap-content otherwise.
            layoutParams = new LinearLayout.LayoutParams(size == 1 ?
                    LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        }

        // Dark text sits on the borderless background, white text on the tinted one.
        int fontColor = hasNoBackground ? R.color.colorPrimaryText : R.color.white;

        if (!hasNoBackground) {
            materialView.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorButtonNormal));
        }

        // With more than one button the text is aligned to the start instead of centred.
        if (size > 1) {
            materialView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        }

        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen._6sdp);
        materialView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        materialView.setTextColor(ContextCompat.getColorStateList(context, fontColor));
        materialView.setLayoutParams(layoutParams);
        materialView.setText(button.getTitle());
        materialView.setMaxLines(1);
        materialView.setEllipsize(TextUtils.TruncateAt.END);
        materialView.setAllCaps(false);
        // The size comes from a scaled dimension already converted to pixels, so it is set in px
        // to avoid scaling it a second time.
        materialView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimensionPixelSize(R.dimen._11ssp));
        materialView.setTag(R.id.ACTION_TYPE_KEY, "postback");
        materialView.setIncludeFontPadding(false);
        // Zeroing every minimum lets the button shrink to its text plus padding instead of the
        // default minimum size.
        materialView.setMinWidth(0);
        materialView.setMinHeight(0);
        materialView.setMinimumHeight(0);
        materialView.setMinimumWidth(0);

        // Same chain as in getThemedButton: the last matching rule decides the plain tag.
        if (!button.getPayload().isEmpty()) {
            if (button.getType().equalsIgnoreCase("earn")) {
                materialView.setTag("earn:" + button.getPayload());
            } else {
                materialView.setTag("text:" + button.getPayload());
            }
        }

        if (!button.getUrl().isEmpty() &&
                !button.getType().equalsIgnoreCase("element_share")) {
            materialView.setTag("url:" + button.getUrl());
        }

        if (!button.getUrl().isEmpty() &&
                (!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_share") ||
                button.getType().equalsIgnoreCase("share"))) {
            materialView.setTag("share:" + button.getUrl());
        }

        if (!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_attachment") ) {
            materialView.setTag("attachment:");
        }

        materialView.setOnClickListener(new ButtonClickListener(materialView, isAd));

        return materialView;
    }

    public interface ShareButtonListener {
        void onShareClick(String linkToShare);
    }

    /**
     * Reads the clicked button's plain tag and runs the action its prefix names; the stored button
     * supplies the context, and isAd is passed on when a URL is opened.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        private boolean isAd;

        public ButtonClickListener(android.widget.Button button, boolean isAd) {
            this.button = button;
            this.isAd = isAd;
        }

        @Override
        public void onClick(View view) {
            // The cast assumes the listener is only ever attached to buttons, as both builder
            // methods do.
            android.widget.Button btn = (android.widget.Button) view;
            if (btn.getTag() != null) {
                LogUtils.d(TAG,"tag to process: " + btn.getTag().toString());
                // Only this branch uses startsWith; the others use contains and are tried in the
                // order earn, url, share, attachment, so the first of those markers found anywhere
                // in the tag decides.
                if (btn.getTag().toString().startsWith("text:")) {
                    String[] actionWords = btn.getTag().toString().split("text:", 2);

                    // Only the prefix is split off, so a payload that itself contains "text:" is
                    // sent whole. For example, "text:a text:b" sends "a text:b".
                    if (actionWords.length == 2) {
                        try {
                            // LocalBroadcastManager delivers only to receivers registered in this
                            // process.
                            Intent intent = new Intent("send.message");

                            //text of the button where was clicked
                            intent.putExtra("text", btn.getText().toString());
                            //payload of the button where was clicked
                            intent.putExtra("payload", actionWords[1]);

                            // The action type is read from the keyed tag and left out of the
                            // intent when it is absent or empty.
                            String value = "";
                            if (btn.getTag(R.id.ACTION_TYPE_KEY) != null) {
                                value = String.valueOf(btn.getTag(R.id.ACTION_TYPE_KEY));
                            }

                            if (!StringUtils.isEmpty(value)) {
                                intent.putExtra("action_type",value);
                            }

                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            // A failure is only printed; the user gets no feedback for this
                            // branch.
                            e.printStackTrace();
                        }
                    }
                } else if (btn.getTag().toString().contains("earn:")) {
                    // Rewarded ads can only be requested when the button lives in a
                    // SingleBotActivity; in any other context the click does nothing.
                    if (this.button.getContext() instanceof SingleBotActivity) {
                        // Split without a limit, so only a tag with exactly one marker gives a
                        // payload; any other count leaves the payload empty and no ad is
                        // requested.
                        String[] actionWords = btn.getTag().toString().split("earn:");
                        String payload = "";

                        if (actionWords.length == 2) {
                            payload = actionWords[1];
                        }

                        if (!payload.isEmpty()) {
                            ((SingleBotActivity) this.button.getContext()).requestRewardedAd(payload);
                        }
                    }
                } else if (btn.getTag().toString().contains("url:")) {
                    String[] actionWords = btn.getTag().toString().split("url:");

                    if (actionWords.length == 2) {
                        try {
                            LogUtils.d("AttachmentViewHolder", actionWords[1]);
                            // URLDecoder turns %xx escapes into characters and '+' into a space,
                            // so "a%20b+c" becomes "a b c"; a malformed escape throws and ends in
                            // the toast below.
                            String url = URLDecoder.decode(actionWords[1], "UTF-8");

                            ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(view)).openWithAbstract(view, url, isAd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this.button.getContext(),
                                    "Error happened in loading the " + btn.getText(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (btn.getTag().toString().contains("share:")) {

                    String[] actionWords = btn.getTag().toString().split("share:");

                    if (actionWords.length == 2) {
                        try {

                            // Decoded the same way as a URL tag before it is broadcast for
                            // sharing.
                            String url = URLDecoder.decode(actionWords[1], "UTF-8");
                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", url);
                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this.button.getContext(),
                                    "Error happened in loading the " + btn.getText(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (btn.getTag().toString().contains("attachment:")) {
                    // The intent carries no extras; what the chooser offers is up to its receiver.
                    Intent intent = new Intent("attachment.chooser");
                    LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Opens the element's action URL when the card itself, rather than one of its buttons, is
     * tapped.
     */
    public class ElementClickListener implements View.OnClickListener {

        private Element element;
        private View view;

        public ElementClickListener(final View view, final Element element) {
            this.view = view;
            this.element = element;
        }

        @Override
        public void onClick(View v) {
            if (element != null && element.getActionUrl() != null && !element.getActionUrl().isEmpty()) {
                String actionUrl = element.getActionUrl();
                // The link is treated as an ad when the lower-cased title contains "ad:", so "Ad:
                // Sale" counts; the title is not checked for null here.
                boolean isAd = element.getTitle().toLowerCase().contains("ad:");
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, actionUrl, isAd);
            } else {
                // A null element or an empty or null action URL only produces a log line.
                LogUtils.d(TAG,"skipping any non relevant click");
            }
        }
    }

    /**
     * Rebuilds every card on each bind. Old children, and cards of an earlier bind not yet added,
     * are removed first so a recycled holder does not keep cards from its previous message.
     */
    @Override
    public void onBind(Message message) {
        super.onBind(message);

        LogUtils.d(TAG, "starting bind for message id: "+message.getId());

        // With no elements, or no bubble, the whole body is skipped and messageView keeps whatever
        // views it already has.
        if (message.getElements() != null && !message.getElements().isEmpty() && bubble != null) {
            if (messageView != null && messageView.getContext() != null) {
                List<Element> elements = message.getElements();
                if (messageView != null) {
                    messageView.removeAllViews();
                }
                // cards of an earlier bind still waiting in the handler's queue would come after
                // the clearing
                mHandler.removeCallbacksAndMessages(null);

                for (Element e : elements) {
                    LayoutInflater inflater = LayoutInflater.from(messageView.getContext());
                    // Inflated with messageView as parent only for layout params, not attached;
                    // the card is added at the end of its iteration or in a posted task.
                    View convertView = inflater.inflate(R.layout.item_custom_not_expanded_element_card, messageView, false);

                    try {
                        // A null title counts as not an ad; "ad:" is matched case-insensitively
                        // through toLowerCase.
                        boolean isAd = e.getTitle() != null && e.getTitle().toLowerCase().contains("ad:");

                        MaterialCardView materialCardView = convertView.findViewById(R.id.cardView);
                        materialCardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorPrimaryBackground));
                        TextView textView = convertView.findViewById(R.id.cardTitle);
                        textView.setText(e.getTitle());

                        // Layouts that have no buttonList view fall back to cardViewList.
                        buttonListView = convertView.findViewById(R.id.buttonList);

                        if (buttonListView == null) {
                            buttonListView = convertView.findViewById(R.id.cardViewList);
                        }

                        TextView subTitleView = convertView.findViewById(R.id.cardSubTitle);

                        if (e.getSubtitle() != null && !e.getSubtitle().isEmpty()) {
                            subTitleView.setVisibility(View.VISIBLE);
                            subTitleView.setText(e.getSubtitle());
                        } else {
                            subTitleView.setText("");
                            subTitleView.setVisibility(View.GONE);
                            // Without a subtitle the title is limited to two lines.
                            textView.setMaxLines(2);
                        }

                        int size = 0;

                        ImageView imageView = convertView.findViewById(R.id.cardImage);
                        // The image stays visible by default; it is hidden only when there is no
                        // image URL and the message has a single element, so in a row of several
                        // cards an image-less card keeps its image view. getImageUrl must not
                        // return null.
                        imageView.setVisibility(View.VISIBLE);

                        if (!e.getImageUrl().isEmpty()) {
                            imageView.setVisibility(View.VISIBLE);
                            getImageLoader().loadImage(imageView, e.getImageUrl(), null);
                        } else {
                            if (message.getElements().size() == 1) {
                                imageView.setVisibility(View.GONE);
                            }
                        }

                        if (e.getButtons() != null) {
                            // The button count, 0 when the element has no button list; it drives
                            // the gravity below.
                            size = e.getButtons().size();
                        }

                        if (buttonListView instanceof LinearLayout) {
                            ((LinearLayout) buttonListView).setOrientation(LinearLayout.VERTICAL);
                            // A single button is centred horizontally in its card.
                            if (size == 1) {
                                ((LinearLayout) buttonListView).setGravity(Gravity.CENTER_HORIZONTAL);
                            }
                        }

                        if (e.getButtons() != null) {
                            for (Button button : e.getButtons()) {
                                // Each card's buttons share that card's ad flag.
                                buttonListView.addView(getThemedButton(messageView.getContext(), button, isAd));
                            }
                        }

                        // The whole card reacts to taps; its buttons keep their own listeners.
                        convertView.setOnClickListener(new ElementClickListener(convertView, e));

                        // Only the holder at layout position 0 defers: each of its cards is posted
                        // as its own task, which adds the card, restarts the slide-up on the
                        // bubble and moves the bubble back to translationY 0 over the system
                        // animation time. Every other position adds its cards right away.
                        if (getLayoutPosition() == 0) {

                            mHandler.post(() -> {
                                LogUtils.d(TAG, "processed through handler queue");

                                // The lambda captures this iteration's convertView, so each posted
                                // task adds its own card.
                                messageView.addView(convertView);

                                Animation slideUp = AnimationUtils.loadAnimation(ViewUtils.getBaseActivity(bubble), R.anim.slide_up);
                                slideUp.setStartOffset(0);
                                bubble.startAnimation(slideUp);
                                bubble.animate()
                                        .translationY(0)
                                        .setDuration(
                                                Pridatec.getSystemAnimationTime(ViewUtils.getBaseActivity(bubble))
                                        )
                                        .start();
                            });
                        } else {
                            LogUtils.d(TAG, "processed through normal UI thread");
                            messageView.addView(convertView);
                        }

                    } catch (Exception ex) {
                        // A card that throws is logged with the tag "attachment_load_error" and
                        // left out, since addView comes last in the try; the loop carries on with
                        // the next element.
                        LogUtils.e(ViewUtils.getBaseActivity(messageView), TAG, ex.getMessage(), "attachment_load_error");
                    }
                }
            }
        }

        LogUtils.d(TAG, "ending bind for message id: "+message.getId());
    }
}
