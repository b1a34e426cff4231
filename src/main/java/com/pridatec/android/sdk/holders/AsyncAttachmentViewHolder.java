/*
 * Renders an incoming chat message made of card elements, each inflated off the main thread,
 * filled with title, subtitle, image and buttons, and then added to the message view. Each button
 * gets a string tag built from its payload, URL and type, and one click listener reads the tag's
 * prefix to either broadcast a local intent or open a URL in a custom tab. A card with more than
 * one button shows the first in an expansion header and puts the rest in an expandable layout
 * below it. A bind counter ties each delayed inflation result to the bind that asked for it. The
 * field holding the current card's button container is shared between the inflation callback and
 * the layout builders, so the callback must set it before they run.
 */
package com.pridatec.android.sdk.holders;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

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

import expansion.ExpansionHeader;
import expansion.ExpansionLayout;

import expansiongroup.ExpansionLayoutCollection;

import text.StringUtils;

import java.net.URLDecoder;
import java.util.List;

/**
 * Views are looked up once in the constructor, and each bind clears messageView and rebuilds every
 * card from the message's elements.
 */
public class AsyncAttachmentViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {
    private static final String TAG = "AsyncAttachmentViewHolder";
    /**
     * Container the cards are added to; it is also the parent passed to the inflater and the
     * source of the Context used for colors and buttons.
     */
    private ViewGroup messageView;
    private HorizontalScrollView bubble;
    /**
     * Button container of the card being filled, overwritten by each inflation callback;
     * addDynamicLayout and the single-button loop add into whichever card set it last.
     */
    private ViewGroup _buttonListView;
    private ExpansionLayoutCollection expansionsCollection;
    /**
     * A no-argument Handler runs posts on the looper of the thread that built the holder, which is
     * where the cards are attached.
     */
    private Handler mHandler = new Handler();
    /** The binds so far: an inflation finishing after a later bind belongs to an earlier message. */
    private int binds;

    public AsyncAttachmentViewHolder(View itemView) {
        super(itemView);
        if (messageView == null) {
            messageView = itemView.findViewById(R.id.messageView);
        }

        if (bubble == null){
            bubble = itemView.findViewById(R.id.bubble);

            // keep horizontal swipes inside the bubble from being taken over by the pager
            bubble.setOnTouchListener(new View.OnTouchListener() {
                public float rawX;
                // Touch slop read from the activity found for the bubble; a move must exceed this
                // many pixels before interception is blocked again.
                public int mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();
                // the pager's swipe input before this gesture turned it off; given back at its end
                public Boolean pagerInput;
                @Override
                public boolean onTouch(View view, MotionEvent ev) {

                    // The pager lookup and gesture handling run inside this callback, while the
                    // event is current and before the parent decides whether to intercept.
                    ViewPager2 pager = null;
                    ViewGroup group = ViewUtils.getBaseActivity(view).findViewById(R.id.pager);
                    if (group instanceof ViewPager2){
                        pager = (ViewPager2) group;
                    }

                    if (pager != null) {
                        // pagerInput is null at the start of a gesture, so only its first event
                        // records the pager's setting; later events would read the already
                        // disabled value.
                        if (pagerInput == null) pagerInput = pager.isUserInputEnabled();
                        // Input is turned off on every event of the gesture, including UP and
                        // CANCEL, just before those cases restore it.
                        pager.setUserInputEnabled(false);

                        switch (ev.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // On DOWN the parent is told not to intercept, and the start X is
                                // kept for the slop test below.
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = ev.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                rawX = 0;
                                // Gives the pager back the setting recorded at the gesture's first
                                // event and clears it so the next gesture records afresh.
                                pager.setUserInputEnabled(pagerInput);
                                pagerInput = null;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Example: slop 16, down at raw X 100, a move to 120 gives a
                                // distance of 20, which exceeds 16, so the parent is asked again
                                // not to intercept.
                                if(Math.abs(rawX - ev.getRawX()) > mTouchSlop){
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Returning false leaves the event unconsumed, so the scroll view still
                    // scrolls with it.
                    return false;
                }
            });

        }
    }

    /**
     * Reads a dimension already in pixels and multiplies it by density, rounding half up; for
     * example, 10 px at density 2.0 gives 10 * 2.0 + 0.5 = 20.5, which becomes 20.
     */
    private int dp_to_px(Context context, int dimenRes) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(context.getResources().getDimensionPixelSize(dimenRes) * density + 0.5f);
    }

    /**
     * Builds one styled MaterialButton and tags it from the button model. Later tag assignments
     * replace earlier ones, so the last matching rule wins and the click listener acts on that tag
     * alone.
     */
    private android.widget.Button getElementButton(Context context, Button button, boolean isBorderless,
                                    int buttonCount, ViewGroup.LayoutParams lp) {
        MaterialButton testButton = null;
        if (isBorderless) {
            // Borderless buttons use the theme's borderless style with primary text color; others
            // get the normal button tint and white text.
            testButton = new MaterialButton(context,null,R.attr.borderlessButtonStyle);
        }
        else
            testButton = new MaterialButton(messageView.getContext());
        if (lp == null) {
            // Without given params, a lone button fills the width, while several wrap their text;
            // each takes weight 1 in a LinearLayout.
            lp = new LinearLayout.LayoutParams(
                    buttonCount == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            );
        }
        int textColorId = isBorderless ? R.color.colorPrimaryText : R.color.white;
        if (!isBorderless){
            testButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorButtonNormal));
        }
        if (buttonCount > 1)
            testButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen._6sdp);
        testButton.setPadding(horizontalPadding,verticalPadding,horizontalPadding,verticalPadding);
        testButton.setTextColor(ContextCompat.getColorStateList(context, textColorId));
        testButton.setLayoutParams(lp);
        testButton.setText(button.getTitle());
        testButton.setMaxLines(1);
        testButton.setEllipsize(TextUtils.TruncateAt.END);
        testButton.setAllCaps(false);
        testButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._11ssp));
        // A keyed tag is stored apart from the plain tag, so the setTag calls below do not replace
        // it; the click listener reads it back as the action type.
        testButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
        testButton.setIncludeFontPadding(false);
        // Both the TextView and View minimum sizes are zeroed, so the button's size follows its
        // text and padding rather than the style's minimums.
        testButton.setMinWidth(0);
        testButton.setMinHeight(0);
        testButton.setMinimumHeight(0);
        testButton.setMinimumWidth(0);

        // Example: payload "yes" with an empty URL and an ordinary type leaves the tag "text:yes";
        // if a URL is also present, the next rule replaces it with "url:" plus that URL.
        if (!button.getPayload().isEmpty())
            testButton.setTag("text:" + button.getPayload());

        // An element_share button skips the url tag, so the share rule below decides its tag.
        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share"))
            testButton.setTag("url:" + button.getUrl());

        // Only a button with a URL gets a share tag; a share button without one keeps its text
        // tag.
        if (!button.getUrl().isEmpty() && (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_share")
                || button.getType().equalsIgnoreCase("share")))
            testButton.setTag("share:" + button.getUrl());

        // An attachment type replaces any earlier tag, and nothing follows its prefix, since the
        // click only needs to send the chooser broadcast.
        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment"))
            testButton.setTag("attachment:");

        testButton.setOnClickListener(new ButtonClickListener(testButton));
        return testButton;
    }

    @NonNull
    private ExpansionHeader createExpansionHeader(Context context, Button button, boolean isBorderless, int buttonCount) {
        ExpansionHeader expansionHeader = new ExpansionHeader(
                context
        );

        RelativeLayout headerRow = new RelativeLayout(
                context
        );

        expansionHeader.addView(headerRow,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView indicatorView = new AppCompatImageView(
                context
        );

        indicatorView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_expansion_header_indicator_grey_24dp));
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerRow.addView(indicatorView, indicatorParams);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The RelativeLayout params are passed in so getElementButton keeps the start and center
        // rules instead of making LinearLayout params.
        android.widget.Button headerButton = getElementButton(context, button, isBorderless, buttonCount, buttonParams);
        headerRow.addView(headerButton, buttonParams);

        // The image view is registered as the header's indicator, so the header is expected to
        // drive it on expand and collapse.
        expansionHeader.setExpansionHeaderIndicator(indicatorView);
        return expansionHeader;
    }

    @NonNull
    private ExpansionLayout createExpansionLayout(
            Context context,
            List<Button> buttonList,
            boolean isBorderless,
            int buttonCount) {
        ExpansionLayout expansionLayout = new ExpansionLayout(context);

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setGravity(Gravity.START);


        // the first button is shown in the header, the rest go into the expandable part
        int index = 0;
        for (Button element : buttonList) {
            if (index > 0) {
                android.widget.Button button = getElementButton(context, element, isBorderless, buttonCount, null);
                buttonsLayout.addView(button);
            }
            index ++;
        }

        expansionLayout.addView(buttonsLayout);
        return expansionLayout;
    }

    /**
     * Requires a non-empty buttonList, since element 0 becomes the header, and requires
     * _buttonListView to be set already, since both parts are added to it.
     */
    public ExpansionLayout addDynamicLayout(
            Context context,
            List<Button> buttonList,
            boolean isBorderless,
            int buttonCount) {

        ExpansionHeader header = createExpansionHeader(context, buttonList.get(0), isBorderless, buttonCount);

        ExpansionLayout dynamicLayout = createExpansionLayout(context, buttonList, isBorderless, buttonCount);

        header.setExpansionLayout(dynamicLayout);

        // The header is added before the layout, so the expandable buttons appear directly under
        // it in the container.
        _buttonListView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _buttonListView.addView(dynamicLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dynamicLayout;
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        LogUtils.d(TAG, "starting bind");
        LogUtils.d(TAG, "clearing views for id: " + message.getId());

        // Removing the old cards here covers cards already attached, while the bind check below
        // drops cards of the old message that are still being inflated.
        if (messageView != null && messageView.getChildCount() > 0) {
            messageView.removeAllViews();
        }
        // Example: the first bind captures 1; if the holder is bound again before those inflations
        // finish, binds becomes 2, and the first bind's posts see 1 != 2 and add nothing.
        final int bind = ++binds;

        // With no elements or missing views, the message view is left empty after the clearing
        // above.
        if (message.getElements() == null || message.getElements().isEmpty() || bubble == null
                || messageView == null || messageView.getContext() == null) {
            //*** we do nothing on null ***
        } else {
            List<Element> elements = message.getElements();
            // One inflater serves every element of this bind; its callbacks run on the main
            // thread, so they can touch views directly.
            AsyncLayoutInflater mAsyncInflater = new AsyncLayoutInflater(messageView.getContext());
            for (Element element : elements){
                mAsyncInflater.inflate(
                        R.layout.sdp_new_incoming_element_card,
                        messageView,
                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {

                                MaterialCardView cardView = view.findViewById(R.id.cardView);
                                cardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(),
                                        R.color.colorPrimaryBackground));


                                TextView title = view.findViewById(R.id.cardTitle);
                                title.setText(element.getTitle());

                                // Set before any button is built, because addDynamicLayout and the
                                // loop further down add into this field.
                                _buttonListView = view.findViewById(R.id.buttonList);

                                if (_buttonListView == null)
                                    _buttonListView = view.findViewById(R.id.cardViewList);

                                TextView subtitleText = view.findViewById(R.id.cardSubTitle);
                                String subtitle = element.getSubtitle();

                                // The subtitle row is shown only for a non-empty subtitle;
                                // otherwise it is hidden and emptied.
                                if (subtitle != null && !element.getSubtitle().isEmpty()) {
                                    subtitleText.setVisibility(View.VISIBLE);
                                    subtitleText.setText(element.getSubtitle());
                                } else {
                                    subtitleText.setText("");
                                    subtitleText.setVisibility(View.GONE);
                                    // Without a subtitle, the title may use a second line in the
                                    // space freed.
                                    title.setMaxLines(2);
                                }

                                ImageView cardImage = view.findViewById(R.id.cardImage);
                                cardImage.setVisibility(View.VISIBLE);

                                if (element.getImageUrl() == null) return; // no image url: the card is skipped, as in the other card holders
                                if (!element.getImageUrl().isEmpty()){
                                    cardImage.setVisibility(View.VISIBLE);
                                    AsyncAttachmentViewHolder.this.getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                                } else {
                                    // An empty image URL hides the image only when the message has
                                    // a single card; with several cards, the image view stays
                                    // visible but empty.
                                    if (message.getElements().size() == 1){
                                        cardImage.setVisibility(View.GONE);
                                    }
                                }

                                // A null button list counts as zero, so the card gets no buttons
                                // and plain card click handling.
                                int buttonCount = 0;
                                if (element.getButtons() != null)
                                    buttonCount = element.getButtons().size();

                                if (_buttonListView instanceof LinearLayout){
                                    LinearLayout buttonLinearListView = (LinearLayout) _buttonListView;
                                    buttonLinearListView.setOrientation(LinearLayout.VERTICAL);

                                    // A single button is centered, matching the full-width params
                                    // getElementButton gives when the count is 1.
                                    if (buttonCount == 1){
                                        buttonLinearListView.setGravity(Gravity.CENTER_HORIZONTAL);
                                    }
                                }

                                // More than one button goes into a header with an expandable
                                // remainder, and a card click on such a card can expand it.
                                if (buttonCount > 1){
                                    expansionsCollection = new ExpansionLayoutCollection();
                                    ExpansionLayout expansionLayout = addDynamicLayout(messageView.getContext(), element.getButtons(),  true, buttonCount);
                                    expansionLayout.addOnExpansionChangedListener(new ExpansionLayout.OnExpansionChangedListener() {
                                        @Override
                                        public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                                            LogUtils.d(TAG, "on expanded: " + expanded);
                                        }
                                    });
                                    expansionsCollection.add(expansionLayout);

                                    view.setOnClickListener(new ElementClickListener(view,element,expansionLayout));
                                } else {
                                    // Zero or one button is added straight into the container,
                                    // borderless, with no expansion.
                                    if (element.getButtons() != null) {
                                        for (Button button : element.getButtons()) {
                                            _buttonListView.addView(getElementButton(messageView.getContext(), button, true, buttonCount, null));
                                        }
                                    }

                                    view.setOnClickListener(new ElementClickListener(view,element,null));
                                }

                                // The inflater does not attach the view to the given parent, so
                                // the card is added here. The post defers that until after this
                                // callback returns; by then the holder may show another message.
                                mHandler.post(() -> {
                                    if (bind == binds) {
                                        parent.addView(view);
                                    }
                                });

                            }
                        }
                );
            }
        }
        LogUtils.d(TAG, "ending bind");
    }

    public interface ShareButtonListener {
        void onShareClick(String url);
    }

    /**
     * Handles a tap on a whole card: the element's action URL takes priority, and otherwise a
     * multi-button card is expanded.
     */
    public class ElementClickListener implements View.OnClickListener {

        private Element element;
        private View view;
        private ExpansionLayout expansionLayout;

        public ElementClickListener(View view,Element element, ExpansionLayout expansionLayout){
            super();
            this.view = view;
            this.element = element;
            this.expansionLayout = expansionLayout;
        }

        @Override
        public void onClick(View view) {
            // A non-empty action URL opens in a custom tab for the activity found from the tapped
            // view.
            if (this.element != null && this.element.getActionUrl() != null && !this.element.getActionUrl().isEmpty()){
                String url = this.element.getActionUrl();
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(view))
                        .open(view, url, false);
            } else {
                // Expands only when a layout exists, which happens only for cards with more than
                // one button; every other tap is just logged.
                if (this.element.getButtons() != null && this.element.getButtons().size() > 1 && expansionLayout != null) {
                    expansionLayout.setExpanded(true);
                } else {
                    LogUtils.d(TAG, "skipping any non relevant click");
                }
            }
        }
    }

    /**
     * Reads the plain tag set by getElementButton and acts on its prefix; the stored button
     * supplies the Context for broadcasts and toasts.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button){
            super();
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button button = (android.widget.Button)v;
            // A button with no plain tag does nothing when clicked.
            if ( button.getTag() == null )
                return;

            // Prefixes are tested in a fixed order, and each is split off with the same text.
            // "text:yes" splits to ["", "yes"]; a text value that itself contains "text:" is sent
            // whole. Another value that contains its prefix gives more than two parts and is ignored.
            if (button.getTag().toString().startsWith("text:")){
                String[] temp = button.getTag().toString().split("text:", 2);
                if (temp.length == 2){
                    try{
                        // Sends a local "send.message" broadcast carrying the visible label as
                        // text and the tag's remainder as payload.
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", button.getText().toString());
                        intent.putExtra("payload", temp[1]);

                        String actionType = "";
                        if (button.getTag(R.id.ACTION_TYPE_KEY) != null) {
                            actionType = String.valueOf(button.getTag(R.id.ACTION_TYPE_KEY));
                        }

                        // Buttons from getElementButton always carry "postback" under the action
                        // key, so those clicks include an action_type extra.
                        if (!StringUtils.isEmpty(actionType)){
                            intent.putExtra("action_type", actionType);
                        }

                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else if (button.getTag().toString().contains("url:")){
                String[] temp = button.getTag().toString().split("url:");
                if (temp.length == 2){
                    try{
                        LogUtils.d("AttachmentViewHolder", temp[1]);
                        // URL decoding turns percent escapes into characters and "+" into a space;
                        // a decoding or opening failure shows a toast naming the button.
                        String url = URLDecoder.decode(temp[1], "UTF-8");

                        ChromeTabUtils.getInstance(ViewUtils
                                .getBaseActivity(this.button))
                                .open(v, url, false);
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(this.button.getContext(),
                                "Error happened in loading the " + button.getText(),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }  else if (button.getTag().toString().contains("share:")){
                String[] temp = button.getTag().toString().split("share:");
                if (temp.length == 2){
                    try{
                        // Decoded the same way as the url case and sent as the "url" extra of a
                        // local "message.share" broadcast.
                        String url = URLDecoder.decode(temp[1], "UTF-8");
                        Intent intent = new Intent("message.share");
                        intent.putExtra("url", url);
                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(this.button.getContext(),
                                "Error happened in loading the " + button.getText(),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else if (button.getTag().toString().contains("attachment:")){

                // The attachment chooser broadcast carries no extras, because the tag holds
                // nothing after its prefix.
                Intent intent = new Intent("attachment.chooser");
                LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
            }
        }

    }

}
