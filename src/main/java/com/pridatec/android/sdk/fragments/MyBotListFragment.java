/*
 * Shows the user's bots in a grid and in a horizontal strip, filled from a local Nitrite
 * repository and from broadcasts. onCreate fetches the bot and message repositories, and
 * onCreateView caches the views. onViewCreated wires the horizontal RecyclerView and its scroll
 * arrow. onResume registers four local broadcast receivers, starts the bot list service, opens a
 * bot named by the activity's intent, populates from the repository and attaches click handlers;
 * onPause unregisters the receivers and drops the API client. A delete broadcast removes the bot
 * on the server, then from both repositories, then repopulates on the main thread.
 */
package com.pridatec.android.sdk.fragments;

import org.dizitart.no2.objects.ObjectRepository;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.adapters.HorizontalBotListAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

public class MyBotListFragment extends BaseFragment {

    private static final String TAG = "MyBotListFragment";

    /**
     * Nitrite repository of stored bots, set once in onCreate. Both populate methods read it, and
     * a successful delete prunes it by token.
     */
    private ObjectRepository<Bot> botRepository;
    /**
     * Stored messages. Here it is only used to drop every message whose botToken matches a deleted
     * bot.
     */
    private ObjectRepository<Message> messageRepository;

    /**
     * Grid adapter, replaced by a new instance on every populate call. The sync receiver checks it
     * for null because it stays unset until the first populate.
     */
    private BotAdapter botAdapter;
    /**
     * Created once in onViewCreated and kept across view re-creation, so the populate methods can
     * call setBots and the arrow logic can read its item count.
     */
    private HorizontalBotListAdapter horizontalBotListAdapter;

    private RelativeLayout noBotView;
    private FrameLayout botView;
    private ImageView mLogo;
    private BotGrid botGrid;
    private ProgressBar progressBar;
    private AppCompatButton btnAdd;
    private ImageView bubbleLogo;
    private RecyclerView recyclerView;
    private TextView viewAllTv;
    private TextView messageTextView;

    private TextView poweredByTv;

    private ImageView arrowIcon;

    /**
     * Horizontal manager created in onViewCreated; while it is null, isArrowToBeShown reports
     * false.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Built lazily in onResume and cleared in onPause, so each resume gets a fresh client.
     * botService is derived from it and is what mMessageReceiver passes on.
     */
    private Retrofit retrofit;
    private BotService botService;

    /**
     * One listener shared by six views and dispatched on view id. onResume attaches it to all of
     * them; onPause detaches it only from the add button.
     */
    private View.OnClickListener mBtnAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both add buttons open the tabbed bot list screen, the same target as the view-all
            // label.
            if (v.getId() == R.id.add_fab || v.getId() == R.id.add_bot_from_grid) {
                LogUtils.d(TAG, "btn add clicked");
                showBotListActivity();
            } else if (v.getId() == R.id.clickable_logo || v.getId() == R.id.powered_by_tv) {
                Log.i(TAG, "mLogo clicked");
                // The logo and the powered-by label open the website string resource in a custom
                // tab, through the hosting base activity.
                ChromeTabUtils chrome = ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v));
                chrome.open(v, getString(R.string.website), true);
            } else if (v.getId() == R.id.bubble_icon) {
                ChromeTabUtils chrome = ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v));
                chrome.open(v, getString(R.string.website), true);
            } else if (v.getId() == R.id.view_all_tv) {
                showBotListActivity();
            } else if (v.getId() == R.id.arrow_btn) {
                LogUtils.d(TAG, "Arrow clicked");

                // Scrolls to the last index, itemCount - 1, so with 4 items it goes to position 3.
                // The arrow is hidden at once instead of waiting for the scroll listener to
                // re-check it.
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(horizontalBotListAdapter.getItemCount() - 1);
                    hideScrollArrow();
                }

            }

        }
    };

    /**
     * Listens for message.sync.finished and only redraws the current grid; it does not rebuild the
     * grid from the repository.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            if (botAdapter != null) {
                LogUtils.d(TAG, "notifying the grid...");
                botAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Turns the bots extra, a JSON array string, into Bot objects and hands them to
     * populateBotsFromList.
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "bot list loaded intent");
            ArrayList<Bot> bots = new ArrayList<>();

            if (intent.hasExtra("bots")) {
                String  data = intent.getStringExtra("bots");
                try {
                    if (!StringUtils.isEmpty(data)) {
                        JSONArray botsArray = null;
                        // A payload that is not an array leaves botsArray null, so nothing is
                        // populated. One that is neither an array nor an object throws into the
                        // outer catch.
                        try {
                            botsArray = new JSONArray(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JSONObject object = new JSONObject(data);
                            object.has("message");
                        }

                        if (botsArray != null && bots.isEmpty()) {
                            LogUtils.d(TAG, "Populating bots from receiver");
                            bots.clear();
                            for (int i = 0; i < botsArray.length(); i++) {
                                JSONObject item = botsArray.getJSONObject(i);
                                Bot bot = new Bot();
                                // token, displayName, name and status are required. A missing one
                                // throws JSONException, which the outer catch takes, and the whole
                                // list is dropped rather than just this item.
                                String token = item.getString("token");
                                bot.setDisplayName(item.getString("displayName"));
                                bot.setToken(token);
                                bot.setName(item.getString("name"));
                                bot.setStatus(item.getInt("status"));

                                if (item.has("image_url")) {
                                    bot.setImageUrl(item.getString("image_url"));
                                }

                                if (item.has("description")) {
                                    bot.setDescription(item.getString("description"));
                                }

                                if (item.has("developer")) {
                                    Developer dev = new Developer();
                                    JSONObject devJson = item.getJSONObject("developer");
                                    if (devJson.has("url")) {
                                        dev.setUrl(devJson.getString("url"));
                                    }
                                    if (devJson.has("name")) {
                                        dev.setName(devJson.getString("name"));
                                    }
                                    if (devJson.has("avatar")) {
                                        dev.setAvatar(devJson.getString("avatar"));
                                    }

                                    bot.setDeveloper(dev);
                                }

                                // Menu entries lacking title or type are skipped silently, and url
                                // and payload stay unset when absent.
                                if (item.has("menu")) {
                                    List<Menu> menuOptions = new ArrayList<>();
                                    JSONArray jsonArray = item.getJSONArray("menu");
                                    for (int k = 0; k  < jsonArray.length(); k++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                                        if (jsonObject.has("title") && jsonObject.has("type")) {
                                            Menu m = new Menu();
                                            m.setTitle(jsonObject.getString("title"));
                                            m.setType(jsonObject.getString("type"));
                                            if (jsonObject.has("url")) {
                                                m.setUrl(jsonObject.getString("url"));
                                            }
                                            if (jsonObject.has("payload")) {
                                                m.setPayload(jsonObject.getString("payload"));
                                            }

                                            menuOptions.add(m);
                                        }
                                    }
                                    bot.setMenuOptions(menuOptions);
                                }

                                if (item.has("composer_disabled")) {
                                    bot.setComposerDisabled(item.getBoolean("composer_disabled"));
                                }


                                // Only positive statuses are kept, so statuses 1, 0 and 2 leave
                                // two bots. The repository queries in this class match status 1
                                // exactly instead.
                                if (bot.getStatus() > 0)
                                    bots.add(bot);
                            }

                            // Called even when every item was filtered out; an empty list then
                            // takes the empty-state branch there.
                            populateBotsFromList(bots);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Hands incoming remote messages to MessageHelpers along with the current API service, grid
     * adapter, context and user id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageHelpers.handleIncomingRemoteMessage(botService, intent, botAdapter, getContext(), Pridatec.getUserId());
        }
    };

    /**
     * Listens for bot.delete; the bot_token extra names the bot to remove, and the call is made
     * only when the SDK reports its activity as initialized.
     */
    private BroadcastReceiver mDeleteBotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Pridatec.isActivityInitialized()) {
                LogUtils.d(TAG, "incoming delete bot intent received...");
                deleteBot(intent);
            }
        }
    };

    /**
     * Does nothing unless both the "bot_token" extra and the user id are non-empty. The progress
     * bar is shown here and hidden again by populateMyBots, or by showDeleteError.
     */
    private void deleteBot(Intent intent) {
        String token = intent.getStringExtra("bot_token");
        LogUtils.d(TAG, "deleting bot with " + token + " for userId: " + Pridatec.getUserId());
        if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(Pridatec.getUserId())) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            LogUtils.d(TAG, "deleting bot with token: " + token + ", for userId: " + Pridatec.getUserId());

            // Runs on AsyncTask's background executor because the network call below is
            // synchronous. UI work goes back to the main thread through runOnUiThread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationManager mNotificationManager =  (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        // Notification channels exist only from Android O on, and the channel id
                        // deleted here is the bot token.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  &&
                                mNotificationManager != null) {
                            LogUtils.d(TAG, "deleting notification channel for bot: " + token);
                            mNotificationManager.deleteNotificationChannel(token);
                        }

                        // A separate client is built here, so the deletion does not depend on the
                        // botService field that onPause clears.
                        Retrofit retrofit = new Retrofit.Builder()
                                .client(Pridatec.getOkHttpClient())
                                .baseUrl("https://api.example/v1/")
                                .addConverterFactory(ScalarsConverterFactory.create())
                                .build();

                        try {
                            // execute() blocks this background thread until the server answers. A
                            // non-2xx code goes to the else branch, and I/O and other failures go
                            // to the catch.
                            Response response = retrofit.create(BotService.class).deleteBotForUser(Pridatec.getUserId(), token).execute();
                            if (response.isSuccessful()) {
                                // The clear-conversation date is set to now before the local
                                // records go. The bot is removed by its token field and its
                                // messages by their botToken field.
                                Pridatec.setClearConvoDate(new DateTime());
                                botRepository.remove(ObjectFilters.eq("token", token));
                                LogUtils.d(TAG, "deleted bot with token: " + token);
                                LogUtils.d(TAG, "deleting from botRepo: " + token);
                                LogUtils.d(TAG, "deleting from messageRepo: " + token);
                                messageRepository.remove(ObjectFilters.eq("botToken", token));

                                // The repository changes happen off the main thread; the lists are
                                // then rebuilt on the main thread from what remains.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateMyBots();
                                    }
                                });

                            } else {
                                LogUtils.e(getContext(), TAG, "error from acme api - status: " + response.code(), "error_delete_bot_api_failure");
                                showDeleteError();
                            }
                        } catch (Exception e) {
                            LogUtils.e(getContext(), TAG, "error deleting the bot with token: " + token + ", message: " + e.getMessage(), "delete_bot_error");
                            showDeleteError();
                        }

                    } catch (Exception ie) {
                        // This outer catch covers failures before the request, such as getting the
                        // notification service, and no error dialog is shown for them.
                        LogUtils.e(getContext(), TAG, "error deleting the bot with token: " + token + ", message: " + ie.getMessage(), "delete_bot_error");
                        ie.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null checks keep repositories that were already fetched, so a repeated onCreate on
        // the same instance does not replace them.
        if (botRepository == null) {
            botRepository = Pridatec.getBotRepository(getContext());
        }

        if (messageRepository == null) {
            messageRepository = Pridatec.getMessageRepository(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only caches view references here. Click listeners are attached in onResume, and the
        // horizontal list is configured in onViewCreated.
        View view = inflater.inflate(R.layout.multibot_horizontal_list_rectangle_layout, container, false);

        botGrid = view.findViewById(R.id.bot_grid);

        noBotView = view.findViewById(R.id.no_bot_view);

        botView = view.findViewById(R.id.bot_view);

        mLogo = view.findViewById(R.id.clickable_logo);

        btnAdd = view.findViewById(R.id.add_bot_from_grid);

        progressBar = view.findViewById(R.id.progress_bar);

        bubbleLogo = view.findViewById(R.id.bubble_icon);

        recyclerView = view.findViewById(R.id.bot_list_recyclerv);

        viewAllTv = view.findViewById(R.id.view_all_tv);

        arrowIcon = view.findViewById(R.id.arrow_btn);

        poweredByTv = view.findViewById(R.id.powered_by_tv);

        return view;
    }

    @Override
    public void onPause() {
        // Unregisters the four receivers registered in onResume, so no broadcast reaches this
        // fragment while it is paused.
        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receivers...");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDeleteBotReceiver);
        }

        btnAdd.setOnClickListener(null);

        // Dropping the client and service makes the next onResume build new ones.
        retrofit = null;
        botService = null;

        super.onPause();
    }

    @Override
    public void onResume() {
        // The list receiver is registered before the list service is started, so a result
        // broadcast sent after the start has a listener.
        if (mBotListReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBotListReceiver,
                    new IntentFilter("bot.list.received"));
        }

        if (!BotListService.isRunning()) {
            BotListService.execute(getContext());
        }

        Intent i = null;
        if (getActivity() != null) {
            i = getActivity().getIntent();
        }
        // Handles a launch intent carrying a bot token once: the DONE extra marks it as handled,
        // so later resumes do not open the same bot again.
        if (null != i) {
            String token = i.getStringExtra("token");
            boolean done = i.getBooleanExtra("DONE", false);
            if (!done) {
                LogUtils.d(TAG, "got a new intent with token: " + token);
                if (!StringUtils.isEmpty(token)) {
                    try {
                        // Reads the activity class name from the application's manifest meta-data.
                        // Any failure, such as missing meta-data or an unknown class, lands in the
                        // catch, which falls back to SingleBotActivity.
                        ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getApplication().getPackageName(), PackageManager.GET_META_DATA);
                        String clsName = ai.metaData.getString("com.pridatec.android.sdk.single.activity.registered"); //this retrieves the class name as string. But we still need to convert to corresponding class name yet :)
                        Class<?> registeredActivityClass = Class.forName(clsName);

                        Intent intent = new Intent(getActivity(), registeredActivityClass);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the registered
                        // activity. The fallback intent is sent without these flags, and both pass
                        // the token under botToken instead of token.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("botToken", token);
                        startActivity(intent);

                    } catch (Exception e) {
                        LogUtils.w(TAG, e.getMessage());
                        Intent intent = new Intent(getActivity(), SingleBotActivity.class);
                        intent.putExtra("botToken", token);
                        startActivity(intent);
                    }
                }

                // Set even when the token is empty, so each intent is inspected at most once.
                i.putExtra("DONE", true);
            }
        }

        if (getActivity() != null && i != null) {
            // Stores the marked intent back on the activity so the DONE flag is seen on the next
            // resume.
            getActivity().setIntent(i);
        }

        if (mSyncFinishedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncFinishedReceiver,
                    new IntentFilter("message.sync.finished"));
        }

        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                    new IntentFilter("com.pridatec.message.received"));
        }

        if (mDeleteBotReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDeleteBotReceiver,
                    new IntentFilter("bot.delete"));
        }
        // populateMyBots reads only the local repository, so it can run before the client below is
        // built.
        populateMyBots();
        btnAdd.setOnClickListener(mBtnAddListener);
        mLogo.setOnClickListener(mBtnAddListener);
        bubbleLogo.setOnClickListener(mBtnAddListener);
        viewAllTv.setOnClickListener(mBtnAddListener);
        arrowIcon.setOnClickListener(mBtnAddListener);
        poweredByTv.setOnClickListener(mBtnAddListener);

        if (retrofit == null) {
            // The scalars converter leaves response bodies as plain strings.
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl("https://api.example/v1/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }

        if (botService == null) {
            botService = retrofit.create(BotService.class);
        }

        super.onResume();
    }

    /**
     * Only acts when the repository holds no bots with status 1. Otherwise the stored bots shown
     * by populateMyBots stay, and the broadcast list is ignored. The horizontal list gets one
     * randomly picked bot (none from an empty list) followed by a blank Bot.
     */
    private void populateBotsFromList(ArrayList<Bot> bots) {
        List<Bot> localBots = botRepository.find(ObjectFilters.eq("status", 1)).toList();
        if (localBots.isEmpty()) {
            if (bots.size() <= 0) {
                showAddNewBotViews();
            } else {
                showBotViews();
            }

            ArrayList<Bot> horizontalBots = new ArrayList<>();
            if (!bots.isEmpty()) {
                // Random index in the range 0 to size - 1, so with 5 bots it is 0 to 4, and each
                // broadcast can feature a different bot.
                int index = new Random().nextInt(bots.size());
                Bot randomBot = bots.get(index);
                horizontalBots.add(randomBot);
            }
            horizontalBots.add(new Bot());

            // toArray fills this exactly sized array. Unlike populateMyBots, the grid here gets no
            // blank trailing Bot.
            Bot[] list = new Bot[bots.size()];

            botAdapter = new BotAdapter(getContext(), bots.toArray(list), BotAdapter.ViewType.GRID);
            botGrid.setAdapter(botAdapter);
            horizontalBotListAdapter.setBots(horizontalBots);

            // The arrow state follows the new item count.
            if (isArrowToBeShown()) {
                showScrollArrow();
            } else {
                hideScrollArrow();
            }
        }
    }

    private void populateMyBots() {
        // Ends any progress shown by deleteBot, whether or not the repository is available.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);

        LogUtils.d(TAG, "populating bots from local");


        if (botRepository != null) {
            // Only bots with status exactly 1 are shown; other stored bots stay in the repository
            // but are hidden.
            List<Bot> bots = botRepository.find(ObjectFilters.eq("status", 1)).toList();
            LogUtils.d(TAG, "found: " + bots.size());

            // With no stored bots the list service is started, unless it is already running, so
            // its broadcast can fill the screen through populateBotsFromList.
            if (bots.size() <= 0) {
                showAddNewBotViews();
                if (!BotListService.isRunning()) {
                    BotListService.execute(getContext());
                }
            } else {
                showBotViews();
            }

            // A blank Bot goes at the end of both lists, so 3 stored bots give 4 items and an
            // empty repository gives 1.
            bots.add(new Bot());

            Bot[] list = new Bot[bots.size()];

            botAdapter = new BotAdapter(getContext(), bots.toArray(list), BotAdapter.ViewType.GRID);
            botGrid.setAdapter(botAdapter);

            // The cast needs the list from toList to be an ArrayList at run time, or it throws
            // ClassCastException. The horizontal adapter gets this same list, blank entry
            // included.
            horizontalBotListAdapter.setBots((ArrayList<Bot>) bots);

            if (isArrowToBeShown()) {
                showScrollArrow();
            } else {
                hideScrollArrow();
            }
        } else {
            // Without a repository nothing is drawn, and only the list service is started.
            if (!BotListService.isRunning()) {
                BotListService.execute(getContext());
            }
        }

    }

    /**
     * True while the last item is not fully on screen. With 4 items and position 2 as the last
     * completely visible one, 2 < 3 and the arrow shows; when no item is fully visible the layout
     * manager returns -1.
     */
    private boolean isArrowToBeShown() {

        if (layoutManager == null) {
            return false;
        }

        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        return lastVisiblePosition < horizontalBotListAdapter.getItemCount() - 1;
    }

    private void showAddNewBotViews() {
    }

    private void checkAndSetMessageView(String message) {
    }

    /**
     * Swaps the empty-state layout for the bot content.
     */
    private void showBotViews() {
        noBotView.setVisibility(View.GONE);
        botView.setVisibility(View.VISIBLE);
    }

    /**
     * deleteBot calls this from its background thread, so the progress change and the dialog are
     * posted to the UI thread.
     */
    private void showDeleteError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                new AlertDialog.Builder(getContext())
                        .setTitle("Error Occured")
                        .setMessage("Check your internet connection and try again")
                        .setCancelable(true)
                        .show();
            }
        });

    }

    private void showBotListActivity() {
        Intent intent = new Intent(getActivity(), BotTabListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is kept across view re-creation. A new layout manager is made every time,
        // because a layout manager belongs to one RecyclerView.
        if (horizontalBotListAdapter == null) {
            horizontalBotListAdapter = new HorizontalBotListAdapter();
        }

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(horizontalBotListAdapter);

        // Re-checks the arrow on every scroll step, so it hides once the last item is fully
        // visible and returns when the user scrolls back.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (isArrowToBeShown()) {
                    showScrollArrow();
                } else {
                    hideScrollArrow();
                }
            }
        });
    }

    private void hideScrollArrow() {
        // Slides the arrow aside by its own width and marks it GONE. showScrollArrow undoes both
        // by making it visible and sliding it back to 0.
        arrowIcon.animate().translationX(arrowIcon.getWidth()).start();
        arrowIcon.setVisibility(View.GONE);
    }

    private void showScrollArrow() {
        arrowIcon.setVisibility(View.VISIBLE);
        arrowIcon.animate().translationX(0).start();
    }
}
