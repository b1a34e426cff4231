/*
 * Hosts one chat bot: before the bot is started it shows a landing view with the bot's
 * description, logos and either a get-started button or a Google sign-in button, and after the
 * start it shows a two-page tab pager with a chat fragment and a notifications fragment. The bot
 * either already sits in the inherited bot field or is fetched by name or token through Retrofit,
 * and init then pushes it into the attached fragments, subscribes to MQTT when a sender id exists
 * and kicks off a sync. Outgoing messages pass an optional pre-validator and then leave as a local
 * broadcast. A VIEW intent is parked in messageIntent until the SDK reports it is initialized, and
 * then its text is sent after a short delay. The same activity also builds the options menu,
 * shares a screenshot, asks for an in-app review and deletes the bot on the server and in the
 * local repositories.
 */
package com.pridatec.android.sdk.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.fragments.CategoryFragment;
import com.pridatec.android.sdk.fragments.SingleBotFragment;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.glide.GlideRequest;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.listeners.ChatListener;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.thefinestartist.finestwebview.FinestWebView;

import text.StringUtils;

import target.TipMargin;
import target.TourTarget;

import shape.TipShape;

import tour.Tour;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click listener for the Google sign-in button and as the ChatListener that
 * onAttachFragment hands to the chat fragment, so onAlertClick arrives here.
 */
public class SingleBotActivity extends BaseActivity implements View.OnClickListener, ChatListener {

    /**
     * Request code for the write-storage permission; onRequestPermissionsResult matches it and
     * calls share again once the user grants access.
     */
    private static final int STORAGE_PERMISSION_CODE = 105;

    /**
     * Request code for the Google sign-in activity started by signIn; onActivityResult routes only
     * this code to handleSignInResult.
     */
    public static final int RC_SIGN_IN = 101;

    private static final String TAG = "SingleBotActivity";

    /**
     * Optional hook consulted by sendMessage before any broadcast; when set and validate returns
     * false, the message is dropped. onDestroy sets it to null.
     */
    public MessagePreProcessors preValidators;
    public SignInButton signInButton;
    /**
     * Both Google sign-in fields are filled only when anonymous login is not allowed; in anonymous
     * mode they stay null and signIn does nothing.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * True once the bot counts as started, either because onCreate found its token in the local
     * bot repository or because startBot ran. It decides which view updateUI shows, whether the
     * landing listeners are wired and which menu items are visible.
     */
    private boolean started;
    private LinearLayout adContainer;
    private TextView botDescription;
    private TextView botName;
    private TextView dateTv;
    private TextView dateTv2;
    private TextView botChatTv;
    private ViewGroup parentAdLayout;
    private LinearLayout chatbotFrame;
    private View emptyView;
    private MaterialButton getStarted;
    private ProgressBar bar;
    private ImageView botLogo;
    private ImageView botLogoChat;
    private ImageView botLogoChat2;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TabLayoutMediator tabLayoutMediator;
    private TextView developerName;
    private RelativeLayout adLayout;
    private AdStates currentState = AdStates.Visible;
    /**
     * Last tab index known to be selected, kept in step by the tab listener and switchTab;
     * autoSelectTab compares against it to skip a switch to the tab already showing.
     */
    private int selectedTab = 0;
    private int locationRequestCode = 1000;
    /**
     * A VIEW intent waiting for the SDK to finish initializing; it is kept across calls so
     * processPendingIntent can try again from onResume and from onInitialized.
     */
    private Intent messageIntent;
    private Toolbar toolbar;
    private SingleBotFragment singleBotFragment;
    private CategoryFragment categoryFragment;
    /**
     * Created during construction on the main thread, so its posts run on the UI thread. onDestroy
     * sets it to null; setIsConnecting and updateUI check for null before posting.
     */
    private Handler mHandler = new Handler();
    /**
     * Layout resource inflated in onCreate; setActivitiyLayout changes it only if called before
     * onCreate runs.
     */
    private int activitiyLayout = R.layout.sdp_activity_single_bot_flexbox;

    /**
     * Packs the message into a local broadcast with action "send.message" and the extras text,
     * payload, action_type and dialog. Any receiver registered with LocalBroadcastManager for that
     * action gets it; this method itself does no network work and skips the pre-validators, so
     * callers go through sendMessage.
     */
    private void _sendMessage(String text, String payload, String actionType, boolean useAutoSendDialog) {
        LogUtils.w(TAG, "trying to send message: " + text + ", for: " + Pridatec.getSenderId());

        Intent intent = new Intent("send.message");
        intent.putExtra("text", text);
        intent.putExtra("payload", payload);
        intent.putExtra("action_type", actionType);
        intent.putExtra("dialog", useAutoSendDialog);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Makes the given bot current. A null bot only shows a toast and returns with all state
     * unchanged. Otherwise the bot, token and name are copied into the inherited fields, the UI is
     * refreshed, both fragments receive the bot, MQTT is subscribed when a sender id exists, an
     * analytics event goes out and a sync starts unless one is already running. onCreate, both
     * remote-load callbacks and onAlertClick call it.
     */
    private void init(final Bot mBot, boolean processPendingIntent) {
        if (mBot == null) {
            Toast.makeText(this, "Oops, no such bot found...", Toast.LENGTH_SHORT).show();
            LogUtils.e(this, TAG, "invalid call detected, skipping initialize...", "error_invalid_bot_call");
            return;
        }

        bot = mBot;
        botToken = bot.getToken();
        _botName = mBot.getName();

        LogUtils.d(TAG, "final initialization with bot token: " + bot.getToken());

        // The toolbar is set up only when the flag is true and the toolbar field is still null; a
        // non-null field means setupToolbar already ran, so repeated init calls do not install it
        // twice. A failure here is logged and the rest of init still runs.
        if (processPendingIntent) {
            try {
                if (toolbar == null) {
                    LogUtils.d(TAG, "initializing toolbar");
                    setupToolbar(bot);
                } else {
                    LogUtils.d(TAG, "toolbar has been initialized");
                }
            } catch (Exception ex) {
                LogUtils.e(this, TAG, "error while setting up toolbar", "toolbar_setup_error");
            }
        }

        // force is false, so updateUI picks the started or the landing layout from the started
        // field alone.
        updateUI(started, bot, false);

        // Once the bot is started the chat view replaces the loading indicator, so the progress
        // bar is hidden here as well.
        if (started && bar != null)
            bar.setVisibility(View.GONE);

        if (singleBotFragment != null) {
            LogUtils.d(TAG, "updating the bot for chat fragment");
            singleBotFragment.setBot(bot);
        }

        if (categoryFragment != null) {
            LogUtils.d(TAG, "updating the bot for category fragment");
            categoryFragment.setBot(bot);
        }

        // MQTT needs the sender id; when it is missing the subscription is skipped and this method
        // does not retry it.
        if (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) {
            LogUtils.d(TAG, "skipping mq subscribe as sender id is not initiated");
        } else {
            LogUtils.d(TAG, "subscribe to mq initiated: " + botToken + ", sender: " + Pridatec.getSenderId());
            subscribeToMqtt();
        }

        Bundle bundle = new Bundle();
        bundle.putString("token", mBot.getToken());
        // The name is dereferenced and lower-cased for the analytics bundle, next to the raw
        // token.
        bundle.putString("name", mBot.getName().toLowerCase());
        FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_initialized", bundle);

        // Guards against starting a second sync while one is already running.
        if (!Pridatec.isSyncing()) {
            LogUtils.d(TAG, "initiating sync for " + this);
            Pridatec.performSync(this);
        }

        LogUtils.d(TAG, "initialization finished");
    }

    /**
     * Returns true only when a qualifying intent was consumed. An intent qualifies when its action
     * contains the VIEW action or one is already queued. On the first pass the activity's intent
     * moves into messageIntent and is cleared, so a later onResume does not read it again. While
     * the SDK is not initialized the intent stays queued and false is returned; onInitialized
     * calls this again.
     */
    private boolean processPendingIntent() {
        boolean processed = false;

        // The action check uses contains rather than equals, so any action string that contains
        // the VIEW action string also qualifies.
        if ((getIntent() != null && getIntent().getAction() != null && getIntent().getAction().contains(Intent.ACTION_VIEW)) ||
                (messageIntent != null)) {
            if (messageIntent == null) {
                messageIntent = getIntent();
                // After this, getIntent() returns null, which is why onResume null-checks the
                // intent before reading extras from it.
                setIntent(null);
            }

            if (Pridatec.isInitialized()) {
                Uri data = messageIntent.getData();

                if (data != null) {
                    LogUtils.w(TAG, "processing matched intent with action: " + messageIntent + ", data: " + data);

                    // Query parameters win over intent extras. For a URI carrying text=hello and
                    // no payload, text is "hello", payload falls back to the "payload" extra, and
                    // if that is also missing the rule below makes the payload "hello".
                    String text = data.getQueryParameter("text");
                    String payload = data.getQueryParameter("payload");

                    if (text == null || text.isEmpty()) {
                        text = messageIntent.getStringExtra("text");
                    }

                    if (payload == null || payload.isEmpty()) {
                        payload = messageIntent.getStringExtra("payload");
                    }

                    LogUtils.w(TAG, "found - text: " + text + ", payload: " + payload);

                    // The payload becomes the text when it is null, or when it is empty and the
                    // text is not. With text "hi" and payload "" the payload becomes "hi"; with
                    // both null nothing is sent because the text check below fails.
                    if (payload == null || (payload.isEmpty() && text != null && !text.isEmpty())) {
                        payload = text;
                    }

                    if (text != null && !text.isEmpty()) {
                        LogUtils.w(TAG, "sending text: " + text + ", payload: " + payload);

                        final String messageText = text;
                        final String messagePayload = payload;

                        // Sent one second later on the main looper rather than at once; it still
                        // goes through sendMessage, so the pre-validators can drop it, and
                        // useAutoSendDialog is true.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            sendMessage(messageText, messagePayload, "intent", true);
                        }, 1000);
                    }
                }

                // The queued intent is cleared even when it carried no data URI, so a VIEW intent
                // without a URI is consumed without sending anything.
                messageIntent = null;
                processed = true;
            } else {
                LogUtils.w(TAG, "queued intent: " + messageIntent);
            }
        } else {
            LogUtils.d(TAG, "ignoring non qualified intent: " + getIntent() + ", messageIntent: " + messageIntent);
        }

        return processed;
    }

    /**
     * Captures the fragments that the pager adapter creates so that init can later push a new bot
     * into them. Only the chat fragment gets this activity as its chat callback.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof SingleBotFragment) {
            singleBotFragment = (SingleBotFragment) fragment;
            singleBotFragment.setChatCallback(this);
        }

        if (fragment instanceof CategoryFragment) {
            categoryFragment = (CategoryFragment) fragment;
        }
    }

    /**
     * Does nothing in anonymous mode, where the client is null. Otherwise it starts Google's
     * sign-in screen, and the result comes back through onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        if (mGoogleSignInClient != null) {
            LogUtils.d(TAG, "requesting a sign in from google");
            FirebaseAnalyticsHelper.getInstance(this).sendEvent("sign_in_requested");
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Only the button that matches the login mode is touched: get-started when anonymous login is
     * allowed, sign-in otherwise. onCreate calls this so the bot cannot be started before the bot
     * and the SDK are ready, and enableStartButtons reverses it.
     */
    private void disableStartButtons() {
        LogUtils.d(TAG, "disabling start buttons");
        if (getStarted != null && Pridatec.isAnonymousLoginAllowed()) {
            getStarted.setEnabled(false);
        }

        if (signInButton != null && !Pridatec.isAnonymousLoginAllowed()) {
            signInButton.setEnabled(false);
        }
    }

    /**
     * Called from updateUI once both a bot and a sender id exist, and from onInitialized after a
     * successful SDK start.
     */
    private void enableStartButtons() {
        LogUtils.d(TAG, "enabling start buttons");
        if (getStarted != null && Pridatec.isAnonymousLoginAllowed()) {
            getStarted.setEnabled(true);
        }

        if (signInButton != null && !Pridatec.isAnonymousLoginAllowed()) {
            signInButton.setEnabled(true);
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. It returns 0 when the attribute does
     * not resolve or the lookup throws.
     */
    private int getActionBarSize() {
        int actionBarSize = 0;

        try {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } catch (Exception ex) {
            LogUtils.e(this, TAG, "error: " + ex.getMessage(), "invalid_actionbar_size");
        }

        return actionBarSize;
    }

    /**
     * Order matters here: the window feature is requested before super.onCreate and
     * setContentView, views are looked up, the start buttons are disabled, the started flag is
     * computed, and only then is the bot loaded remotely or initialized locally. The whole body is
     * wrapped in a try, so a failure is logged and the activity stays open in whatever state it
     * reached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            LogUtils.d(TAG, "onCreate Called");

            // Android requires window features to be requested before any content is added to the
            // window, so this must stay ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);

            LogUtils.d(TAG, "set content view");
            setContentView(getActivitiyLayout());

            progressIndicator = findViewById(R.id.linear_progress_indicator);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            signInButton = findViewById(R.id.sign_in_button);
            chatbotFrame = findViewById(R.id.botChatFrame);
            emptyView = findViewById(R.id.emptyView);
            getStarted = findViewById(R.id.get_started);
            botDescription = findViewById(R.id.bot_description);
            developerName = findViewById(R.id.developer_name);
            bar = findViewById(R.id.progress_bar);
            TextView botTv = findViewById(R.id.ready_to_start);
            botLogo = findViewById(R.id.bot_logo);
            botName = findViewById(R.id.bot_name);
            botChatTv = findViewById(R.id.bot_desc_tv);
            botLogoChat = findViewById(R.id.bot_logo_chat);
            botLogoChat2 = findViewById(R.id.bot_logo_chat_2);
            adLayout = findViewById(R.id.ad_layout);
            parentAdLayout = findViewById(R.id.parent_ad_layout);
            viewPager = findViewById(R.id.pager);
            tabLayout = findViewById(R.id.tab_layout);
            dateTv = findViewById(R.id.date_tv);
            dateTv2 = findViewById(R.id.date_tv2);

            // The banner container is looked up only if it is not already set, so a value set
            // earlier is kept.
            if (adContainer == null) {
                adContainer = findViewById(R.id.banner_container);
            }

            disableStartButtons();

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .build();


            // The Google client and the last signed-in account are prepared only when anonymous
            // login is off, matching the sign-in button that updateUI shows in that mode.
            if (!Pridatec.isAnonymousLoginAllowed()) {
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            }

            // This local variable shadows the field of the same name; both refer to the view with
            // the same id, and the click listener is set through the local one.
            SignInButton signInButton = findViewById(R.id.sign_in_button);
            if (signInButton != null) {
                LogUtils.d(TAG, "setting up sign in button click listener");
                signInButton.setOnClickListener(this);
            }

            LogUtils.d(TAG, "post content view + listeners");

            // Counts as started only when a bot object already exists and the bot repository holds
            // at least one record with its token. When only a token is known (bot null) this is
            // false, and the remote-load path does not compute it again.
            final boolean wasStarted = bot != null && Pridatec.getBotRepository(this).find(
                    ObjectFilters.eq("token", bot.getToken())
            ).size() > 0;

            started = wasStarted;

            // Posted so it runs after onCreate returns, on the UI thread. The started field is
            // read at run time, so if startBot ran in between, the landing setup is skipped.
            mHandler.post(() -> {
                try {
                    if (!started) {
                        LogUtils.d(TAG, "initializing non started view");
                        Date currentTime = Calendar.getInstance().getTime();

                        // Formats with the default locale as day, short month, then a 12-hour
                        // clock without an AM/PM marker, for example "05 Mar, 02:30".
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm");
                        String currentDateAndTime = sdf.format(currentTime);

                        dateTv.setText(currentDateAndTime);
                        dateTv2.setText(currentDateAndTime);

                        // Each bubble background is tinted only if the view has a background
                        // drawable; the text colour is set in either case.
                        Drawable drawableTv = botTv.getBackground();
                        if (drawableTv != null) {
                            DrawableCompat.setTintList(drawableTv, ContextCompat.getColorStateList(SingleBotActivity.this, R.color.colorPrimaryBackground));
                        }
                        botTv.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPrimaryText));

                        drawableTv = botChatTv.getBackground();
                        if (drawableTv != null) {
                            DrawableCompat.setTintList(drawableTv, ContextCompat.getColorStateList(SingleBotActivity.this, R.color.colorPrimaryBackground));
                        }

                        botChatTv.setTextColor(ContextCompat.getColorStateList(this, R.color.colorPrimaryText));

                        getStarted.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButtonNormal));

                        getStarted.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starts the bot with the button's own label as the first message
                                // text and no auto-send dialog.
                                startBot(getStarted.getText().toString(), false);
                            }
                        });


                        developerName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The developer link opens in a custom tab only when the bot has a
                                // developer with a non-empty url; otherwise the tap does nothing.
                                if (bot != null && bot.getDeveloper() != null && !StringUtils.isEmpty(bot.getDeveloper().getUrl())) {
                                    ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(developerName)).open(v, bot.getDeveloper().getUrl(), true);
                                }
                            }
                        });
                    } else {
                        LogUtils.d(TAG, "skipping start init as already initialized");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtils.e(this, TAG, "error initializing start view, message: " + ex.getMessage(), "error_init_start_view");
                }
            });

            // The progress bar appears only when nothing else can be shown yet: the bot is not
            // started and the SDK is not initialized.
            if (!wasStarted && !Pridatec.isInitialized() && bar != null) {
                LogUtils.d(TAG, "show progress bar");
                bar.setVisibility(View.VISIBLE);
            }

            LogUtils.d(TAG, "initializing state for " + botToken + ", started: " + wasStarted);

            // In anonymous mode, before the start, tapping the empty area opens a dialog with the
            // bot's description whose Start button calls startBot with text "Start" and the
            // auto-send dialog on. In sign-in mode, or once started, the tap does nothing.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bot != null && Pridatec.isAnonymousLoginAllowed() && !started) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ViewUtils.getBaseActivity(emptyView))
                                    .setTitle(bot.getDisplayName());

                            builder.setMessage(bot.getDescription());
                            builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startBot("Start", true);
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception ex) {
                        LogUtils.d(TAG, ex.getMessage());
                    }
                }
            });

            // The adapter is installed once. Swiping is disabled, so pages change only through the
            // tab strip, and the pager stays invisible until updateUI shows it after the start.
            if (viewPager != null && viewPager.getAdapter() == null) {
                LogUtils.d(TAG, "initializing view pager");
                BotPagerAdapter adapter = new BotPagerAdapter(new WeakReference<FragmentActivity>(this));
                viewPager.setAdapter(adapter);
                viewPager.setUserInputEnabled(false);
                viewPager.setVisibility(View.INVISIBLE);
            }

            // Keeps selectedTab in step with taps on the tab strip; unselect and reselect need no
            // handling.
            if (tabLayout != null) {
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        selectedTab = tab.getPosition();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }

            // A remote load happens only when no bot object exists but a token does. Otherwise
            // init runs with the current bot, and it shows a toast and returns if that bot is
            // null.
            if (bot == null && botToken != null && !botToken.isEmpty()) {
                LogUtils.d(TAG, "trying to load the bot from remote server");
                loadFromRemote();
            } else {
                LogUtils.d(TAG, "initializing local bot");
                init(bot, true);
            }

            // The ad view is looked up only if the inherited field is still unset.
            if (adView == null) {
                adView = findViewById(R.id.ad_view);
            }

            LogUtils.d(TAG, "onCreate Finished");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(this, TAG, "error in initializing core activity, message: " + e.getMessage(), "error_in_create");
        }
    }

    /**
     * Fetches the bot by _botName when it is non-empty, else by botToken. Both requests are
     * asynchronous. A successful response with a body calls init on the callback, which Retrofit
     * on Android delivers on the main thread. A failure or an error response only logs and shows a
     * toast, leaving the activity without a bot.
     */
    private void loadFromRemote() {
        try {
            LogUtils.d(TAG, "initializing bot from remote");

            BotService service = RetrofitInstance
                    .getRetrofitInstance()
                    .create(BotService.class);

            if (_botName != null && !_botName.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("name", _botName);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_load_remote", bundle);

                LogUtils.d(TAG, "fetching async from remote via name: " + _botName);

                service.getBotByName(_botName)
                        .enqueue(new CallbackWithRetry<Bot>() {

                            @Override
                            public void onFailure(Call<Bot> call, Throwable t) {
                                LogUtils.d(TAG, "Error getting bot config from network " + t.getMessage());

                                Toast.makeText(SingleBotActivity.this, "Failed to load the chat app - Contact connect@support.example", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(Call<Bot> call, Response<Bot> response) {
                                // A successful status with an empty body is treated like an error
                                // response.
                                if (response.isSuccessful() && response.body() != null) {
                                    LogUtils.d(TAG, "body: " + response.body());
                                    Bot body = response.body();
                                    LogUtils.d(TAG, "found retrofit bot with name: " + body.getDisplayName());
                                    init(body, true);
                                } else {
                                    LogUtils.e(SingleBotActivity.this, TAG, "error from remote: " + response.body(), "remote_load_bot_error");
                                    Toast.makeText(SingleBotActivity.this, "Error occurred loading the chat app - Contact connect@support.example", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {

                LogUtils.d(TAG, "fetching async from remote for token: " + botToken);

                Bundle bundle = new Bundle();
                bundle.putString("token", botToken);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_load_remote", bundle);

                service.getBot(botToken)
                        .enqueue(new CallbackWithRetry<Bot>() {

                            @Override
                            public void onFailure(Call<Bot> call, Throwable t) {
                                LogUtils.e(SingleBotActivity.this, TAG, "error_info: " + t.getMessage(), "error_api_failure", true);
                                Toast.makeText(SingleBotActivity.this, "Oops, failed to load the chat app - check your internet connection", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(Call<Bot> call, Response<Bot> response) {
                                // Same handling as the name lookup: only a successful response
                                // with a body reaches init, which also sets up the toolbar.
                                if (response.isSuccessful() && response.body() != null) {
                                    LogUtils.d(TAG, "body: " + response.body());
                                    Bot body = response.body();
                                    LogUtils.d(TAG, "found retrofit bot with name: " + body.getDisplayName());
                                    init(body, true);
                                } else {
                                    LogUtils.e(SingleBotActivity.this, TAG, "response: " + response.body() + ", status code: " + response.code(),
                                            "error_in_remote_bot_load");
                                    Toast.makeText(SingleBotActivity.this, "Error occurred loading the chat app - Contact connect@support.example", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }

            LogUtils.d(TAG, "finished setting up bot from remote");
        } catch (Exception ex) {
            LogUtils.e(this, TAG, "error from remote server: " + ex.getMessage(), "error_api_exception");
            Toast.makeText(this, "failed to load the chat app - Contact connect@support.example", Toast.LENGTH_SHORT).show();
        }
    }

    private void setAdHidingState() {
        if (adLayout != null) {
            LogUtils.d(TAG, "hiding ad animation");
            currentState = AdStates.Invisible;
            adLayout.animate().translationY(-adLayout.getHeight()).setDuration(Pridatec.getSystemAnimationTime(this));
        }
    }

    private void setIsConnecting() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getSupportActionBar() != null) {
                            if (multi) {
                                getSupportActionBar().setSubtitle(getString(R.string.ganglia_status_connecting));
                            } else {
                                getSupportActionBar().setSubtitle("  " + getString(R.string.ganglia_status_connecting));
                            }
                        }
                    } catch (Exception ex) {
                        LogUtils.e(SingleBotActivity.this, TAG, ex.getMessage(), "error_set_is_connecting");
                    }
                }
            });
        }
    }

    /**
     * Sets the "ready" subtitle only when an action bar exists and has no subtitle yet, so the
     * first sync end writes it and later ones leave it alone. The non-multi form adds two leading
     * spaces, like the padded title in setupToolbar.
     */
    private void setReady() {
        if (getSupportActionBar() != null && getSupportActionBar().getSubtitle() == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (multi) {
                            getSupportActionBar().setSubtitle(
                                    Pridatec.getVersion() + " is " +
                                            getResources().getString(R.string.ganglia_status_ready));
                        } else {
                            getSupportActionBar().setSubtitle("  " + Pridatec.getVersion() + " is " +
                                    getResources().getString(R.string.ganglia_status_ready));
                        }
                    } catch (Exception ex) {
                        LogUtils.e(SingleBotActivity.this, TAG, ex.getMessage(), "error_in_ready_status");
                    }
                }
            });
        } else {
            LogUtils.d(TAG, "ignoring the call as the support action bar is initialized");
        }
    }

    /**
     * On each resume it clears notifications, hides the keyboard, refreshes the UI, applies a
     * one-time "category" extra, sends a screen event, may ask for a Play review, shows the
     * language picker for new users, and last processes any pending VIEW intent.
     */
    @Override
    public void onResume() {
        try {
            LogUtils.d(TAG, "onResume Called");

            super.onResume();

            // cancelAll removes every notification this app has posted, not just those for this
            // bot.
            NotificationManagerCompat.from(getApplicationContext()).cancelAll();

            hideSoftKeyboard();

            updateUI(started, bot, false);

            Bundle bundle = new Bundle();

            if (botToken != null) {
                bundle.putString("token", botToken);
            }

            // The category extra is removed after use, so the same intent does not switch tabs
            // again on the next resume.
            if (getIntent() != null && getIntent().hasExtra("category")) {
                String category = getIntent().getExtras().getString("category");

                LogUtils.d(TAG, "found intent with category: " + category);

                if (!StringUtils.isEmpty(category)) {
                    autoSelectTab(category);
                }

                getIntent().removeExtra("category");
            }

            // The event name depends on state: "bot_screen_view" with the lower-cased name once
            // the SDK and bot are ready, otherwise "bot_screen_loading" with only the token if
            // known.
            if (Pridatec.isInitialized() && bot != null) {
                bundle.putString("name", bot.getName().toLowerCase());
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_screen_view", bundle);
            } else {
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("bot_screen_loading", bundle);
            }

            // A review is requested only for a user with an id who has not reviewed, once the
            // activity-initialized flag is set and skipReview is false. Any failure sets
            // skipReview, so the prompt is not tried again; a completed launch sets reviewed.
            if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty() &&
                    !Pridatec.hasReviewed() && Pridatec.isActivityInitialized() && !Pridatec.skipReview()) {
                LogUtils.d(TAG, "requesting review for user: " + Pridatec.getUserId() + ", reviewed: " + Pridatec.hasReviewed());
                Bundle reviewBundle = new Bundle();
                reviewBundle.putString("userId", Pridatec.getUserId());
                reviewBundle.putString("token", botToken);

                FirebaseAnalyticsHelper.getInstance(this).sendEvent("review_requested", reviewBundle);

                final ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());

                com.google.android.gms.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                // Uses the two-step Play review flow: requestReviewFlow yields a ReviewInfo and
                // launchReviewFlow shows it. The success result does not say whether the user
                // wrote a review, so reviewed is set on any completed launch.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();

                        com.google.android.gms.tasks.Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);

                        flow.addOnSuccessListener(result -> {
                            LogUtils.d(TAG, "setting reviewed to true");
                            Pridatec.setReviewed(true);

                            FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("review_successful", reviewBundle);
                        }).addOnFailureListener(e -> {
                            FirebaseAnalyticsHelper.getInstance(SingleBotActivity.this).sendEvent("review_error", reviewBundle);
                            Pridatec.setSkipReview(true);
                        });
                    } else {
                        String errorMsg = "Oops, an error occurred while requesting a review from Google";
                        LogUtils.w(TAG, "error from review api: " + errorMsg);
                        Pridatec.setSkipReview(true);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(e -> {
                    String errorMsg = e.getMessage();
                    Pridatec.setSkipReview(true);
                    LogUtils.e(this, TAG, errorMsg, "error_from_review_api");
                });
            } else {
                LogUtils.d(TAG, "ignoring review request, condition not met");
            }

            // A user who has not started and has no language set gets the picker; the menu path
            // calls the same picker with true instead.
            if (!started && Pridatec.getLanguage().isEmpty()) {
                showLangPicker(false);
            }

            // Runs last, after the UI refresh; if the SDK is not initialized yet, the intent stays
            // queued for onInitialized.
            processPendingIntent();

            LogUtils.d(TAG, "onResume Finished");
        } catch (Exception ex) {
            LogUtils.e(this, TAG, ex.getMessage(), "error_in_resume");
        }
    }

    /**
     * Scans the tabs for the selected one. It returns 0 when the mediator is missing or detached,
     * or when no tab is selected.
     */
    public int getActiveTabIndex() {
        int activeTab = 0;

        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached()) {
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                TabLayout.Tab tabAt = tabLayout.getTabAt(index);

                if (tabAt != null && tabAt.isSelected()) {
                    activeTab = index;
                    break;
                }
            }
        }

        return activeTab;
    }

    /**
     * Matches the category against tab titles without regard to case, so "notifications" finds
     * "Notifications" at index 1. An unknown category, or a mediator that is not attached, gives
     * 0, the Messages tab.
     */
    private int getTabIndex(String target) {
        LogUtils.d(TAG, "getting tab index for category: " +  target);
        int index = 0;

        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached()) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tabAt = tabLayout.getTabAt(i);

                if (tabAt != null && tabAt.getText() != null &&
                        tabAt.getText().toString().equalsIgnoreCase(target)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Switches only when the resolved index differs from selectedTab. Because unknown categories
     * resolve to 0, they move the user back to the Messages tab.
     */
    public void autoSelectTab(String category) {
        try {
            if (category != null && !category.isEmpty()) {
                int index = getTabIndex(category);

                if (index != selectedTab) {
                    switchTab(index);
                }
            }
        } catch (Exception ex) {
            LogUtils.e(this, TAG, ex.getMessage(), "error_in_auto_select");
        }
    }

    /**
     * Acts only when the mediator is attached and the position lies between 0 and tabCount - 1;
     * otherwise it logs and returns. Before the start the mediator is null, so every request is
     * ignored.
     */
    private void switchTab(int position) {
        if (tabLayout != null && tabLayoutMediator != null && tabLayoutMediator.isAttached() && (position >= 0 && position < tabLayout.getTabCount())) {
            LogUtils.d(TAG, "switching tab to: " + position);
            tabLayout.selectTab(tabLayout.getTabAt(position));
            selectedTab = position;
            return;
        }

        LogUtils.w(TAG, "ignoring switch tab request for " + position);
    }

    /**
     * Finds the toolbar once and does the rest in a post on it, after layout. The toolbar becomes
     * the support action bar if none is set. The title is the display name in multi mode when one
     * exists, else the app name with two leading spaces. The icon is the bot image with the
     * launcher icon as fallback in multi mode, else the launcher icon; Glide circle-crops it to a
     * _32sdp square and hands it to the action bar.
     */
    private void setupToolbar(Bot bot) {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }

        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    if (multi) {
                        toolbar.setContentInsetStartWithNavigation(0);
                    }

                    if (getSupportActionBar() == null) {
                        setSupportActionBar(toolbar);
                    }

                    if (getSupportActionBar() != null) {
                        // Add logo to the action bar

                        getSupportActionBar().setDisplayUseLogoEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);

                        // The app name is set first and then overwritten by one of the two
                        // branches below.
                        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                        if (!StringUtils.isEmpty(bot.getDisplayName()) && multi) {
                            getSupportActionBar().setTitle(bot.getDisplayName());
                        } else {
                            getSupportActionBar().setTitle("  " + getApplication().getResources().getString(R.string.app_name));
                        }

                        ActionBar actionBar = getSupportActionBar();

                        // Up navigation is enabled only in multi mode for a bot that has a token.
                        if (!StringUtils.isEmpty(bot.getToken()) && multi && actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            actionBar.setDisplayShowHomeEnabled(true);
                            actionBar.setDisplayUseLogoEnabled(true);
                        }

                        int actionBarSize = getActionBarSize();
                        int iconSize = getResources().getDimensionPixelSize(R.dimen._32sdp);
                        LogUtils.d(TAG, "setting app bar image size: " + iconSize);

                        // The launcher icon is used when there is no image url, no action bar, or
                        // multi is false; with multi false the bot image is never loaded, even
                        // when one exists.
                        if (StringUtils.isEmpty(bot.getImageUrl()) || getSupportActionBar() == null || !multi) {
                            GlideRequest<Drawable> builder = GlideApp.with(getBaseContext()).load(ResourcesCompat.getDrawable(getApplication().getResources(), R.mipmap.ic_launcher,
                                            getApplication().getTheme()))

                                    .override(iconSize, iconSize)
                                    .circleCrop()
                                    .fitCenter();

                            builder
                                    .into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            try {
                                                if (getSupportActionBar() != null && toolbar != null) {
                                                    toolbar.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (getSupportActionBar() != null) {
                                                                getSupportActionBar().setIcon(resource);
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                LogUtils.e(SingleBotActivity.this, TAG, "error in glide resource ready, " + ex.getMessage(), "glide_error_case_2");
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }
                                    });
                        } else {
                            // When the activity is finishing or destroyed the Glide load is
                            // skipped, so the toolbar keeps no icon.
                            if (!isDestroyed() && !isFinishing()) {

                                GlideRequest<Drawable> builder = GlideApp.with(getBaseContext()).load(bot.getImageUrl())
                                        .error(R.mipmap.ic_launcher)
                                        .override(iconSize, iconSize)
                                        .circleCrop()
                                        .fitCenter();

                                builder
                                        .into(new CustomTarget<Drawable>() {
                                            @Override
                                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                try {
                                                    if (getSupportActionBar() != null && toolbar != null) {
                                                        toolbar.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (getSupportActionBar() != null) {
                                                                    getSupportActionBar().setIcon(resource);
                                                                }
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ex) {
                                                    LogUtils.e(SingleBotActivity.this, TAG, "error in glide resource ready, " + ex.getMessage(), "glide_error");
                                                }
                                            }

                                            @Override
                                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                            }
                                        });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Public entry for sending. It returns the validator's verdict, or true when no validator is
     * set. True means the message was handed to the local broadcast, not that it was delivered.
     */
    public boolean sendMessage(String text, String payload, String actionType, boolean useAutoSendDialog) {
        boolean processed = true;

        if (getPreValidators() != null) {
            processed = getPreValidators().validate(text, payload, actionType);
        }

        if (processed) {
            _sendMessage(text, payload, actionType, useAutoSendDialog);
        } else {
            LogUtils.w(TAG, "ignored message with: " + text + ", process: " + processed);
        }

        return processed;
    }

    /**
     * A second call only shows a toast. started is set synchronously, so a quick double tap starts
     * the bot once. The UI switch, fragment reinitialization and first message are posted to the
     * handler; that message uses the given text (the button label, "Sign In" after Google sign-in,
     * or "Start" from the dialog) with payload "hi" and action type "get_started".
     */
    public void startBot(String text, boolean useAutoSendDialog) {
        if (started) {
            Toast.makeText(this, "You are on your journey :)", Toast.LENGTH_SHORT).show();
            return;
        }

        LogUtils.d(TAG, "updating UI fragment");
        started = true;

        mHandler.post(() -> {
            updateUI(true, bot, true);

            if (singleBotFragment != null) {
                singleBotFragment.reinitialize();
            }

            sendMessage(text, "hi", "get_started", useAutoSendDialog);
        });

        LogUtils.d(TAG, "sending get started message");
    }

    /**
     * Acts only when a view has focus and uses that view's window token; without focus there is
     * nothing to hide.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager;
            inputMethodManager = (InputMethodManager)
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested first because the input method is shown for the focused view.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Needs storage permission. When it is missing, checkStoragePermission asks for it and returns
     * false, and a grant later re-enters share through onRequestPermissionsResult. Otherwise the
     * root view is captured, saved to a file and shared.
     */
    public void share(Context context) {
        if (checkStoragePermission(context)) {
            Bitmap bitmap = takeScreenshot(context);
            File screenshotFile = saveBitmap(context, bitmap);

            shareIt(context, screenshotFile);
        }
    }

    /**
     * The content URI comes from a FileProvider whose authority is the package name plus
     * ".provider", so a provider with that authority must be declared. The read-permission flag
     * lets the receiving app open the image. The text holds the display name, the description and
     * a web address built from the bot name. A null file only shows a toast.
     */
    private void shareIt(Context context, File file) {
        if (file != null) {
            Uri screenshotUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider",
                    file);

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String webUrl = "https://webchat.example/" + bot.getName();

            String body = bot.getDisplayName() + "\n" + bot.getDescription() + "\nWeb Version Available @ " + webUrl;

            String subject = getString(R.string.app_name);

            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } else {
            Toast.makeText(context, "Error occured while generating a screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The context is cast to Activity, so callers must pass one. When a rationale should be shown
     * it only toasts and asks for nothing; otherwise it requests the permission. Either way it
     * returns false until the permission is granted.
     */
    private boolean checkStoragePermission(Context context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(context, "Storage permission required for taking screenshot", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE);
            }
            return false;
        }

        return true;
    }

    private static Bitmap getWatermark(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    /**
     * Reads the root view's drawing cache as the bitmap; the cache stays enabled afterwards, and
     * the context must be an Activity.
     */
    private Bitmap takeScreenshot(Context context) {
        View view = ((Activity) context).findViewById(android.R.id.content).getRootView();
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache();
    }

    /**
     * Writes to the app's external cache directory under a name carrying the current epoch
     * milliseconds, for example screenshot_1700000000000.png. The try-with-resources closes the
     * stream, and any error is logged.
     */
    private File saveBitmap(Context context, Bitmap bitmap) {
        File savedFile = null;
        try {
            savedFile = new File(context.getExternalCacheDir() + "/screenshot_" + new DateTime().getMillis() + ".png");
            try (FileOutputStream fileOutputStream = new FileOutputStream(savedFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return savedFile;
    }

    public int getActivitiyLayout() {
        return activitiyLayout;
    }

    /**
     * Called when the SDK reports initialization. It first gives a queued VIEW intent another
     * chance. On success it posts UI work: enable the start buttons and, for a user without an id,
     * show a one-step tip anchored to whichever start button matches the login mode, then hide the
     * progress bar and reinitialize the chat fragment. On failure it only shows a toast.
     */
    @Override
    public void onInitialized(boolean status) {
        LogUtils.d(TAG, "initialized received, status: " + status);

        super.onInitialized(status);

        if (processPendingIntent()) {
            LogUtils.w(TAG, "processed via intentness");
        }

        if (status) {
            mHandler.post(() -> {
                try {
                    if (!started && getStarted != null) {
                        enableStartButtons();

                        if (Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty()) {
                            Tour.with(this)
                                    .addTarget(new TourTarget.Builder()
                                            .setAnchorId(Pridatec.isAnonymousLoginAllowed() ?
                                                    R.id.get_started : R.id.sign_in_button)
                                            .setLayoutId(R.layout.layout_tip_1)
                                            .setShape(new TipShape(5f, 5f, 30f))
                                            .setPosition(2)
                                            .setMargin(new TipMargin(150, 0, 30, 0))
                                            .build())
                                    .start();
                        }
                    }

                    if (!started && bar != null) {
                        bar.setVisibility(View.GONE);
                    }

                    if (singleBotFragment != null) {
                        singleBotFragment.reinitialize();
                    }
                } catch (Exception ex) {
                    LogUtils.e(this, TAG, "error in initializing sdk process, err: " + ex.getMessage(), "error_post_init");
                }
            });
        } else {
            Toast.makeText(SingleBotActivity.this, "Houston, We are having trouble connecting...",
                    Toast.LENGTH_SHORT).show();
        }

        LogUtils.d(TAG, "initialized sdk event processed");

    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, which leads to the toast
     * below. An account needs a non-empty email to count. After the profile fields are stored, the
     * bot is started with "Sign In" as its first message.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null && account.getEmail() != null && !account.getEmail().isEmpty()) {
                LogUtils.d(TAG, "sign in successful");

                Pridatec.setEmail(account.getEmail());
                LogUtils.d(TAG, "set email: " + Pridatec.getEmail());

                // Profile parsing sits in its own try, so a failure here is printed and sign-in
                // still goes on to the analytics event and startBot.
                try {
                    // Names are stored only when they are non-empty and do not contain the text
                    // "null"; otherwise the earlier stored value stays.
                    if (account.getGivenName() != null && !account.getGivenName().isEmpty() &&
                            !account.getGivenName().contains("null")) {
                        Pridatec.setFirstName(account.getGivenName());
                        LogUtils.d(TAG, "set first_name: " + Pridatec.getFirstName());
                    }

                    if (account.getFamilyName() != null && !account.getFamilyName().isEmpty() &&
                            !account.getFamilyName().contains("null")) {
                        Pridatec.setLastName(account.getFamilyName());
                        LogUtils.d(TAG, "set last_name: " + Pridatec.getLastName());
                    }

                    // When no first name is known, the part of the email before the first "@"
                    // becomes the first name and "doe" the last name; an email without "@" splits
                    // into one part and leaves both unchanged.
                    if (Pridatec.getFirstName().isEmpty() && account.getEmail() != null) {
                        String[] parts = account.getEmail().split("@");

                        if (parts.length >= 2) {
                            String namePart = parts[0];
                            Pridatec.setFirstName(namePart);
                            Pridatec.setLastName("doe");

                            LogUtils.d(TAG, "set first_name: " + Pridatec.getFirstName());
                            LogUtils.d(TAG, "set last_name: " + Pridatec.getLastName());
                        }
                    }

                    // The photo url is stored only when the account has one; an empty value never
                    // overwrites a stored picture.
                    String profilePicUrl = "";

                    if (account.getPhotoUrl() != null) {
                        profilePicUrl = account.getPhotoUrl().toString();
                    }

                    if (!profilePicUrl.isEmpty()) {
                        Pridatec.setProfilePicUrl(profilePicUrl);
                        LogUtils.d(TAG, "set profile_pic_url: " + Pridatec.getProfilePicUrl());
                    } else {
                        LogUtils.d(TAG, "empty profile_pic_url: " + Pridatec.getProfilePicUrl());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("email", account.getEmail());
                bundle.putString("clientId", account.getId());
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("sign_in_successful", bundle);

                startBot("Sign In", false);
            } else {
                Toast.makeText(this,
                        "Error occurred while signing via Google",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (ApiException e) {
            LogUtils.w(TAG, "signInResult:failed code=" + e.getStatusCode() + ", message: " + e.getMessage());

            Toast.makeText(this, "Error occurred while signing via Google", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After the base class handles the sync end, the "ready" subtitle is written, once, through
     * setReady.
     */
    @Override
    public void onSyncEnd(Intent intent, int errCode) {
        LogUtils.d(TAG, "sync end received");
        super.onSyncEnd(intent, errCode);
        setReady();
    }

    /**
     * Only SignInButton views are handled; onCreate registers this listener on the sign-in button
     * alone.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof SignInButton) {
            LogUtils.d(TAG, "sign in button clicked");
            signIn();
        }
    }

    /**
     * Subscribes with the current botToken; when no MQTT helper is available it silently does
     * nothing.
     */
    private void subscribeToMqtt() {
        MqttHelper helper = Pridatec.getMqttHelper(this);
        if (helper != null) {
            LogUtils.d(TAG, "connecting to mq with token: " + botToken);
            helper.connectAndSubscribe(botToken);
        }
    }

    /**
     * Unsubscribes the current token; onDestroy calls it only when a sender id exists, the same
     * condition init uses to subscribe.
     */
    private void unsubscribeFromMqtt() {
        MqttHelper helper = Pridatec.getMqttHelper(this);
        if (helper != null) {
            LogUtils.w(TAG, "Disconnecting for " + botToken);
            helper.unsubscribeBot(botToken);
        }
    }

    /**
     * Restores the pager page from the tab position saved under POSITION; nothing happens without
     * a pager or a saved key.
     */
    @Override
    public void onRestoreInstanceState(@NotNull Bundle state) {
        super.onRestoreInstanceState(state);

        if (viewPager != null) {
            if (state.containsKey(POSITION)) {
                viewPager.setCurrentItem(state.getInt(POSITION));
            }
        }
    }

    /**
     * Saves the selected tab under POSITION, plus the bot and token when present; an empty token
     * is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (tabLayout != null) {
            state.putInt(POSITION, tabLayout.getSelectedTabPosition());
        }

        if (bot != null) {
            state.putSerializable("bot", bot);
        }

        if (botToken != null && !StringUtils.isEmpty(botToken)) {
            state.putSerializable("botToken", botToken);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cleanup: unsubscribe MQTT, empty the banner container, detach the tab mediator and drop the
     * handler and validators. super.onDestroy sits in finally, so it runs even when cleanup
     * throws.
     */
    @Override
    public void onDestroy() {
        try {
            hideSoftKeyboard();

            if (!StringUtils.isEmpty(Pridatec.getSenderId())) {
                unsubscribeFromMqtt();
            }

            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer = null;
            }

            if (tabLayoutMediator != null) {
                tabLayoutMediator.detach();
            }

            if (mHandler != null) {
                mHandler = null;
            }

            if (preValidators != null) {
                preValidators = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(this, TAG, "Error unregistering receivers" + ex.getMessage(),
                    "error_in_destroy");
        } finally {
            super.onDestroy();
            LogUtils.d(TAG, "activity destroyed");
        }
    }

    /**
     * ChatListener callback from the chat fragment; it re-runs init with the supplied bot,
     * including the toolbar step while the toolbar is still null.
     */
    @Override
    public void onAlertClick(Bot bot) {
        init(bot, true);
    }

    /**
     * Only the sign-in request code is handled; any other result, such as the notification
     * settings screen, is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult - resultCode: " + resultCode + ", requestCode: " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the stored intent so that the onResume following onNewIntent lets
     * processPendingIntent see the new data.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d(TAG, "got intent: " + intent.getDataString());
        setIntent(intent);
    }

    /**
     * Shows the started layout (tabs and pager) when onStart or force is true, otherwise the
     * landing layout with the start button for the login mode. Bot details and logos are refreshed
     * only while not started. Any exception closes the task's activities through finishAffinity,
     * so every view used here must exist in the chosen layout.
     */
    private void updateUI(boolean onStart, final Bot bot, boolean force) {
        try {
            if (!onStart) {
                LogUtils.d(TAG, "the bot hasn't been started - initialize get started view");
            }

            if (onStart || force) {
                if (tabLayout != null) {
                    LogUtils.d(TAG, "making tab visible");
                    tabLayout.setVisibility(View.VISIBLE);
                }

                // The mediator is created and attached once; afterwards tabLayoutMediator is
                // non-null, which also enables tab switching.
                if (tabLayout != null && tabLayoutMediator == null && viewPager != null) {
                    LogUtils.d(TAG, "initializing tab mediator");
                    tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                            (tab, position) -> {
                                // Tab titles follow the adapter's two pages: 0 is Messages and 1
                                // is Notifications.
                                if (position == 0) {
                                    tab.setText("Messages");
                                } else if (position == 1) {
                                    tab.setText("Notifications");
                                }
                                LogUtils.d(TAG, "setting text for position: " + position);
                            });
                    tabLayoutMediator.attach();
                }


                LogUtils.d(TAG, "showing bot started view: " + onStart + ", " + force);
                // These three views are used without null checks, so a custom layout set through
                // setActivitiyLayout must contain them or the catch below ends the task.
                getStarted.setVisibility(View.GONE);
                signInButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                if (chatbotFrame != null)
                    chatbotFrame.setVisibility(View.VISIBLE);
                if (viewPager != null)
                    viewPager.setVisibility(View.VISIBLE);
            } else {
                LogUtils.d(TAG, "showing bot not started view - no override");

                if (chatbotFrame != null)
                    chatbotFrame.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (tabLayout != null) {
                    tabLayout.setVisibility(View.GONE);
                }

                // Exactly one start control is visible on the landing view: get-started in
                // anonymous mode, the Google button otherwise.
                if (Pridatec.isAnonymousLoginAllowed()) {
                    getStarted.setVisibility(View.VISIBLE);
                    signInButton.setVisibility(View.GONE);
                } else {
                    signInButton.setVisibility(View.VISIBLE);
                    getStarted.setVisibility(View.GONE);
                }
            }

            if (!onStart && bot != null) {
                LogUtils.d(TAG, "bot name: " + bot.getName());

                LogUtils.d(TAG, "updating ui for bot: " + bot.getDisplayName() + ", bot_image: " +
                        bot.getImageUrl() + ", description: " + bot.getDescription());

                if (!StringUtils.isEmpty(bot.getDescription())) {
                    botDescription.setText(bot.getDescription());
                    botChatTv.setText(bot.getDescription());
                }

                if (bot.getDeveloper() != null) {
                    developerName.setVisibility(View.VISIBLE);
                    developerName.setText(bot.getDeveloper().getName());
                } else {
                    developerName.setVisibility(View.GONE);
                }

                // The heading shows the bot's display name in multi mode, else the app name.
                if (multi) {
                    botName.setText(bot.getDisplayName());
                } else {
                    botName.setText(getApplication().getResources().getString(R.string.app_name));
                }

                try {
                    if (mHandler != null) {
                        // Logo loads are posted and skipped if the activity is finishing or
                        // destroyed by then. In multi mode the bot image url is loaded with the
                        // launcher icon as error fallback; otherwise the launcher icon is loaded
                        // directly.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed() && !isFinishing()) {
                                    // The main logo is sized to the _148sdp dimension; the two
                                    // chat logos get no size override.
                                    int size = (int) botLogo.getContext().getResources().getDimension(R.dimen._148sdp);

                                    if (multi && !onStart) {
                                        Context context = botLogo.getContext();

                                        GlideApp.with(context).load(SingleBotActivity.this.bot.getImageUrl())
                                                .error(R.mipmap.ic_launcher)
                                                .error(R.mipmap.ic_launcher)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .override(size, size)
                                                .fitCenter()
                                                .circleCrop()
                                                .into(botLogo);

                                        GlideApp.with(botLogoChat.getContext()).load(SingleBotActivity.this.bot.getImageUrl())
                                                .error(R.mipmap.ic_launcher)
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .fitCenter()
                                                .circleCrop()
                                                .into(botLogoChat);

                                        GlideApp.with(botLogoChat2.getContext()).load(SingleBotActivity.this.bot.getImageUrl())
                                                .error(R.mipmap.ic_launcher)
                                                .fitCenter()
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .circleCrop()
                                                .into(botLogoChat2);
                                    } else {
                                        GlideApp.with(botLogo.getContext()).load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .override(size, size)
                                                .circleCrop()
                                                .fitCenter()
                                                .into(botLogo);

                                        GlideApp.with(botLogoChat.getContext()).load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .circleCrop()
                                                .fitCenter()
                                                .into(botLogoChat);

                                        GlideApp.with(botLogoChat2.getContext()).load(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                                                .circleCrop()
                                                .fitCenter()
                                                .transition(DrawableTransitionOptions.withCrossFade())
                                                .into(botLogoChat2);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    LogUtils.e(this, TAG, ex.getMessage(), "update_ui_error");
                }
            }

            // The ad area is hidden for premium users or when ads are disabled; this method never
            // shows it again.
            if (Pridatec.isPremium(this) || !Pridatec.enabledAds(this)) {
                parentAdLayout.setVisibility(View.GONE);
            }

            if (bar != null && bot != null) {
                bar.setVisibility(View.GONE);
            }

            // The start buttons are enabled only once both a bot and a sender id exist; otherwise
            // they stay as disableStartButtons left them.
            if (bot == null || Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) {
                LogUtils.w(TAG, "deferring start button as it's still not initialized");
            } else {
                enableStartButtons();
            }

            // Rebuilds the options menu so its items follow the current bot and started state.
            invalidateOptionsMenu();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(this, TAG, e.getMessage(), "exception_update_ui");
            finishAffinity();
        }
    }

    /**
     * Without a bot no menu is shown. After the start, each bot menu option is added in group 0
     * with ids 0, 1, 2 and so on in list order, ahead of the fixed items from basic_main;
     * onOptionsItemSelected maps those ids back to list indexes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (bot != null) {
            MenuInflater inflater = getMenuInflater();

            if (bot.getMenuOptions() != null && started) {
                int index = 0;
                for (com.pridatec.android.sdk.models.Menu menuItem : bot.getMenuOptions()) {
                    menu.add(0, index++, 0, menuItem.getTitle());
                }
            }

            inflater.inflate(R.menu.basic_main, menu);

            return true;
        }

        return false;
    }

    /**
     * Visibility depends on state: delete needs multi mode and a started bot; clear and
     * notification settings need a started bot; remove-ads also needs a non-premium user with
     * billing enabled. A premium user never sees remove-ads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mDeleteBot = menu.findItem(R.id.action_delete_bot);

        if (mDeleteBot != null) {
            mDeleteBot.setVisible(multi && started);
        }

        MenuItem mClearConversation = menu.findItem(R.id.action_clear_conversation);

        if (mClearConversation != null) {
            mClearConversation.setVisible(started);
        }

        MenuItem mNotificationSettings = menu.findItem(R.id.notification_settings);

        if (mNotificationSettings != null) {
            mNotificationSettings.setVisible(started);
        }

        MenuItem mRemoveAds = menu.findItem(R.id.disable_ads);

        boolean isPremium = Pridatec.isPremium(this);
        boolean billingEnabled = Pridatec.isBillingEnabled();

        if (mRemoveAds != null) {
            mRemoveAds.setVisible(!isPremium && billingEnabled && started);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Picks the settings screen by API level: 26 and up use the official package extra, 21 to 25
     * pass "app_package" and "app_uid", older devices open the app details screen. It is started
     * with request code 0, which onActivityResult does not handle.
     */
    private void showNotificationSettings() {
        try {
            Intent settingsIntent = new Intent();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra("app_package", getPackageName());
                settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
            } else {
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
            }

            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivityForResult(settingsIntent, 0);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Fixed items are matched first; home hides the keyboard, goes back and returns true. Any
     * other item with id below 10 in group 0 is a bot menu option: a payload sends the title as
     * text with action type "menu", else a url opens a web view. Ids 10 and above fall through to
     * super without action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_conversation) {
            clearMessages();
        } else if (item.getItemId() == R.id.action_delete_bot) {
            deleteBot(bot);
        } else if (item.getItemId() == R.id.disable_ads) {
            launchBillingFlow();
        } else if (item.getItemId() == R.id.notification_settings) {
            showNotificationSettings();
        } else if (item.getItemId() == R.id.change_language) {
            super.showLangPicker(true);
        } else if (item.getItemId() == android.R.id.home) {
            hideSoftKeyboard();
            onBackPressed();
            return true;
        } else {
            if (item.getItemId() < 10 && item.getGroupId() == 0) {
                // The id is also checked against the list size, so an id past the end of the bot's
                // options does nothing.
                if (bot != null && bot.getMenuOptions() != null && item.getItemId() < bot.getMenuOptions().size()) {
                    com.pridatec.android.sdk.models.Menu menuItem = bot.getMenuOptions().get(item.getItemId());

                    if (menuItem != null) {
                        LogUtils.d(TAG, "menu item clicked - " + menuItem.getTitle());

                        if (!StringUtils.isEmpty(menuItem.getPayload())) {
                            sendMessage(menuItem.getTitle(), menuItem.getPayload(), "menu", false);
                        } else if (!StringUtils.isEmpty(menuItem.getUrl())) {
                            LogUtils.d(TAG, "open url: " + menuItem.getUrl());
                            new FinestWebView(this)
                                    .a0(R.style.FinestWebViewTheme)
                                    .o0(menuItem.getUrl());
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks listeners for the "message.clear" local broadcast to clear this bot's messages, keyed
     * by the current botToken.
     */
    public void clearMessages() {
        Intent intent = new Intent("message.clear");
        intent.putExtra("bot_token", botToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Needs the bot's token and a user id; otherwise nothing happens. It shows a progress dialog
     * and works on a background thread: on API 26 and up the notification channel named by the
     * token is deleted, then the server delete runs synchronously. On success the clear date is
     * recorded, the bot and its messages are removed from the local repositories by token, and the
     * activity finishes on the UI thread. On failure the dialog stays up showing an error message.
     */
    private void deleteBot(final Bot bot) {
        // This local variable shadows the field and holds the token of the bot passed in.
        final String botToken = bot.getToken();

        LogUtils.d(TAG, "deleting bot with " + botToken + " for userId: " + Pridatec.getUserId());

        this.bot.getKeywords();

        if (!StringUtils.isEmpty(botToken) && !StringUtils.isEmpty(Pridatec.getUserId())) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Deleting " + this.bot.getDisplayName());
            progressDialog.setMessage(getString(R.string.wait_wile_bot_deletes));
            progressDialog.show();

            LogUtils.d(TAG, "deleting bot with token: " + botToken + ", for userId: " + Pridatec.getUserId());

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                            LogUtils.d(TAG, "deleting notification channel for bot: " + botToken);
                            notificationManager.deleteNotificationChannel(botToken);
                        }

                        try {
                            BotService service = RetrofitInstance
                                    .getRetrofitInstance()
                                    .create(BotService.class);

                            Response<?> response = service.deleteBotForUser(Pridatec.getUserId(), botToken).execute();

                            if (response.isSuccessful()) {
                                Pridatec.setClearConvoDate(new DateTime());

                                LogUtils.d(TAG, "deleted bot with token: " + botToken);
                                LogUtils.d(TAG, "deleting from botRepo: " + botToken);
                                Pridatec.getBotRepository(getParent()).remove(ObjectFilters.eq("token", botToken));
                                LogUtils.d(TAG, "deleting from messageRepo: " + botToken);
                                Pridatec.getMessageRepository(getParent()).remove(ObjectFilters.eq("botToken", botToken));

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        progressDialog.cancel();
                                        finish();
                                    }
                                });
                            } else {
                                mHandler.post(() -> {
                                    progressDialog.setMessage(getString(R.string.error_deleting_bot));
                                    progressDialog.show();
                                });
                            }
                        } catch (Exception ex) {
                            mHandler.post(() -> {
                                progressDialog.setMessage(getString(R.string.error_deleting_bot));
                                progressDialog.show();
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Takes effect only before onCreate, which is where the layout is inflated.
     */
    public void setActivitiyLayout(int activitiyLayout) {
        this.activitiyLayout = activitiyLayout;
    }

    /**
     * Bundle key shared by onSaveInstanceState and onRestoreInstanceState for the selected page.
     */
    public static String POSITION = "POSITION";

    public enum AdStates {
        Visible, Invisible
    }

    /**
     * The weak reference is unwrapped at once in the constructor. Each fragment gets the bot and
     * token current at its creation; later changes reach it through the references captured in
     * onAttachFragment and the setBot calls in init.
     */
    public class BotPagerAdapter extends FragmentStateAdapter {

        public BotPagerAdapter(WeakReference<FragmentActivity> weakReference) {
            super(weakReference.get());
        }


        @Override
        public Fragment createFragment(int position) {
            LogUtils.d(TAG, "tab: " + position);

            if (position == 0) {
                LogUtils.d(TAG, "initializing bot fragment");
                // Page 0 is the chat fragment; every other position gets the notifications
                // category fragment.
                return SingleBotFragment.getInstance(bot, botToken);
            } else {
                LogUtils.d(TAG, "initializing notifications fragment");
                return CategoryFragment.getInstance(bot, botToken, Constants.Category.NOTIFICATIONS.name().toLowerCase());
            }
        }

        @Override
        public int getItemCount() {
            // Two pages, matching the two titles the tab mediator assigns.
            return NUM_PAGES;
        }
    }

    /**
     * Implementations return false to drop a message before it is broadcast; text, payload and
     * type are the same values passed to sendMessage.
     */
    public interface MessagePreProcessors {
        boolean validate(String text, String payload, String type);
    }

    public MessagePreProcessors getPreValidators() {
        return preValidators;
    }

    public void setPreValidators(MessagePreProcessors preValidators) {
        this.preValidators = preValidators;
    }

    /**
     * Only sets the field; no UI refresh, fragment update or init follows, so callers that need
     * those go through init.
     */
    public void setBot(Bot bot) {
        this.bot = bot;
    }

    public Bot getBot() {
        return bot;
    }

    private static final int NUM_PAGES = 2;

    /**
     * For the storage request, a grant re-runs share on this activity and swallows a
     * SecurityException; a denial, or an empty result from a cancelled request, shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case STORAGE_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        share(this);
                    } catch (SecurityException ignored) {
                        ignored.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "Permission denied",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * The multi flag shapes the title, the logos and the delete item, and it is read when the
     * toolbar and UI are built, so it should be set before onCreate and init run.
     */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return this.multi;
    }
}
