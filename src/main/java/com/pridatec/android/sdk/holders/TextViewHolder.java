/*
 * Shows an incoming chat text message with a status marker and a column of reply buttons built
 * from the message model. The constructor wires taps on the text, bubble and time to click(),
 * which resends the message only when onBind has stored a payload tag. It also adds a long press
 * that copies the text with a via line to the clipboard. onBind sets links, colours and the
 * sender's status marker, and rebuilds the buttons, each holding its model Button in a
 * ButtonClickListener. Depending on the button type, a click broadcasts a postback, opens a web
 * link, or shows a single- or multi-choice dialog whose confirmed options are appended to the
 * button payload and broadcast.
 */
package com.pridatec.android.sdk.holders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.stfalcon.chatkit.messages.MessageHolders;

import text.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class TextViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    private final String TAG = "TextViewHolder";
    public ViewGroup textButtonView;
    public TextView messageText;
    /**
     * Indices checked in the current select dialog. Each button click replaces it with a new list,
     * so selections from an earlier dialog do not carry over.
     */
    private ArrayList<Integer> mSelectedItems;

    public TextViewHolder(View itemView) {
        super(itemView);
        textButtonView = itemView.findViewById(R.id.textButtonView);
        messageText = itemView.findViewById(R.id.messageText);
        // The same resend handler is bound to the text, the bubble and the time, so a tap on any
        // part of the message acts alike.
        messageText.setOnClickListener(v -> click(v));
        bubble.setOnClickListener(v -> click(v));
        time.setOnClickListener(v -> click(v));

        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) messageText.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String message = messageText.getText().toString();

                Activity activity = ViewUtils.getBaseActivity(v);
                // The default brand for the signature. Inside a SingleBotActivity with a bot, a
                // slash and the bot name in lower case are added, e.g. a bot named Helper adds
                // /helper.
                String brand = "chatapp.example";
                if (activity instanceof SingleBotActivity) {
                    SingleBotActivity singleBotActivity = (SingleBotActivity) activity;
                    if (singleBotActivity.getBot() != null) {
                        brand = "chatapp.example" + "/" + singleBotActivity.getBot().getName().toLowerCase();
                    }
                }

                // The copied text is the message, a line holding two dashes, then via and the
                // brand.
                message += "\n--\nvia " + brand;

                ClipData clip = ClipData.newPlainText("text", message);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(ViewUtils.getBaseActivity(v), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Message copied");
                // Returning true consumes the long press, so the click listener set above does not
                // also fire and resend.
                return true;
            }
        });

    }

    private void click(View view) {
        // Resends only when a payload tag is present. onBind sets that tag only for messages whose
        // author is the current sender, and clears it for others.
        if (messageText.getTag() != null && !messageText.getTag().toString().isEmpty()) {
            Intent intent = new Intent("send.message");
            intent.putExtra("text", messageText.getText().toString());
            intent.putExtra("payload", messageText.getTag().toString());

            // The action type is always prev_message here.
            String actionType = "prev_message";
            if (!StringUtils.isEmpty(actionType)) {
                intent.putExtra("action_type", actionType);
            }

            LocalBroadcastManager.getInstance(view.getContext())
                    .sendBroadcast(intent);
        }
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        // Linkify works on the text the view holds at this point, so it follows super.onBind. Web,
        // email, phone and map addresses become tappable spans.
        Linkify.addLinks(messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

        Drawable backgroundDrawable = ((ViewGroup) bubble).getBackground();
        // The tint is applied only when the bubble has a background, and it is reapplied on every
        // bind.
        if (backgroundDrawable != null) {
            DrawableCompat.setTintList(backgroundDrawable,
                    ContextCompat.getColorStateList(((ViewGroup) bubble).getContext(), R.color.colorPrimaryBackground));
        }

        messageText.setTextColor(ContextCompat.getColorStateList(messageText.getContext(), R.color.colorPrimaryText));

        time.setVisibility(View.VISIBLE);

        // Author and sender ids are compared ignoring case; a null author counts as not the
        // sender.
        if (message.getAuthor() != null && message.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId())) {
            messageText.setTag(message.getPayload());

            // Status codes map to markers: 0 sending, 1 sent, -1 pending and -2 error, as the log
            // labels say. Any other status leaves time with the text it already holds.
            if (message.getStatus() == 0) {
                LogUtils.d("textview_holder", "setting sending");
                time.setText("\u231b");
            } else if (message.getStatus() == 1) {
                LogUtils.d("textview_holder", "setting sent");
                time.setText("\u2705\ufe0f");
            } else if (message.getStatus() == -1) {
                LogUtils.d("textview_holder", "setting pending");
                time.setText("\ufe0f\u23f2\ufe0f");
            } else if (message.getStatus() == -2) {
                LogUtils.d("textview_holder", "setting error");
                time.setText("\ufe0f\u26d4");
            }
        } else {
            messageText.setTag(null);
            LogUtils.w(TAG, "no status required for incoming message");
        }

        if (textButtonView != null) {
            // Buttons are rebuilt from scratch on each bind, so buttons left in a recycled holder
            // are removed first.
            textButtonView.removeAllViews();
        }

        if (textButtonView != null && message.getButtons() != null && !message.getButtons().isEmpty()) {
            LinearLayout buttonLayout = new LinearLayout(textButtonView.getContext());
            buttonLayout.setTag(message.getId());

            textButtonView.setVisibility(View.VISIBLE);
            int count = 0;
            for (final Button item : message.getButtons()) {
                MaterialButton materialButton = new MaterialButton(textButtonView.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;

                // The _10sdp dimension is resolved to whole pixels and used as the padding on all
                // four sides.
                int sdp = textButtonView.getContext().getResources().getDimensionPixelSize(R.dimen._10sdp);
                materialButton.setPadding(sdp, sdp, sdp, sdp);
                materialButton.setBackgroundTintList(ContextCompat.getColorStateList(textButtonView.getContext(), R.color.colorButtonNormal));
                materialButton.setTextColor(ContextCompat.getColorStateList(textButtonView.getContext(), R.color.white));
                materialButton.setLayoutParams(params);
                materialButton.setGravity(Gravity.CENTER);
                materialButton.setText(item.getTitle());
                materialButton.setAllCaps(false);
                // The tag holds the button's position, 0 for the first. The listener parses it as
                // an int; if parsing fails, its catch swallows the error.
                materialButton.setTag(count);
                // Each listener keeps its own model Button, so a click needs no lookup by
                // position.
                materialButton.setOnClickListener(new ButtonClickListener(item));
                // Minimums are cleared through both the TextView and the View setters, so a button
                // can shrink to its text plus padding.
                materialButton.setMinWidth(0);
                materialButton.setMinHeight(0);
                materialButton.setMinimumHeight(0);
                materialButton.setMinimumWidth(0);

                count += 1;
                textButtonView.addView(materialButton);
            }
        }
    }

    /**
     * Handles a reply button by its model type. postback and web_url act and return at once;
     * otherwise a non-empty option list builds a dialog, which is shown only for the choice and
     * select types. Any exception, such as a bad URL escape or a non-numeric tag, is caught and
     * only printed.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private Button button;

        public ButtonClickListener(Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button view = (android.widget.Button) v;
            mSelectedItems = new ArrayList<>();
            if (view.getTag() != null) {
                try {
                    int position = Integer.parseInt(String.valueOf(view.getTag()));
                    if (button.getType().equalsIgnoreCase("postback")) {
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", button.getTitle());
                        intent.putExtra("payload", button.getPayload());
                        // Unlike a text resend, a postback sends the button's own title and
                        // payload.
                        intent.putExtra("action_type", "postback");

                        LocalBroadcastManager.getInstance(view.getContext())
                                .sendBroadcast(intent);
                        return;
                    }

                    if (button.getType().equalsIgnoreCase("web_url")) {
                        // The URL is percent-decoded, with plus signs becoming spaces, before it
                        // is opened.
                        String decodedUrl = URLDecoder.decode(button.getUrl(), "UTF-8");
                        ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(view))
                                .open(v, decodedUrl, false);
                        return;
                    }
                    if (button.getOptions() != null && !button.getOptions().isEmpty()) {
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext())
                                .setTitle(messageText.getText());

                        // Options are deduplicated by title, keeping the first occurrence. Titles
                        // A, B, A give the list A, B, with uniqueOptions holding the first and
                        // second Option; dialog indexes refer to these lists.
                        List<String> options = new ArrayList<>();
                        List<Option> uniqueOptions = new ArrayList<>();
                        for (Option option : button.getOptions()) {
                            if (!options.contains(option.getTitle())) {
                                options.add(option.getTitle());
                                uniqueOptions.add(option);
                            }
                        }

                        if (button.getType().equalsIgnoreCase("choice")) {
                            // Single choice starts with the first item checked, so Confirm without
                            // a tap picks index 0.
                            alertDialog.setSingleChoiceItems(options.toArray(new String[]{}), 0, null);
                            alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The checked position indexes options, and therefore
                                    // uniqueOptions as well.
                                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    LogUtils.d(TAG, "Ok pressed - " + selectedPosition);

                                    if (button.getOptions() != null && button.getOptions().size() >= selectedPosition) {
                                        Option option = uniqueOptions.get(selectedPosition);
                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", option.getTitle());
                                        // The payload is the button payload followed directly by
                                        // the option payload, e.g. COLOR_ and RED give COLOR_RED;
                                        // the option's title becomes the text.
                                        intent.putExtra("payload", button.getPayload() + option.getPayload());
                                        LocalBroadcastManager.getInstance(view.getContext())
                                                .sendBroadcast(intent);
                                    }
                                }
                            });

                            alertDialog.show();
                        }

                        if (button.getType().equalsIgnoreCase("select")) {
                            // All items start unchecked.
                            boolean[] defaults = new boolean[options.size()];
                            alertDialog.setMultiChoiceItems(options.toArray(new String[]{}), defaults, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    if (isChecked) {
                                        mSelectedItems.add(which);
                                    } else if (mSelectedItems.contains(which)) {
                                        // Integer.valueOf makes remove drop the value which,
                                        // rather than the element at index which.
                                        mSelectedItems.remove(Integer.valueOf(which));
                                    }
                                }
                            });

                            alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (button.getOptions() != null) {
                                        List<String> payloads = new ArrayList<>();
                                        // Payloads follow the order in which items were checked,
                                        // not the list order, and empty payloads are skipped.
                                        for (Integer i : mSelectedItems) {
                                            try {
                                                Option option = uniqueOptions.get(i);
                                                if (option != null && !StringUtils.isEmpty(option.getPayload())) {
                                                    payloads.add(option.getPayload());
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", "Confirm");
                                        // The payloads are joined with commas onto the button
                                        // payload: P: with x and z gives P:x,z. With nothing
                                        // checked, only P: is sent, with the text Confirm.
                                        intent.putExtra("payload", button.getPayload() + TextUtils.join(",", payloads));
                                        LocalBroadcastManager.getInstance(view.getContext())
                                                .sendBroadcast(intent);
                                    }
                                }
                            });
                            alertDialog.show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
