/*
 * Lists active bots in a recycler view, fed from bots with status 1 in the local repository and
 * from a JSON bot list that arrives by the bot.list.received local broadcast. onResume registers
 * three receivers and opens a bot named by the activity intent's token once. When no bots are
 * held, it also enters a loading state and starts BotListService; onPause unregisters the
 * receivers. Parsed bots are kept in _botList, sorted by display name and handed to the
 * BotListAdapter, while a BotAdapter built from the same bots receives sync and message
 * notifications. Loading, error and refresh states share one Snackbar field.
 */
package com.pridatec.android.sdk.fragments;

import org.dizitart.no2.objects.ObjectRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.google.android.material.snackbar.Snackbar;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotList;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.dizitart.no2.objects.Cursor;

public class BotListFragment extends Fragment {

    private static final String TAG = "MyBotListFragment";

    public AsyncTask<String,Void,String> mBotListService;
    /**
     * Rebuilt from the current bots whenever bots are populated; the sync and message receivers
     * act on this instance.
     */
    private BotAdapter botAdapter;
    /**
     * The adapter set on the recycler view, created once in onViewCreated and kept in a field, so
     * it survives view recreation.
     */
    private BotListAdapter adapter;

    /**
     * Bots parsed from the accepted broadcast; while it is non-empty, onResume skips the service
     * and the list receiver ignores new lists.
     */
    private List<Bot> _botList = new ArrayList<>();

    private BotList botList;
    private RecyclerView botListRecyclerView;
    private ImageView backgroundImageView;
    private TextView loadingView;
    private ProgressBar progressBar;

    private ObjectRepository<Bot> botRepository;

    private ObjectRepository<Message> messageRepository;

    /**
     * Holds at most one Snackbar for the loading and error states, and every dismissal in this
     * class sets it back to null.
     */
    private Snackbar snackbar;

    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            // Only the existing BotAdapter is notified; if no bots have been populated yet, the
            // broadcast changes nothing.
            if (botAdapter != null) {
                LogUtils.d(TAG, "notifying the grid...");
                botAdapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "bot list loaded intent");

            // Intents without the bots extra are ignored entirely, leaving any loading state in
            // place.
            if (intent.hasExtra("bots")) {
                String bot_list = intent.getStringExtra("bots");

                try {
                    // Empty text skips parsing and leaves the current views as they are.
                    if (!StringUtils.isEmpty(bot_list)) {
                        JSONArray array = null;
                        try {
                            // If the text is not an array, it is parsed as an object. A "message"
                            // key ends the loading state and shows the internet error. Text that is
                            // neither throws from new JSONObject into the outer catch, which ends
                            // the loading state.
                            array = new JSONArray(bot_list);
                        }catch (JSONException e) {
                            e.printStackTrace();
                            JSONObject object = new JSONObject(bot_list);
                            // An object without message leaves array null, so nothing is populated
                            // and the loading state remains.
                            if (object.has("message")) {
                                setUpViewsWhenLoadingFinished();
                                showInternetErrorSnackBar(getString(R.string.internet_error));
                                botList.setVisibility(View.GONE);
                            }
                        }

                        if (array != null) {
                            // Only the first list is parsed; while _botList holds bots, later
                            // broadcasts are dropped rather than replacing them.
                            if (_botList.isEmpty()) {
                                LogUtils.d(TAG ,"Populating bots from receiver");
                                _botList.clear();
                                for (int i = 0; i < array.length(); i ++) {
                                    JSONObject object = array.getJSONObject(i);

                                    Bot bot = new Bot();
                                    // token, displayName, name and status are required, because
                                    // getString and getInt throw when a key is missing. The outer
                                    // catch then skips populateBotsFromList, empties _botList so a
                                    // later broadcast is taken, and ends the loading state.
                                    String token = object.getString("token");
                                    bot.setDisplayName(object.getString("displayName"));
                                    bot.setToken(token);
                                    bot.setName(object.getString("name"));
                                    bot.setStatus(object.getInt("status"));
                                    // Optional keys are read only when present, so a missing key
                                    // leaves that setter uncalled.
                                    if (object.has("image_url")) {
                                        bot.setImageUrl(object.getString("image_url"));
                                    }
                                    if (object.has("description")) {
                                        bot.setDescription(object.getString("description"));
                                    }
                                    // Inside developer, url, name and avatar are each optional,
                                    // but a developer value that is not an object throws into the
                                    // outer catch.
                                    if (object.has("developer")) {
                                        Developer developer = new Developer();
                                        JSONObject obj_developer = object.getJSONObject("developer");
                                        if (obj_developer.has("url")) {
                                            developer.setUrl(obj_developer.getString("url"));
                                        }

                                        if (obj_developer.has("name")) {
                                            developer.setName(obj_developer.getString("name"));
                                        }

                                        if (obj_developer.has("avatar")) {
                                            developer.setAvatar(obj_developer.getString("avatar"));
                                        }

                                        bot.setDeveloper(developer);
                                    }

                                    if (object.has("menu")) {
                                        List<com.pridatec.android.sdk.models.Menu> options = new ArrayList<>();
                                        JSONArray arrayMenu = object.getJSONArray("menu");
                                        for (int ii = 0; ii < arrayMenu.length(); ii ++) {
                                            JSONObject obj_menu = arrayMenu.getJSONObject(ii);
                                            // Menu entries lacking title or type are dropped; url
                                            // and payload are optional.
                                            if (obj_menu.has("title") && obj_menu.has("type")) {
                                                Menu menu = new Menu();
                                                menu.setTitle(obj_menu.getString("title"));
                                                menu.setType(obj_menu.getString("type"));
                                                if (obj_menu.has("url")) {
                                                    menu.setUrl(obj_menu.getString("url"));
                                                }

                                                if (obj_menu.has("payload")){
                                                    menu.setPayload(obj_menu.getString("payload"));
                                                }

                                                options.add(menu);
                                            }
                                        }

                                        bot.setMenuOptions(options);
                                    }


                                    // Keyword errors are caught here, so a bad keywords value only
                                    // loses the keywords, and the bot stays in the list.
                                    try {

                                        if (object.has("keywords")) {
                                            List<String> keywords = new ArrayList<>();
                                            JSONArray jsonArray = object.getJSONArray("keywords");
                                            if (jsonArray != null)
                                                for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                                                    String keyword = jsonArray.getString(jsonIndex);
                                                    // Duplicates are dropped and the first occurrence is
                                                    // kept, so for example [a, b, a] becomes [a, b].
                                                    if (!keywords.contains(keyword)) {
                                                        keywords.add(keyword);
                                                    }
                                                }

                                            bot.setKeywords(keywords);
                                        }
                                    }catch (Exception e){
                                        LogUtils.d(TAG ,"error parsing keywords");
                                    }

                                    if (object.has("composer_disabled")) {
                                        bot.setComposerDisabled(object.getBoolean("composer_disabled"));
                                    }

                                    // Only bots with positive status are kept. If none remain,
                                    // populateBotsFromList gets an empty list, the loading state
                                    // stays and the next broadcast is parsed again.
                                    if (bot.getStatus() > 0)
                                        _botList.add(bot);
                                }

                                populateBotsFromList(_botList);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    _botList.clear();
                    setUpViewsWhenLoadingFinished();
                }
            }
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageHelpers.handleIncomingMessage(intent, getContext(), botAdapter, Pridatec.getUserId());
        }
    };

    /**
     * Queries the DB for an active bot; the result is not used further
     */
    private void checkAndSetLoadingView(){
        Bot bot = botRepository
                .find(ObjectFilters.eq("status",1))
                .firstOrDefault();
    }

    /**
     * This method takes care of checking and populating bots currently in the DB
     */
    private void populateBots() {

        LogUtils.d(TAG ,"populating bots");

        // Does nothing until onCreate has obtained the repository.
        if (botRepository != null) {
            Cursor result = botRepository
                    .find(ObjectFilters.eq("status",1));

            // When stored active bots exist, the loading text is hidden, but they reach the list
            // adapter only when offline; online, the progress bar stays until a broadcast arrives.
            if (result.size() > 0) {
                List<Bot> botList = result.toList();
                Bot[] bots = new Bot[botList.size()];

                botAdapter = new BotAdapter(getContext(), botList.toArray(bots), BotAdapter.ViewType.LIST);

                loadingView.setVisibility(View.GONE);

                if (!NetworkCheckHelper.isConnected(getContext())) {
                    setUpViewsWhenLoadingFinished();
                    adapter.setBots((ArrayList<Bot>)botList);
                }
            } else {
                checkAndSetLoadingView();
            }
        }

    }

    private void populateBotsFromList(List<Bot> bots) {

        LogUtils.d(TAG ,"populating bots from list");
        // A null or empty list only runs the repository query in checkAndSetLoadingView, so the
        // views stay unchanged.
        if (bots != null && bots.size() > 0){

            Bot[] botList = new Bot[bots.size()];
            // The array is copied before the sort below, so the BotAdapter keeps the broadcast
            // order while the list adapter gets the sorted order.
            botAdapter = new BotAdapter(getContext(), bots.toArray(botList), BotAdapter.ViewType.LIST);

            loadingView.setVisibility(View.GONE);

            // Sorts in place, ignoring case, so "beta" then "Alpha" becomes "Alpha" then "beta";
            // when _botList is the argument, _botList itself is reordered.
            Collections.sort(bots, new Comparator<Bot>() {
                @Override
                public int compare(Bot b1, Bot b2) {
                    return b1.getDisplayName().compareToIgnoreCase(b2.getDisplayName());
                }
            });

            // setBots receives this same list object; the cast holds for _botList, which is
            // created as an ArrayList.
            adapter.setBots((ArrayList<Bot>) bots);
            setUpViewsWhenLoadingFinished();
            adapter.notifyDataSetChanged();
        }else{
            checkAndSetLoadingView();
        }

    }


    /**
     * Hides the list and shows the progress bar and an indefinite loading Snackbar; the Snackbar
     * is skipped while there is no view.
     */
    private void setUpViewsWhenLoading(){
        progressBar.setVisibility(View.VISIBLE);
        botListRecyclerView.setVisibility(View.GONE);
        if (getView() != null) {
            snackbar = Snackbar.make(getView(), getString(R.string.loading), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
    }

    /**
     * Undoes setUpViewsWhenLoading and also dismisses whichever Snackbar is held, including an
     * error one.
     */
    private void setUpViewsWhenLoadingFinished(){
        progressBar.setVisibility(View.GONE);
        botListRecyclerView.setVisibility(View.VISIBLE);
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void showInternetErrorSnackBar(String message){
        // Reuses a held Snackbar, such as the loading one, by replacing its text and adding the
        // refresh action, so only one is shown at a time.
        if (snackbar == null) {
            if (getView() != null) {
                snackbar = Snackbar.make(getView(), "", Snackbar.LENGTH_INDEFINITE);
            }
        }
        if (snackbar != null) {
            snackbar.setText(message);
            snackbar.setAction(getString(R.string.refresh), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh starts the service only when it is not already running, and shows
                    // the loading state again only when no bots are held.
                    if (!BotListService.isRunning()){
                        BotListService.execute(getContext());
                        if (_botList.isEmpty()) {
                            setUpViewsWhenLoading();
                        }
                    }
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Each repository is fetched once per fragment instance from Pridatec, using this
        // fragment's context.
        if (botRepository == null) {
            botRepository = Pridatec.getBotRepository(getContext());
        }

        if (messageRepository == null) {
            messageRepository = Pridatec.getMessageRepository(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bot_list_fragment, container, false);
        loadingView = view.findViewById(R.id.messageTextView);

        botList = view.findViewById(R.id.bot_list);

        botListRecyclerView = view.findViewById(R.id.bot_list_recycler);
        // The recycler view and the BotList view both start hidden; setUpViewsWhenLoadingFinished
        // later reveals the recycler view.
        botListRecyclerView.setVisibility(View.GONE);

        backgroundImageView = view.findViewById(R.id.background_image);

        progressBar = view.findViewById(R.id.progress_bar);

        botList.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        // The service is stopped only when the fragment itself is destroyed, not when just its
        // view is.
        BotListService.stop();
        LogUtils.d(TAG, "Botlistfragment destroyed...");
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The Snackbar is attached to the view, so it is dismissed and dropped before the view
        // goes away.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        // All three receivers registered in onResume are unregistered here, so broadcasts sent
        // while paused are not received.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        // Registered first, before BotListService may be started further down.
        if (mBotListReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mBotListReceiver,
                            new IntentFilter("bot.list.received"));
        }

        Intent intent = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }

        if (intent != null) {
            String token = intent.getStringExtra("token");
            // The DONE extra marks the activity intent as handled, so the token opens
            // SingleBotActivity on the first resume only.
            if (!intent.getBooleanExtra("DONE", false)) {
                LogUtils.d(TAG , "got a new intent with token: " + token);
                if (!StringUtils.isEmpty(token)) {
                    Intent i = new Intent(getActivity(), SingleBotActivity.class);
                    i.putExtra("botToken", token);
                    startActivity(i);
                }

                intent.putExtra("DONE", true);
            }

        }

        // Writes the marked intent back to the activity, so later getIntent calls see DONE.
        if (getActivity() != null && intent != null) {
            getActivity().setIntent(intent);
        }

        if (mSyncFinishedReceiver != null){
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mSyncFinishedReceiver,
                            new IntentFilter("message.sync.finished"));
        }

        if (mMessageReceiver != null){
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mMessageReceiver,
                            new IntentFilter("com.pridatec.message.received"));
        }

        // Bots already held are populated and sorted again without a new request.
        if (_botList.size() > 0){
            populateBotsFromList(_botList);
        }

        // Runs only when no bots are held and the service is idle: it enters the loading state,
        // shows any stored active bots, then starts the service.
        if (_botList.isEmpty() && !BotListService.isRunning()){
            setUpViewsWhenLoading();
            populateBots();
            BotListService.execute(getContext());
            Log.d(TAG, "Botlistservice executed");
        }

        // When offline, the error Snackbar with its refresh action is shown, reusing the loading
        // Snackbar if one was just made.
        if (!NetworkCheckHelper.isConnected(getContext())){
            showInternetErrorSnackBar(getString(R.string.internet_error));
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept across view recreations, so bots set earlier are still shown when the view is
        // rebuilt.
        if (adapter == null){
            adapter = new BotListAdapter(getContext());
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        botListRecyclerView.setLayoutManager(linearLayoutManager);
        botListRecyclerView.setAdapter(adapter);
    }
}
