/*
 * Renders a message's elements as a horizontally scrolling row of cards, each with a title, an
 * optional subtitle, an image and action buttons, and routes taps on those buttons and cards.
 * onBind clears earlier cards and pending posts, then inflates one card per element. For each card
 * it sets the shared _buttonListView to that card's button container before any button is added,
 * and addDynamicLayout relies on that order. With more than one button, the first sits in an
 * expansion header and the rest go in a collapsible layout below it; otherwise buttons go straight
 * into the container. Each button's action is stored as a prefixed string tag, which
 * ButtonClickListener reads back to send a local broadcast or open a url.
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
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import expansion.ExpansionHeader;
import expansion.ExpansionLayout;
import expansiongroup.ExpansionLayoutCollection;

import text.StringUtils;

import java.net.URLDecoder;
import java.util.List;

public class AttachmentViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {


    private static final String TAG = AttachmentViewHolder.class.getSimpleName();

    /**
     * Horizontal scroller that holds the cards; it is the target of the touch listener and of the
     * slide-up animation for the first row.
     */
    private HorizontalScrollView bubble;

    /**
     * Button container of the card currently being built. onBind reassigns it for each element and
     * addDynamicLayout writes into it, so it stays null until a bind with elements reaches that
     * point.
     */
    private ViewGroup _buttonListView;

    /**
     * Container inside the bubble that receives the inflated cards; it is emptied at the start of
     * each bind that has elements.
     */
    private ViewGroup messageView;

    /**
     * Holds the expansion layout of the most recent multi-button card only.
     */
    private ExpansionLayoutCollection expansionsCollection;

    /**
     * Created with the looper of the thread that builds the holder. It queues the deferred card
     * adds for position 0, and all its pending work is dropped at each new bind.
     */
    private Handler mHandler = new Handler();

    public AttachmentViewHolder(View itemView) {

        super(itemView);

        if (messageView == null) {
            messageView = itemView.findViewById(R.id.messageView);
        }

        if (bubble == null) {
            bubble = itemView.findViewById(R.id.bubble);

            // The listener's state lasts across gestures; rawX and pagerInput are reset on up or
            // cancel, so each gesture starts fresh.
            bubble.setOnTouchListener(new View.OnTouchListener() {
                // Distance in pixels a finger must move before it counts as a drag, read once from
                // the hosting activity's configuration.
                private int mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();
                private float rawX;
                // the pager's swipe input before this gesture turned it off; given back at its end
                private Boolean pagerInput;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only when the hosting activity has a ViewPager2 with id pager;
                    // otherwise the event passes through untouched. The pager's swipe input is
                    // switched off while a gesture reaches the bubble.
                    ViewGroup pager = ViewUtils.getBaseActivity(v).findViewById(R.id.pager);
                    ViewPager2 parent = null;
                    if (pager instanceof ViewPager2) {
                        parent = (ViewPager2) pager;
                    }
                    if (parent != null) {
                        // Read only on the first event of a gesture, before the next line turns
                        // input off, so the value restored at the end is the pre-gesture one and
                        // not false.
                        if (pagerInput == null) pagerInput = parent.isUserInputEnabled();
                        parent.setUserInputEnabled(false);
                        int action = event.getActionMasked();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Stops the bubble's ancestors from intercepting the rest of this
                                // gesture, so the horizontal scroll stays with the cards.
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = event.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);

                                break;
                            case MotionEvent.ACTION_MOVE:
                                float currentX = event.getRawX();

                                // Example: with a slop of 8 px and a down at x=100, a move to
                                // x=109 differs by 9 and repeats the request; a move to x=105 does
                                // not.
                                if (Math.abs(rawX - currentX) > mTouchSlop) {
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                // Cancel is handled like up, so an interrupted gesture still gives
                                // back interception and the pager's saved input state.
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                rawX = 0;
                                parent.setUserInputEnabled(pagerInput);
                                pagerInput = null;

                                break;
                        }
                    }

                    // Returning false leaves the event unconsumed, so the scroll view's own touch
                    // handling still runs.
                    return false;
                }
            });
        }

    }

    /**
     * Builds the header row with the button pinned to the start and the indicator image to the
     * end, both centred vertically.
     */
    @NonNull
    private ExpansionHeader createExpansionHeader(Context context, Button button, boolean isCard, int numOfButtons) {
        ExpansionHeader header = new ExpansionHeader(context);

        RelativeLayout headerRow = new RelativeLayout(context);

        header.addView(headerRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView imageView = new AppCompatImageView(context);

        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expansion_header_indicator_grey_24dp));

        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgParam.addRule(RelativeLayout.ALIGN_PARENT_END);
        imgParam.addRule(RelativeLayout.CENTER_VERTICAL);

        headerRow.addView(imageView, imgParam);

        RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParam.addRule(RelativeLayout.ALIGN_PARENT_START);
        btnParam.addRule(RelativeLayout.CENTER_VERTICAL);

        // The same RelativeLayout params are passed in, so getElementButton keeps them instead of
        // making LinearLayout params, and the button stays pinned to the start.
        headerRow.addView(getElementButton(context, button, isCard, numOfButtons, btnParam), btnParam);

        // Registers the grey arrow image as the header's indicator view.
        header.setExpansionHeaderIndicator(imageView);
        return header;
    }

    /**
     * Builds the collapsible part of a multi-button card as a vertical column of the remaining
     * buttons. Each button is made with null params, so getElementButton gives it weight 1 and,
     * since numOfButtons is above one, wrap-content width.
     */
    @NonNull
    private ExpansionLayout createExpansionLayout(Context c, List<Button> buttons, boolean isCard, int numOfButtons) {
        ExpansionLayout expansionLayout = new ExpansionLayout(c);
        // the first button is shown in the header, the rest go here

        LinearLayout contentRow = new LinearLayout(c);
        contentRow.setOrientation(LinearLayout.VERTICAL);
        contentRow.setGravity(Gravity.START);

        // The counter only skips index 0: for three buttons, the second and third are added here
        // and the first is left to the header.
        int count = 0;
        for (Button button :
                buttons) {
            if (count > 0) {
                contentRow.addView(getElementButton(c, button, isCard, numOfButtons, null));
            }
            count++;
        }
        expansionLayout.addView(contentRow);
        return expansionLayout;
    }

    private int dp_to_px(Context context, int dimenRes) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (context.getResources().getDimensionPixelSize(dimenRes) * scale + 0.5f);
    }

    /**
     * Builds one MaterialButton for a model button and encodes its click action into the view's
     * plain tag as prefix:value. The tag assignments below overwrite each other in order, so when
     * a button matches several, the later one wins: attachment over share over url over text.
     * getPayload, getUrl and getType must be non-null, since isEmpty and equalsIgnoreCase are
     * called on them directly.
     */
    private android.widget.Button getElementButton(Context c, Button button, boolean isCard, int numOfButtons, ViewGroup.LayoutParams tableParams) {
        MaterialButton view;
        if (isCard) {
            // Card buttons use the borderless style from the theme attribute and keep its
            // background; other buttons get the normal-button tint below.
            view = new MaterialButton(c, null, R.attr.borderlessButtonStyle);
        } else {
            view = new MaterialButton(messageView.getContext());
        }

        // Caller-given params take priority. Null means a plain column entry: a single button
        // fills the width, several buttons wrap their text, and each gets weight 1.
        ViewGroup.LayoutParams params = tableParams;
        if (params == null) {
            params = new LinearLayout.LayoutParams(numOfButtons == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }

        int textColorResId = R.color.white;
        if (isCard) {
            textColorResId = R.color.colorPrimaryText;
        }

        if (!isCard) {
            view.setBackgroundTintList(ContextCompat.getColorStateList(c, R.color.colorButtonNormal));
        }

        // With several buttons the text is aligned to the start, so a column of them lines up at
        // the leading edge.
        if (numOfButtons > 1) {
            view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        int horizontalPadding = c.getResources().getDimensionPixelSize(R.dimen._2sdp);
        int verticalPadding = c.getResources().getDimensionPixelSize(R.dimen._6sdp);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        view.setTextColor(ContextCompat.getColorStateList(c, textColorResId));
        view.setLayoutParams(params);
        view.setText(button.getTitle());
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setAllCaps(false);
        // The size is given in raw pixels because getDimensionPixelSize has already applied
        // density; passing it as sp would scale it a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimensionPixelSize(R.dimen._11ssp));
        // Kept under its own key, apart from the plain tag that the lines below overwrite;
        // ButtonClickListener sends it as action_type.
        view.setTag(R.id.ACTION_TYPE_KEY, "postback");
        view.setIncludeFontPadding(false);
        // Clears the minimum width and height at both the TextView and View level, so buttons
        // shrink to their text and padding.
        view.setMinWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setMinimumWidth(0);


        if (!button.getPayload().isEmpty()) {
            view.setTag("text:" + button.getPayload());
        }

        // Replaces the text tag, so a button with both a payload and a url acts as a link;
        // element_share buttons skip this step.
        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
            view.setTag("url:" + button.getUrl());
        }

        // Only a button with a url gets the share tag; a share button without one keeps its text
        // tag.
        if (!button.getUrl().isEmpty() &&
             (!button.getType().isEmpty() &&
                (button.getType().equalsIgnoreCase("element_share")) || (button.getType().equalsIgnoreCase("share")))) {
            view.setTag("share:" + button.getUrl());
        }

        if (!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_attachment")) {
            // Replaces any earlier tag; the value part is left empty because the click only asks
            // for the attachment chooser.
            view.setTag("attachment:");
        }

        view.setOnClickListener(new ButtonClickListener(view));
        return view;
    }

    /**
     * Adds a header for the first button and a collapsible layout for the rest to the current
     * card's button container, header first so the layout sits below it, and returns the layout
     * for listener wiring. The list must be non-empty, since get(0) is read, and onBind must
     * already have set _buttonListView for this card.
     */
    public ExpansionLayout addDynamicLayout(Context context, List<Button> buttons, boolean isCard, int numOfButtons) {
        ExpansionHeader header = createExpansionHeader(context, buttons.get(0), isCard, numOfButtons);
        ExpansionLayout expansionLayout = createExpansionLayout(context, buttons, isCard, numOfButtons);
        header.setExpansionLayout(expansionLayout);

        _buttonListView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _buttonListView.addView(expansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return expansionLayout;
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        LogUtils.d(TAG, "starting bind for message id: " + message.getId());

        // Nothing is rebuilt when the message has no elements or the views are missing, and in
        // that case the cards already in messageView stay in place.
        if (message.getElements() != null && !message.getElements().isEmpty() && bubble != null &&
                messageView != null && messageView.getContext() != null) {

            List<Element> elements = message.getElements();

            // The holder is reused for other messages, so cards from an earlier bind are removed
            // first, with those still waiting in the handler's queue.
            if(messageView != null && messageView.getChildCount() > 0) {
                messageView.removeAllViews();
            }
            mHandler.removeCallbacksAndMessages(null);

            LayoutInflater inflater = LayoutInflater.from(messageView.getContext());

            for (Element element : elements) {

                // Inflated with attachToRoot false, so the card gets messageView's layout params
                // but is added only at the end of the try block, either directly or through the
                // handler.
                View view = inflater.inflate(R.layout.sdp_new_incoming_element_card,
                                messageView, false);

                try {
                    ExpansionLayout expansionLayout = null;

                    com.google.android.material.card.MaterialCardView cardView = view.findViewById(R.id.cardView);
                    cardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorPrimaryBackground));

                    TextView elementTitle = view.findViewById(R.id.cardTitle);

                    elementTitle.setText(element.getTitle());

                    // Sets the shared container before any button is built; a layout without
                    // buttonList falls back to cardViewList.
                    _buttonListView = view.findViewById(R.id.buttonList);
                    if (_buttonListView == null) {
                        _buttonListView = view.findViewById(R.id.cardViewList);
                    }

                    TextView subTitle = view.findViewById(R.id.cardSubTitle);

                    if (element.getSubtitle() == null || element.getSubtitle().isEmpty()) {
                        subTitle.setText("");
                        subTitle.setVisibility(View.GONE);
                        // Without a subtitle, the title is allowed two lines.
                        elementTitle.setMaxLines(2);
                    } else {
                        subTitle.setVisibility(View.VISIBLE);
                        subTitle.setText(element.getSubtitle());
                    }

                    ImageView imageView = view.findViewById(R.id.cardImage);
                    imageView.setVisibility(View.VISIBLE);

                    // A non-empty url is loaded. Without one, the image is hidden only when the
                    // message has a single card, so in a multi-card row an image-less card keeps
                    // its image view visible. getImageUrl must be non-null.
                    if (!element.getImageUrl().isEmpty()) {
                        imageView.setVisibility(View.VISIBLE);
                        getImageLoader().loadImage(imageView, element.getImageUrl(), null);
                    } else if(message.getElements().size() == 1){
                        imageView.setVisibility(View.GONE);
                    }

                    // A null button list counts as zero buttons, which takes the direct branch
                    // below and adds nothing.
                    int numOfButtons = 0;

                    if (element.getButtons() != null) {
                        numOfButtons = element.getButtons().size();
                    }

                    if (_buttonListView instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) _buttonListView;
                        layout.setOrientation(LinearLayout.VERTICAL);

                        // A single button is centred, and with the MATCH_PARENT width from
                        // getElementButton it fills the row.
                        if (numOfButtons == 1) {
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                        }
                    }

                    // With more than one button, isCard true gives borderless buttons, and the
                    // first button goes in the header while the rest are collapsible.
                    if (numOfButtons > 1) {

                        // A fresh collection is made for each such element.
                        expansionsCollection = new ExpansionLayoutCollection();

                        expansionLayout = addDynamicLayout(messageView.getContext(), element.getButtons(), true, numOfButtons);

                        // The listener only logs the new state.
                        expansionLayout.addOnExpansionChangedListener(new ExpansionLayout.OnExpansionChangedListener() {
                            @Override
                            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                                LogUtils.d(TAG, "on expanded: " + expanded);
                            }
                        });

                        expansionsCollection.add(expansionLayout);
                    } else {
                        if (element.getButtons() != null) {
                            for (Button button : element.getButtons()) {
                                _buttonListView.addView(getElementButton(messageView.getContext(), button, true, numOfButtons, null));
                            }
                        }
                    }

                    // expansionLayout is still null unless the element had more than one button,
                    // so ElementClickListener can expand only multi-button cards.
                    view.setOnClickListener(new ElementClickListener(view, element, expansionLayout));

                    // Only the row at adapter position 0 defers the add to the handler and slides
                    // the bubble up. Each runnable runs after onBind returns, and one is posted
                    // per card, so the animation restarts for each card.
                    if (getLayoutPosition() == 0) {
                        mHandler.post(() -> {
                            LogUtils.d(TAG, "processed through handler queue");
                            messageView.addView(view);
                            Animation slideUp = AnimationUtils.loadAnimation(ViewUtils.getBaseActivity(bubble), R.anim.slide_up);
                            slideUp.setStartOffset(0);
                            bubble.startAnimation(slideUp);
                            // Also animates translationY back to 0 over the system animation
                            // duration.
                            bubble.animate().translationY(0).setDuration(Pridatec.getSystemAnimationTime(ViewUtils.getBaseActivity(bubble))).start();
                        });
                    } else {
                        LogUtils.d(TAG, "processed through normal UI thread");
                        messageView.addView(view);
                    }
                }catch (Exception e) {
                    // Any failure while building a card is logged and that card is dropped, since
                    // the add is the last step of the try block; the loop moves on to the next
                    // element.
                    LogUtils.e(ViewUtils.getBaseActivity(messageView), TAG, e.getMessage(), "attachment_load_error");
                }
            }
        }
        LogUtils.d(TAG, "ending bind for message id: " + message.getId());
    }

    public interface ShareButtonListener {
        void onShareClick(String url);
    }

    /**
     * Dispatches a button tap by the prefix of the tapped view's plain tag. text: is matched with
     * startsWith, the others with contains and in the order url, share, attachment, so a tag whose
     * value holds url: goes to the url branch. A view with no tag does nothing.
     */
    public class ButtonClickListener implements View.OnClickListener {

        /**
         * Button given at construction; its context is used for broadcasts, toasts and starting
         * activities, while the tag and label are read from the clicked view.
         */
        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button button = (android.widget.Button) v;
            if (button.getTag() != null) {
                if (button.getTag().toString().startsWith("text:")) {
                    // Limit 2 keeps later occurrences inside the payload: text:a:text:b splits
                    // into an empty string and a:text:b.
                    String[] action = button.getTag().toString().split("text:", 2);
                    if (action.length == 2) {
                        try {
                            Intent intent = new Intent("send.message");
                            // text carries the button's visible label, and payload the hidden
                            // value from the tag.
                            intent.putExtra("text", button.getText().toString());
                            intent.putExtra("payload", action[1]);
                            String actionType = "";
                            if (button.getTag(R.id.ACTION_TYPE_KEY) != null) {
                                actionType = String.valueOf(button.getTag(R.id.ACTION_TYPE_KEY));
                            }
                            // action_type is added only when actionType is not empty.
                            if (!StringUtils.isEmpty(actionType)) {
                                intent.putExtra("action_type", actionType);
                            }
                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this app process get it.
                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (button.getTag().toString().contains("url:")) {
                    // Split without a limit: a value that itself contains url: gives more than two
                    // parts, and the tap is ignored.
                    String[] action = button.getTag().toString().split("url:");

                    if (action.length == 2) {
                        try {
                            LogUtils.d("AttachmentViewHolder", action[1]);
                            String url = action[1];

                            // Percent-decoding turns %xx escapes back into characters and + into
                            // spaces.
                            url = URLDecoder.decode(url, "UTF-8");

                            //for pridatec.com/_c/ and pridatec.com/b/ links the target is taken from the url parameter
                            if((url.contains("pridatec.com/_c/") || url.contains("pridatec.com/b/")) && url.contains("utm_source=messengerx.io")) {
                                // Example: after decoding, ...?url=T?utm_source=X&more splits on &
                                // to keep the first parameter, then on url= to take
                                // T?utm_source=X, which is decoded once more. The exact query
                                // tested above is then replaced by .json, so a target ending
                                // /page?utm_source=X becomes /page.json. A url with no url= part
                                // makes index 1 throw, which lands in the catch below.
                                String[] separateParams = url.split("&");
                                separateParams = separateParams[0].split("url=");
                                separateParams[1] =  URLDecoder.decode(separateParams[1], "UTF-8");
                                separateParams[1] = separateParams[1].replace("?utm_source=messengerx.io", ".json");

                                // The extracted target is handed to AbstractViewActivity as the
                                // url extra.
                                Intent intent = new Intent(this.button.getContext(), AbstractViewActivity.class);
                                intent.putExtra("url", separateParams[1]);
                                this.button.getContext().startActivity(intent);
                            } else {
                                // Every other decoded url opens through ChromeTabUtils.
                                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(this.button)).open(v, url, false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Decode errors, a missing url= part or a failed start all end here
                            // with a short toast naming the button.
                            Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else if (button.getTag().toString().contains("share:")) {
                    String[] action = button.getTag().toString().split("share:");

                    if (action.length == 2) {
                        try {
                            String url = action[1];

                            url = URLDecoder.decode(url, "UTF-8");

                            // The decoded url goes out as the url extra of a local message.share
                            // broadcast for a receiver elsewhere to handle.
                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", url);
                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else if (button.getTag().toString().contains("attachment:")) {
                    // Sends an attachment.chooser broadcast with no extras; the tag's value part
                    // is not read.
                    Intent intent = new Intent("attachment.chooser");
                    LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Handles taps on a whole card. A non-empty action url takes precedence. Otherwise, a card
     * with more than one button and an expansion layout expands it.
     */
    public class ElementClickListener implements View.OnClickListener {

        private View view;
        private Element element;
        private ExpansionLayout expansionLayout;

        public ElementClickListener(View view, Element element, ExpansionLayout expansionLayout) {
            this.view = view;
            this.element = element;
            this.expansionLayout = expansionLayout;
        }

        @Override
        public void onClick(View v) {
            if (element != null && element.getActionUrl() != null &&
                            !element.getActionUrl().isEmpty()) {
                String actionUrl = element.getActionUrl();
                // Opened through openWithAbstract rather than the open call used for button links.
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, actionUrl, false);
            } else if (element != null && element.getButtons() != null && element.getButtons().size() > 1 &&
                            expansionLayout != null) {
                try {
                    // This only ever expands, so tapping an already expanded card leaves it open.
                    expansionLayout.setExpanded(true);
                    // The analytics event is sent only when isExpanded() returns true after that call.
                    // Failures are logged, not rethrown.
                    if (expansionLayout.isExpanded()) {
                        FirebaseAnalyticsHelper.getInstance(ViewUtils.getBaseActivity(v)).sendEvent("user_element_toogle", null);
                    }
                } catch (Exception e) {
                    LogUtils.e(ViewUtils.getBaseActivity(v), TAG, "error while toggling the element", "toggle_element_error");
                }
            } else {
                LogUtils.d(TAG, "skipping any non relevant click");
            }
        }
    }
}
