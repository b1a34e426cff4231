/*
 * Shows the user's bots in a grid, filled from a local object repository or, when that holds none,
 * from a bot list broadcast. The lifecycle methods register LocalBroadcastManager receivers for
 * incoming messages, bot lists, sync completion and bot deletion. onResume also sends a launch
 * intent that carries a bot token or name on to a single-bot activity, then fills the grid.
 * populateMyBots queries stored bots on a background executor and posts the view update through
 * mHandler, while the bot-list receiver parses JSON into Bot objects and shows them only when no
 * stored bot has a positive status. Deleting a bot removes its notification channel, its server
 * record, the stored bot and its messages, then fills the grid again.
 */
package com.pridatec.android.sdk.fragments;

import org.dizitart.no2.objects.ObjectRepository;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import executors.TaskExecutor;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.SortOrder;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.dizitart.no2.FindOptions;

/**
 * My Bot grid Fragment
 */

public class MyBotGridFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Tag used for every LogUtils and Log call in this class.
     */
    private static final String TAG = "MyBotGridFragment";

    /**
     * Replaced by a new adapter each time the grid is filled and null until then. The sync
     * receiver checks for null before notifying it; the message receiver passes it on as it is,
     * even when null.
     */
    private BotAdapter botAdapter;
    private BotGrid botGrid;
    private RelativeLayout noBotView;
    private FrameLayout botView;
    private AppCompatButton btnAdd;
    private ProgressBar progressBar;
    private ImageView mLogo;
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the looper of the
     * thread that built the fragment. Background work uses it to apply results to views on that
     * thread.
     */
    private Handler mHandler;
    private TextView messageTextView;
    /**
     * Set true when onCreateView registers mMessageReceiver and false when onPause unregisters it.
     * onResume reads it to decide whether to register that receiver.
     */
    private boolean registered;
    /**
     * Holds the root view's observer captured in the first onViewCreated. Nothing resets it, so
     * later view creations on the same instance skip adding the layout listener.
     */
    private ViewTreeObserver vto;
    private ImageView bubbleLogo;
    private TextView title;


    public MyBotGridFragment() {
        // Created here so the handler exists before any receiver or background task can post to
        // it.
        mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels every notification the app is showing each time this fragment is created, using
        // the application context.
        if (getActivity() != null)
            NotificationManagerCompat.from(getActivity().getApplication()).cancelAll();

        // The sync receiver is registered here, once per onCreate, and unregistered in onDestroy.
        // Its field initializer has already run at this point, so the null check only guards a
        // missing activity.
        if (this.mSyncFinishedReceiver != null && getActivity() != null) {
            LogUtils.d(TAG, "sync receiver registered");
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(this.mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment returns the view and the fragment
        // manager attaches it.
        View view = inflater.inflate(R.layout.multibot_grid_layout, container, false);
        // Each view field is bound on every inflation, so a layout inflated again (e.g. back from
        // the back stack) is the one the fragment updates.
        this.botGrid = view.findViewById(R.id.bot_grid);
        this.noBotView = view.findViewById(R.id.no_bot_view);

        this.botView = view.findViewById(R.id.bot_view);

        this.mLogo = view.findViewById(R.id.clickable_logo);

        this.btnAdd = view.findViewById(R.id.add_bot_from_grid);

        this.progressBar = view.findViewById(R.id.progress_bar);

        this.bubbleLogo = view.findViewById(R.id.bubble_icon);

        this.title = view.findViewById(R.id.title);

        // Registers for "com.pridatec.message.received" and records this in registered, so the
        // onResume that follows does not register the same receiver again.
        if (this.mMessageReceiver != null && getContext() != null) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(this.mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
            registered = true;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Only the sync receiver is unregistered here, matching its registration in onCreate. When
        // there is no context the step is skipped.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.mSyncFinishedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a one-shot layout listener that logs the first global layout and then removes
        // itself. It removes itself through the current view's observer rather than vto, because a
        // ViewTreeObserver can stop being alive and then throws on use.
        if (vto == null) {
            if (getView() != null) {
                vto = getView().getViewTreeObserver();
                if (vto != null)
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LogUtils.d(TAG, "My bot fragment is now visible");
                            if (getView() != null) {
                                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Logs and detaches this fragment from the observer saved in vto. vto must already be set
        // when this runs.
        LogUtils.d(TAG, "My bot fragment is now visible");
        vto.removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receivers...");
            // Unregisters the three receivers that onResume registers, so no bot list, delete or
            // message broadcast reaches the fragment while it is paused.
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(this.mBotListReceiver);
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(this.mDeleteBotReceiver);
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(this.mMessageReceiver);
            registered = false;
        }

        // Only the add button loses its click listener while paused; the logo listeners stay set.
        // onResume sets all three again.
        if (btnAdd != null) {
            btnAdd.setOnClickListener(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        //register receiver if not already registered
        if (this.mMessageReceiver != null && getContext() != null && !registered) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(this.mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
        }

        // Registered on every resume and unregistered in onPause, so bot lists are received only
        // while the fragment is resumed. Unlike the other registrations, this one does not check
        // getContext for null.
        if (this.mBotListReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(this.mBotListReceiver, new IntentFilter("bot.list.received"));
        }

        // Launch handling: token and name come from intent extras. A missing extra becomes "", so
        // the isEmpty calls below can run without null checks.
        String tokenStr = null;
        String name = null;
        Intent intent = null;

        if (getActivity() != null)
            intent = getActivity().getIntent();

        if(intent != null) {
            Uri uri = intent.getData();

            if (intent.hasExtra("token")) {
                tokenStr = intent.getStringExtra("token");
            } else {
                tokenStr = "";
            }

            if (intent.hasExtra("name")) {
                name = intent.getStringExtra("name");
            } else {
                name = "";
            }

            // The URI is used only when neither extra was given. Its last path segment becomes the
            // name; for example, a path of /a/helper gives "helper".
            if(tokenStr.isEmpty() && name.isEmpty() && uri != null) {
                //get last segment
                String lastSegment = uri.getLastPathSegment();
                // getLastPathSegment returns the decoded segment, so an encoded slash can appear
                // inside it. Every slash is stripped, so "x%2Fy" becomes "xy".
                if (lastSegment != null && lastSegment.contains("/")) {
                    name = lastSegment.replace("/", "");
                } else {
                    name = lastSegment;
                }

                LogUtils.d(TAG, "trying to parse intent with name: " + name);
            }

            // The DONE extra marks the intent as consumed. It is written back below, so a later
            // resume with the same activity intent does not launch the bot again.
            if (!intent.getBooleanExtra("DONE", false)) {
                if(!StringUtils.isEmpty(tokenStr) || !StringUtils.isEmpty(name)) {
                    LogUtils.d(TAG, "got a new intent with token: " + tokenStr +", name: " + name);
                    try {
                        // The target activity's class name is read from the app's manifest
                        // meta-data. GET_META_DATA is needed for ai.metaData to be filled in.
                        ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getApplication().getPackageName(), PackageManager.GET_META_DATA);
                        Bundle aBundle = ai.metaData;
                        String className = aBundle.getString("com.pridatec.android.sdk.single.activity.registered");

                        // Any failure lands in the catch below, which starts SingleBotActivity
                        // with the same extras instead. That covers a missing meta-data bundle or
                        // key, an unknown class name and a null activity.
                        Intent newIntent = new Intent(getActivity(), Class.forName(className));
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // FLAG_ACTIVITY_CLEAR_TASK works only together with NEW_TASK. The pair
                        // clears the current task so the launched activity becomes its root.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.putExtra("botToken", tokenStr);
                        newIntent.putExtra("name", name);
                        startActivity(newIntent);
                    } catch (Exception e) {
                        LogUtils.w(TAG, e.getMessage());

                        Intent newIntent = new Intent(getActivity(), SingleBotActivity.class);
                        newIntent.putExtra("botToken", tokenStr);
                        newIntent.putExtra("name", name);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newIntent);

                    }
                }

                // Set whether or not an activity was started, so each intent is examined only
                // once.
                intent.putExtra("DONE", true);
            }
        }

        if (getActivity() != null && intent != null) {
            // Stores the intent, now flagged DONE, as the activity's current intent so getIntent
            // on later resumes returns it.
            getActivity().setIntent(intent);
        }

        //register receiver for deleting bots
        if (this.mDeleteBotReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(this.mDeleteBotReceiver, new IntentFilter("bot.delete"));
        }

        // The grid is filled again on every resume, so changes made while paused, such as
        // deletions, show up.
        populateMyBots();

        if (btnAdd != null) {
            // One listener serves all three views; onClick tells them apart by view id.
            btnAdd.setOnClickListener(this.mBtnAddListener);
        }

        if (mLogo != null) {
            mLogo.setOnClickListener(this.mBtnAddListener);
        }

        if (bubbleLogo != null) {
            bubbleLogo.setOnClickListener(this.mBtnAddListener);
        }

        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStop() {
        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receiver");
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(this.mMessageReceiver);
        }

        super.onStop();
    }



    private void checkAndSetMessageView(String tab) {

    }


    private void populateMyBots() {
        // When the repository is null nothing happens: no query runs and the progress bar is left
        // as it is.
        ObjectRepository<Bot> botObjectRepository = Pridatec.getBotRepository(getContext());
        if (botObjectRepository != null) {
            TaskExecutor.getInstance().background().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "populating bots from local");
                            // Only bots whose status equals 1 are shown, newest "updated" first.
                            // The query runs on the TaskExecutor background thread so the
                            // repository is not read on the UI thread.
                            final List<Bot> _botList = botObjectRepository.find(
                                    ObjectFilters.eq("status", 1), FindOptions.sort("updated", SortOrder.Descending)).toList();
                            LogUtils.d(TAG, "found: " + _botList.size());
                            // If the fragment is already detached, the result is dropped rather
                            // than posted to views.
                            if (getActivity() != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_botList.size() > 0) {
                                            progressBar.setProgress(100);
                                            progressBar.setVisibility(View.GONE);
                                            showBotViews();
                                            // The array is sized before the placeholder is added,
                                            // so toArray allocates a new array one element larger.
                                            // For example, 3 stored bots give a 4-element array
                                            // with the empty Bot last.
                                            Bot[] bots = new Bot[_botList.size()];
                                            _botList.add(new Bot()); //a dummy bot for addNewBot
                                            botAdapter = new BotAdapter(getContext(),
                                                    _botList.toArray(bots), BotAdapter.ViewType.GRID);
                                            botGrid.setAdapter(botAdapter);
                                            botGrid.setVisibility(View.VISIBLE);
                                            botAdapter.notifyDataSetChanged();
                                        } else { //no local bots yet
                                            // isRunning keeps repeated calls, such as one on each
                                            // resume or after a delete, from starting a second
                                            // fetch while one is in progress.
                                            if (!BotListService.isRunning()) {
                                                progressBar.setVisibility(View.VISIBLE);
                                                BotListService.execute(getContext(), true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }


    private void showAddNewBotViews() {
    }

    private void showBotViews() {
        // Sets the heading to the "my bots" string when stored bots are shown; setFeaturedTitle
        // sets the other heading.
        title.setText(R.string.mybots);
    }

    private void showBotListActivity() {
        // Opens the bot catalogue activity from the add button or the add fab.
        startActivity(new Intent(getActivity(), BotTabListActivity.class));
    }


    /**
     * The add_bot_from_grid and add_fab ids open BotTabListActivity. The logo and bubble icon both
     * open the website string in a Chrome tab through ChromeTabUtils. Clicks from any other id are
     * ignored.
     */
    private View.OnClickListener mBtnAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_bot_from_grid || v.getId() == R.id.add_fab) {
                LogUtils.d(TAG, "btn add clicked");
                showBotListActivity();
            } else if(v.getId() == R.id.clickable_logo) {
                Log.i(TAG, "mLogo clicked");
                ChromeTabUtils
                        .getInstance(ViewUtils.getBaseActivity(v))
                        .open(v, getString(R.string.website), true);
            } else if(v.getId() == R.id.bubble_icon) {
                ChromeTabUtils
                        .getInstance(ViewUtils.getBaseActivity(v))
                        .open(v, getString(R.string.website), true);
            }
        }
    };

    /**
     * Broadcast receiving event for bot finished syncing with UI
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            // A missing count extra defaults to 0, so it is treated the same as nothing synced.
            // The refresh runs only when a positive count is reported and an adapter already
            // exists.
            if(intent != null && intent.getIntExtra("number_of_messages_synced", 0) > 0) {
                if (botAdapter != null) {
                    // The notify is posted through mHandler so the adapter changes on the
                    // handler's thread rather than inside onReceive.
                    mHandler.post( () -> botAdapter.notifyDataSetChanged() );
                }
            } else {
                LogUtils.d(TAG, "ignoring as nothing to sync");
            }
        }
    };

    /**
     * Broadcast receiving event for bot list
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "bot list loaded intent");
            // A fresh list for each broadcast, filled only with parsed bots whose status is above
            // 0.
            final ArrayList<Bot> botList = new ArrayList<>();
            if (intent.hasExtra("bots")) {
                String botsString = intent.getStringExtra("bots");
                try {
                    if (!StringUtils.isEmpty(botsString)) {
                        LogUtils.d(TAG, "bots: " + botsString);
                        JSONArray botJsonArray = null;
                        try {
                            // If the payload is not a JSON array, it is checked as a JSON object
                            // with a message field. That result is discarded and botJsonArray
                            // stays null, so nothing is shown. Logging happens only when the
                            // payload is not a JSON object either, and it logs the array error's
                            // message.
                            botJsonArray = new JSONArray(botsString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                boolean hasMessageField = new JSONObject(botsString).has("message");
                            } catch (Exception ex) {
                                LogUtils.e(context, TAG, e.getMessage(), "error_bot_fragment_load");
                            }
                        }
                        if (botJsonArray != null && botList.isEmpty()) {
                            for (int i = 0; i < botJsonArray.length(); i++) {
                                // token, displayName, name and status are required. getString and
                                // getInt throw JSONException when a key is missing, and the outer
                                // catch then drops the whole list, not just this bot.
                                JSONObject jsonObject = botJsonArray.getJSONObject(i);
                                Bot bot = new Bot();
                                String botToken = jsonObject.getString("token");
                                bot.setDisplayName(jsonObject.getString("displayName"));
                                bot.setToken(botToken);
                                bot.setName(jsonObject.getString("name"));
                                bot.setStatus(jsonObject.getInt("status"));
                                if (jsonObject.has("image_url")) {
                                    bot.setImageUrl(jsonObject.getString("image_url"));
                                }
                                if (jsonObject.has("description")) {
                                    bot.setDescription(jsonObject.getString("description"));
                                }
                                if (jsonObject.has("developer")) {
                                    Developer developer = new Developer();
                                    JSONObject devJsonObject = jsonObject.getJSONObject("developer");
                                    if (devJsonObject.has("url")) {
                                        developer.setUrl(devJsonObject.getString("url"));
                                    }
                                    if (devJsonObject.has("name")) {
                                        developer.setName(devJsonObject.getString("name"));
                                    }
                                    if (devJsonObject.has("avatar")) {
                                        developer.setAvatar(devJsonObject.getString("avatar"));
                                    }

                                    bot.setDeveloper(developer);
                                }
                                if (jsonObject.has("menu")) {
                                    List<Menu> menuList = new ArrayList<>();
                                    JSONArray menuJsonArray = jsonObject.getJSONArray("menu");
                                    for (int j = 0; j < menuJsonArray.length(); j++) {
                                        JSONObject menuJsonObject = menuJsonArray.getJSONObject(j);
                                        // Menu entries without both a title and a type are
                                        // skipped; url and payload are optional.
                                        if (menuJsonObject.has("title") && menuJsonObject.has("type")) {
                                            Menu menu = new Menu();
                                            menu.setTitle(menuJsonObject.getString("title"));
                                            menu.setType(menuJsonObject.getString("type"));
                                            if (menuJsonObject.has("url")) {
                                                menu.setUrl(menuJsonObject.getString("url"));
                                            }
                                            if (menuJsonObject.has("payload")) {
                                                menu.setPayload(menuJsonObject.getString("payload"));
                                            }
                                            menuList.add(menu);
                                        }
                                    }
                                    bot.setMenuOptions(menuList);
                                }
                                // Keywords are parsed in their own try, so malformed keywords lose
                                // only the keywords and the bot is still kept. Duplicates are
                                // dropped and first-seen order is kept; for example, ["a","b","a"]
                                // gives ["a","b"].
                                try {
                                    if (jsonObject.has("keywords")) {
                                        List<String> keywordList = new ArrayList<>();
                                        JSONArray keywordsJsonArray = jsonObject.getJSONArray("keywords");

                                        if (keywordsJsonArray != null) {
                                            for (int x = 0; x < keywordsJsonArray.length(); x++) {
                                                String keyword = keywordsJsonArray.getString(x);

                                                if (!keywordList.contains(keyword)) {
                                                    keywordList.add(keyword);
                                                }
                                            }
                                        }
                                        bot.setKeywords(keywordList);
                                    }
                                } catch (Exception e) {
                                    LogUtils.d(TAG, "error parsing keywords");
                                }

                                if(jsonObject.has("composer_disabled")) {
                                    bot.setComposerDisabled(jsonObject.getBoolean("composer_disabled"));
                                }

                                if(jsonObject.has("featured")) {
                                    bot.setFeatured(jsonObject.getBoolean("featured"));
                                }


                                // Any positive status is accepted here, while populateMyBots shows
                                // only stored bots whose status equals 1.
                                if (bot.getStatus() > 0) {
                                    botList.add(bot);
                                }
                            }

                            //populate bots
                            populateBotsFromList(botList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows the received list only if the local repository has no bot with a positive status, so
     * stored bots win over the cloud list. LocalBroadcastManager delivers on the main thread, so
     * the views are changed directly here.
     */
    private void populateBotsFromList(ArrayList<Bot> botList) {
        try {
            ObjectRepository<Bot> botRepository = Pridatec.getBotRepository(getContext());
            List<Bot> myBotList = botRepository.find(
                    ObjectFilters.gt("status", 0), FindOptions.sort("updated", SortOrder.Descending)).toList();
            // On a non-empty store nothing changes, and the stored grid filled by populateMyBots
            // stays in place.
            if (myBotList.isEmpty()) {
                LogUtils.d(TAG, "loading " + botList.size() + " bots from cloud");
                setFeaturedTitle();
                //add a dummy bot for addNewBot
                botList.add(new Bot());
                progressBar.setVisibility(View.GONE);
                // Same sizing as in populateMyBots: toArray grows the array by one, so the empty
                // placeholder Bot is last.
                Bot[] bots = new Bot[botList.size()];
                botAdapter = new BotAdapter(getContext(), botList.toArray(bots), BotAdapter.ViewType.GRID);
                botGrid.setAdapter(botAdapter);
                botAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtils.e(getContext(), TAG, e.getMessage(), "error_in_populating_grid");
            if (!BotListService.isRunning()) {
                progressBar.setVisibility(View.VISIBLE);
                BotListService.execute(getContext(), true);
            }
        }
    }

    private void setFeaturedTitle() {
        // Heading used when the grid shows bots from the received list rather than stored bots.
        title.setText(R.string.featured_bots);
    }

    /**
     * Broadcast receiving event for deleting bot
     */
    private BroadcastReceiver mDeleteBotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delete requests are ignored until Pridatec reports that its activity is initialized.
            if (Pridatec.isActivityInitialized()) {
                LogUtils.d(TAG, "incoming delete bot intent received...");
                deleteBot(intent);
            }
        }
    };

    /**
     * Needs a non-empty bot_token extra and a non-empty user id; otherwise the request does
     * nothing. The progress bar is reset to 0 and shown before the work moves to AsyncTask's
     * default executor.
     */
    private void deleteBot(Intent intent) {

        String botToken = intent.getStringExtra("bot_token");

        LogUtils.d(TAG, "deleting bot with " + botToken + " for userId: " + Pridatec.getUserId());


        if (!StringUtils.isEmpty(botToken) && !StringUtils.isEmpty(Pridatec.getUserId())) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            LogUtils.d(TAG, "deleting bot with token: " + botToken + ", for userId: " + Pridatec.getUserId());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // getActivity is read on the background thread. If the fragment is
                        // detached by then, the exception reaches the outer catch, which only
                        // prints it, and nothing is deleted.
                        NotificationManager notificationManager =
                                (NotificationManager) getActivity().getApplicationContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

                        // Notification channels exist only from API 26. The channel removed is the
                        // one whose id equals the bot token.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                            LogUtils.d(TAG, "deleting notification channel for bot: " + botToken);
                            notificationManager.deleteNotificationChannel(botToken);
                        }

                        try {
                            Bot bot = Pridatec.getBotRepository(getContext()).
                                    find(ObjectFilters.eq("token", botToken)).firstOrDefault();

                            List<String> keywords;

                            if (bot != null) {
                                if (bot.getKeywords() != null) {
                                    keywords = bot.getKeywords();
                                } else {
                                    keywords = new ArrayList<>();
                                }
                            } else {
                                keywords = new ArrayList<>();
                            }


                            if (!(Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty())) {//if user is not anonymous
                                // A failed server response still lets the local removal below go
                                // ahead; only a success sets the clear-conversation date. An
                                // exception from the call jumps to showDeleteError and skips all
                                // local removal.
                                if (botService.deleteBotForUser(Pridatec.getUserId(), botToken).execute().isSuccessful()) {
                                    Pridatec.setClearConvoDate(new DateTime());
                                }
                            }

                            LogUtils.d(TAG, "deleted bot with token: " + botToken);
                            LogUtils.d(TAG, "deleting from botRepo: " + botToken);
                            // The stored bot is removed first, then every message whose botToken
                            // matches, so the repopulated grid no longer lists the bot.
                            Pridatec.getBotRepository(getContext()).remove(ObjectFilters.eq("token", botToken));

                            LogUtils.d(TAG, "deleting from messageRepo: " + botToken);
                            Pridatec.getMessageRepository(getContext()).remove(ObjectFilters.eq("botToken", botToken));

                            if (botGrid != null) {
                                // Posted to botGrid so populateMyBots starts from the UI thread,
                                // which also hides nothing until its own query finishes.
                                botGrid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateMyBots();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            showDeleteError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showDeleteError() {
        // Posted through mHandler because deleteBot calls this from a background thread, and a
        // dialog must be built on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle("Error Occurred")
                        .setMessage("Check your internet connection and try again")
                        .setCancelable(true)
                        .show();
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "incoming message received: " + intent.toString());
            // Passes the message on to MessageHelpers together with botService, the current
            // adapter (which may still be null) and the sender id. The receiver is registered in
            // onCreateView and onResume and unregistered in onPause and onStop.
            MessageHelpers.handleIncomingRemoteMessage(botService, intent, botAdapter, getContext(), Pridatec.getSenderId());
        }
    };


}
