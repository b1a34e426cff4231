/*
 * Shows a searchable, paged list of bots in a RecyclerView, filled from three sources: bots cached
 * in the local object repository, pages fetched from a bot service through Retrofit, and a JSON
 * bot list that arrives as a local broadcast. onResume registers the broadcast receivers, forwards
 * a pending bot token from the host activity's intent, and, when nothing has been loaded yet,
 * shows the loading state, reads cached bots and requests the first server page; onPause
 * unregisters the receivers. Scrolling to the bottom requests the next page at an offset moved
 * forward by the page size, and the paging flag blocks a second request until a non-empty page
 * arrives. Typing in the search view replaces the query and restarts lookups at offset 0, and
 * closing it reloads the full list. When the fragment type argument is 1, full-list updates and
 * browse pages are filtered down to bots already stored in the local repository.
 */
package com.pridatec.android.sdk.fragments;

import org.dizitart.no2.objects.ObjectRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.google.android.material.snackbar.Snackbar;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.views.BotList;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import org.dizitart.no2.objects.Cursor;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The rawtypes suppression covers the raw ArrayList casts used when response bodies are handed to
 * the list adapter. The fragment is its own search query, close and expand listener, and
 * onCreateOptionsMenu wires all three.
 */
@SuppressWarnings("rawtypes")
public class BotTabListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        MenuItem.OnActionExpandListener {

    private static final String TAG = "BotTabListFragment";
    /**
     * Number of bots asked for per server call. The scroll listener moves currOffset forward by
     * this amount, so the third page starts at offset 20.
     */
    private static final int _PAGE_SIZE = 10;

    /**
     * Local object stores fetched in onCreate. botRepository supplies the cached list and the
     * visited-bot checks.
     */
    private ObjectRepository<Bot> botRepository;
    private ObjectRepository<Message> messageRepository;
    public AsyncTask<String, Void, String> mBotListService;

    /**
     * Bots parsed from the bot-list broadcast, keeping only those with a positive status. Once it
     * is non-empty, later broadcasts are ignored, and onResume shows it again instead of
     * reloading.
     */
    private List<Bot> _botList = new ArrayList<>();
    /**
     * Rebuilt from every populated list, and the sync and message receivers notify it. In this
     * class it is never attached to the RecyclerView; the visible list goes through adapter.
     */
    private BotAdapter botAdapter;
    private RecyclerView botListRecyclerView;
    /**
     * The adapter bound to the RecyclerView. It is created once in onViewCreated and kept when the
     * view is recreated, and every list change goes through its setBots or addBots.
     */
    private BotListAdapter adapter;
    private BotList botList;
    private TextView loadingView;
    private ImageView backgroundImageView;
    private ProgressBar progressBar;
    private Snackbar snackbar;
    private BotService botService;
    private Retrofit retrofit;
    /**
     * Read from the fragment_type argument and 0 by default. The value 1 filters lists down to
     * bots that are found in the local repository.
     */
    private int type = 0;
    /**
     * Offset of the last page requested for the current query. It goes back to 0 whenever the
     * query changes or the full list reloads.
     */
    private int currOffset = 0;
    /**
     * The query the list currently reflects; the empty string means the unfiltered list. Lookup
     * responses compare their own query against it and drop stale results.
     */
    private String query = "";
    /**
     * Set by the scroll listener and by getAllBots, and cleared only when a response brings a
     * non-empty page. While it is true, reaching the end of the list starts no new request.
     */
    private boolean paging = false;
    private TextView searchStatusTextView;

    /**
     * Registered in onResume for the message.sync.finished action. It redraws botAdapter so that
     * views bound to it pick up database changes.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");
            // update the views from the latest db changes
            if (botAdapter != null) {
                LogUtils.d(TAG, "notifying the grid...");
                botAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * canScrollVertically(1) returns false once the list cannot move further down, meaning the
     * last row is visible. Each such scroll event moves the offset forward one page and requests
     * that page, unless a request is already in flight: starting from offset 0, the next call
     * fetches 10 bots from offset 10.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!recyclerView.canScrollVertically(1)) {
                Log.d(TAG, "Reached end");

                // continue as paging is not already in progress
                if (!paging) {
                    Log.d(TAG, "Paging started - " + String.valueOf(currOffset));
                    paging = true;
                    currOffset += _PAGE_SIZE;
                    // The stored query is passed along, so paging through search results also goes
                    // through the browse endpoint with that query rather than through lookupBots.
                    getBotResults(query, _PAGE_SIZE, currOffset);
                } else {
                    // paging is already triggered. Return
                    Log.d(TAG, "Already paging");
                }
            }
        }
    };

    /**
     * Handles the bot.list.received broadcast. Its bots extra holds either a JSON array of bots or
     * an error object, and an error object with a message key shows the internet error snackbar
     * and hides the BotList view. An array is applied only while _botList is empty. Each entry
     * needs token, displayName, name and status; image, description, developer, menu, keywords and
     * the composer flag are optional.
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "bot list loaded intent");
            // bot list received; update the views
            if (intent.hasExtra("bots")) {
                String botsJson = intent.getStringExtra("bots");
                try {
                    // An empty extra means there is nothing to apply. A payload that is neither an
                    // array nor an object throws from the inner catch, and the outer catch
                    // swallows it.
                    if (StringUtils.isEmpty(botsJson)) return;
                    JSONArray json = null;
                    try {
                        json = new JSONArray(botsJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // check if error message present in JSON
                        JSONObject obj = new JSONObject(botsJson);
                        if (obj.has("message")) {
                            // show a snackbar that shows the error.
                            showInternetErrorSnackBar(getString(R.string.internet_error));
                            botList.setVisibility(View.GONE);
                        }
                    }

                    // json stays null when the payload was an object, so an error payload stops
                    // here.
                    if (json == null) return;

                    // Once a broadcast list has been applied, later broadcasts are ignored.
                    if (!_botList.isEmpty()) return;

                    LogUtils.d(TAG, "Populating bots from receiver");

                    _botList.clear();

                    // A missing required key throws JSONException, which abandons the rest of the
                    // array through the outer catch instead of skipping just that entry.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.getJSONObject(i);
                        Bot bot = new Bot();
                        String token = obj.getString("token");
                        bot.setDisplayName(obj.getString("displayName"));
                        bot.setToken(token);
                        bot.setName(obj.getString("name"));
                        bot.setStatus(obj.getInt("status"));
                        if (obj.has("image_url")) {
                            String imageUrl = obj.getString("image_url");
                            bot.setImageUrl(imageUrl);
                        }
                        if (obj.has("description")) {
                            String description = obj.getString("description");
                            bot.setDescription(description);
                        }

                        // Each developer field is copied only if present, so a developer object
                        // with no known keys still gives the bot an empty Developer.
                        boolean hasDev = obj.has("developer");
                        if (hasDev) {
                            Developer developer = new Developer();
                            JSONObject devObj = obj.getJSONObject("developer");

                            if (devObj.has("url"))
                                developer.setUrl(devObj.getString("url"));

                            if (devObj.has("name"))
                                developer.setName(devObj.getString("name"));

                            if (devObj.has("avatar"))
                                developer.setAvatar(devObj.getString("avatar"));

                            bot.setDeveloper(developer);
                        }

                        // Menu entries that lack a title or a type are dropped, and url and
                        // payload are optional. A menu key holding an empty array gives the bot an
                        // empty menu list.
                        if (obj.has("menu")) {
                            List<Menu> menuList = new ArrayList<>();
                            JSONArray menuArray = obj.getJSONArray("menu");
                            for (int j = 0; j < menuArray.length(); j++) {
                                JSONObject menuObj = menuArray.getJSONObject(j);
                                // add only non-empty menu objects
                                if (menuObj.has("title") && menuObj.has("type")) {
                                    Menu bm = new Menu();
                                    bm.setTitle(menuObj.getString("title"));
                                    bm.setType(menuObj.getString("type"));

                                    if (menuObj.has("url"))
                                        bm.setUrl(menuObj.getString("url"));
                                    if (menuObj.has("payload"))
                                        bm.setPayload(menuObj.getString("payload"));
                                    menuList.add(bm);
                                }
                            }
                            bot.setMenuOptions(menuList);
                        }

                        // Keyword parsing has its own catch, so a malformed keywords value loses
                        // only the keywords, not the bot. Duplicates are skipped, so ["a","b","a"]
                        // is stored as [a, b].
                        try {
                            if (obj.has("keywords")) {
                                List<String> keywords = new ArrayList<>();
                                JSONArray jsonArray = obj.getJSONArray("keywords");
                                if (jsonArray != null) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        String keyword = jsonArray.getString(j);
                                        if (!keywords.contains(keyword))
                                            keywords.add(keyword);
                                    }
                                }
                                bot.setKeywords(keywords);
                            }

                        } catch (Exception e) {
                            LogUtils.d(TAG, "error parsing keywords");
                        }

                        if (obj.has("composer_disabled")) {
                            boolean composerDisabled = obj.getBoolean("composer_disabled");
                            bot.setComposerDisabled(composerDisabled);
                        }

                        // Bots with status 0 or below are parsed but never listed.
                        if (bot.getStatus() > 0)
                            _botList.add(bot);
                    }

                    // populateBotsFromList sorts _botList in place before showing it.
                    populateBotsFromList(_botList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes each incoming-message broadcast to the shared message helper, together with the
     * current context, botAdapter and the current user id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageHelpers.handleIncomingMessage(intent, getContext(), botAdapter, Pridatec.getUserId());
        }
    };

    /**
     * A bot counts as present when any stored bot has the same token. This check decides which
     * bots are kept when type is 1.
     */
    private boolean botExists(Bot b) {
        Bot firstBot = botRepository.find(ObjectFilters.eq("token", b.getToken())).firstOrDefault();
        if (firstBot != null)
            return true;
        return false;
    }

    private void checkAndSetLoadingView() {
        Bot b = botRepository.find(ObjectFilters.eq("status", 1)).firstOrDefault();
    }

    /**
     * Resets to the unfiltered first page and marks paging as in progress, so scrolling cannot
     * request page two before page one has answered.
     */
    private void getAllBots() {
        query = "";
        currOffset = 0;
        paging = true;
        getBotResults(this.query, _PAGE_SIZE, currOffset);
    }

    /**
     * Creates the Retrofit service the first time it is needed and queues an asynchronous browse
     * request. The offset decides how a non-empty result is applied: offset 0 replaces the list
     * through populateBotsFromList, and any other offset appends through addBots, filtered to
     * visited bots when type is 1.
     */
    private void getBotResults(String query, int pageSize, int offset) {
        if (retrofit == null)
            retrofit = RetrofitInstance.getRetrofitInstance();

        if (botService == null)
            botService = retrofit.create(BotService.class);

        Call<List<Bot>> call = botService.getBotsByQueryLimitOffset(query, pageSize, offset);
        call.enqueue(new Callback<List<Bot>>() {
            @Override
            public void onFailure(Call<List<Bot>> call, Throwable t) {
                // A failure ends the loading state and shows the refresh snackbar; if the adapter
                // has nothing to show, it also shows the search error text. The catch stops a
                // failure that arrives after the fragment has detached, when getString throws,
                // from crashing the app.
                try {
                    LogUtils.d(TAG, t.getMessage());
                    setUpViewsWhenLoadingFinished();
                    showInternetErrorSnackBar(getString(R.string.internet_error));

                    if (null != adapter) {
                        if (!adapter.areBotsPresentToShow()) {
                            if (searchStatusTextView != null) {
                                searchStatusTextView.setText(getText(R.string.search_error));
                                searchStatusTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(getContext(), TAG, e.getMessage(), "error_tab_list_failure");
                }

            }

            @Override
            public void onResponse(Call<List<Bot>> call, Response<List<Bot>> response) {
                // The loading state ends on every response, including unsuccessful ones.
                setUpViewsWhenLoadingFinished();

                // The response is dropped unless Pridatec reports its activity as initialized.
                if (response.isSuccessful() && Pridatec.isActivityInitialized()) {
                    List<Bot> bots = response.body();
                    if (bots != null && bots.size() > 0) {
                        if (offset == 0) {
                            populateBotsFromList(response.body());
                        } else {
                            adapter.addBots(type == 1 ? getVisitedBots((ArrayList<Bot>) response.body()) : (ArrayList) response.body());
                        }

                        // mark paging to complete
                        paging = false;
                    } else {
                        // An empty first page clears the list and shows the empty-search text. An
                        // empty later page only means the end was reached, and paging stays set.
                        if (offset == 0) {
                            adapter.setBots(new ArrayList<Bot>());
                            if (!adapter.areBotsPresentToShow()) {
                                searchStatusTextView.setText(R.string.search_empty);
                                searchStatusTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.d(TAG, "No bots after skip-" + String.valueOf(offset));
                        }
                    }
                }
            }
        });
    }

    /**
     * Filters a page down to the bots already in the local repository, running one repository
     * query per bot and keeping the page order. For example, if three bots were fetched and only
     * the second is stored, the result holds just that one.
     */
    private ArrayList<Bot> getVisitedBots(ArrayList<Bot> bots) {
        ArrayList<Bot> visited = new ArrayList<>();
        for (Bot b : bots) {
            if (botExists(b))
                visited.add(b);
        }

        return visited;
    }

    /**
     * Search version of getBotResults. It calls the lookup endpoint with a retrying callback.
     * Unlike browse responses, it does not end the loading state, does not check activity
     * initialization, and appends later pages without the visited filter.
     */
    private void lookupBots(String query, int pageSize, int offset) {
        if (retrofit == null)
            retrofit = RetrofitInstance.getRetrofitInstance();

        if (botService == null)
            botService = retrofit.create(BotService.class);

        Call<List<Bot>> call = botService.lookupBots(query, pageSize, offset);
        call.enqueue(new CallbackWithRetry<List<Bot>>() {
            @Override
            public void onFailure(Call<List<Bot>> call, Throwable t) {
                // A failure only shows the search error text, and only when the adapter has
                // nothing to show; no snackbar appears.
                try {
                    if (null != adapter) {
                        if (!adapter.areBotsPresentToShow()) {
                            if (searchStatusTextView != null) {
                                searchStatusTextView.setText(getText(R.string.search_error));
                                searchStatusTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(getActivity(), TAG, e.getMessage(), "error_api_bot_failure");
                }
            }

            @Override
            public void onResponse(Call<List<Bot>> call, Response<List<Bot>> response) {
                // An answer to an older query than the one typed last is dropped.
                if (response.isSuccessful() && query.equals(BotTabListFragment.this.query)) {
                    List<Bot> bots = response.body();
                    if (bots != null && bots.size() > 0) {
                        if (offset == 0) {
                            populateBotsFromList(response.body());
                        } else {
                            adapter.addBots((ArrayList) response.body());
                        }

                        // mark paging to complete
                        paging = false;
                    } else {
                        if (offset == 0) {
                            adapter.setBots(new ArrayList<Bot>());
                            if (!adapter.areBotsPresentToShow()) {
                                searchStatusTextView.setText(R.string.search_empty);
                                searchStatusTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.d(TAG, "No bots after skip-" + String.valueOf(offset));
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the bots with status 1 from the local repository. If there are cached bots and no
     * network, they become the list at once, filtered for type 1, and the loading state ends. If
     * the network is up, only botAdapter and the loading text change, and the list waits for the
     * server response.
     */
    private void populateBots() {
        LogUtils.d(TAG, "populating bots");

        if (botRepository != null) {
            Cursor<Bot> result = botRepository.find(ObjectFilters.eq("status", 1));
            if (result.size() > 0) {
                List<Bot> lst = result.toList();
                Bot[] bots = new Bot[lst.size()];
                botAdapter = new BotAdapter(getContext(), lst.toArray(bots), BotAdapter.ViewType.LIST);
                loadingView.setVisibility(View.GONE);

                if (!NetworkCheckHelper.isConnected(getContext())) {
                    setUpViewsWhenLoadingFinished();
                    searchStatusTextView.setVisibility(View.GONE);
                    if (type == 1) {
                        ArrayList<Bot> visitedBots = getVisitedBots((ArrayList<Bot>) lst);
                        adapter.setBots(visitedBots);
                    } else {
                        adapter.setBots((ArrayList<Bot>) lst);
                    }
                }
            } else {
                checkAndSetLoadingView();
            }
        }
    }

    /**
     * Replaces the adapter's content with the given list, sorted by display name ignoring case, so
     * ["beta", "Alpha"] shows Alpha first. The sort is done in place, so the caller's list, such
     * as _botList or a response body, is reordered too. botAdapter is built from an array copied
     * before the sort, so it keeps the unsorted order.
     */
    private void populateBotsFromList(List<Bot> lst) {
        LogUtils.d(TAG, "populating bots from list");

        if (lst != null && lst.size() > 0) {
            searchStatusTextView.setVisibility(View.GONE);
            Bot[] bots = new Bot[lst.size()];
            botAdapter = new BotAdapter(getContext(), lst.toArray(bots), BotAdapter.ViewType.LIST);
            loadingView.setVisibility(View.GONE);

            // sort bot list by bot name
            Collections.sort(lst, new Comparator<Bot>() {
                @Override
                public int compare(Bot b1, Bot b2) {
                    return b1.getDisplayName().compareToIgnoreCase(b2.getDisplayName());
                }
            });

            if (type == 1) {
                ArrayList<Bot> visitedBots = getVisitedBots((ArrayList<Bot>) lst);
                adapter.setBots(visitedBots);
            } else {
                adapter.setBots((ArrayList<Bot>) lst);
            }

            setUpViewsWhenLoadingFinished();
            adapter.notifyDataSetChanged();
        } else {
            checkAndSetLoadingView();
        }
    }

    /**
     * Shows the spinner and an indefinite loading snackbar and hides the list.
     * setUpViewsWhenLoadingFinished reverses all of this.
     */
    private void setUpViewsWhenLoading() {
        progressBar.setVisibility(View.VISIBLE);
        botListRecyclerView.setVisibility(View.GONE);
        if (null != getView()) {
            snackbar = Snackbar.make(getView(), getString(R.string.loading), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
    }

    /**
     * Clearing the snackbar field makes showInternetErrorSnackBar create a new snackbar next time
     * instead of reusing the dismissed one.
     */
    private void setUpViewsWhenLoadingFinished() {
        progressBar.setVisibility(View.GONE);
        botListRecyclerView.setVisibility(View.VISIBLE);
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Reuses an open snackbar, such as the loading one, by changing its text; otherwise it makes a
     * new one, provided a view exists. With no view, nothing is shown. The refresh action reloads
     * the full list from offset 0, and shows the loading state only if no broadcast list has been
     * applied.
     */
    private void showInternetErrorSnackBar(String messageText) {
        if (snackbar == null && null != getView())
            snackbar = Snackbar.make(getView(), "", Snackbar.LENGTH_INDEFINITE);

        if (snackbar != null) {
            snackbar.setText(messageText);
            snackbar.setAction(getString(R.string.refresh), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAllBots();
                    if (_botList.isEmpty())
                        setUpViewsWhenLoading();
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.white));
            snackbar.show();
        }
    }

    /**
     * Returning true takes over SearchView's default close handling. The full list is loaded again
     * from offset 0, so the search results make way for its first page.
     */
    @Override
    public boolean onClose() {
        this.query = "";
        this.currOffset = 0;
        getAllBots();
        Log.d(TAG, "Query listener closed");
        return true;
    }

    /**
     * Fetches the repositories once per fragment instance. fragment_type is read here, so type is
     * set before any list is populated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (botRepository == null)
            botRepository = Pridatec.getBotRepository(getContext());

        if (messageRepository == null)
            messageRepository = Pridatec.getMessageRepository(getContext());

        if (getArguments() != null)
            type = getArguments().getInt("fragment_type", 0);
    }

    /**
     * mutate gives the search icon its own drawable state, so the white tint does not spread to
     * other users of the same drawable. The SearchView and the menu item then report to this
     * fragment.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull android.view.Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.getIcon().mutate();
        item.getIcon().setColorFilter(getActivity().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        item.setOnActionExpandListener(this);
    }

    /**
     * Binds the views again on every inflation. The list, the search status and the BotList view
     * all start hidden, and onResume, the receivers and the responses reveal them later.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bot_tab_list_fragment, container, false);
        loadingView = view.findViewById(R.id.messageTextView);
        botList = view.findViewById(R.id.bot_list);

        // The views are bound on every inflation, and each new list gets the scroll listener once.
        botListRecyclerView = view.findViewById(R.id.bot_list_recycler);
        botListRecyclerView.addOnScrollListener(onScrollListener);

        botListRecyclerView.setVisibility(View.GONE);

        backgroundImageView = view.findViewById(R.id.background_image);

        progressBar = view.findViewById(R.id.progress_bar);

        searchStatusTextView = view.findViewById(R.id.search_status);
        searchStatusTextView.setVisibility(View.GONE);

        botList.setVisibility(View.GONE);

        return view;
    }

    /**
     * Dismisses any snackbar still showing when the fragment is destroyed without going through
     * onDestroyView first.
     */
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "Botlistfragment destroyed...");

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        super.onDestroy();
    }

    /**
     * The snackbar is attached to this fragment's view, so it is dismissed before the view is torn
     * down.
     */
    @Override
    public void onDestroyView() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroyView();
    }

    /**
     * Returning true lets the search action collapse.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        Log.d(TAG, "Menu item collapsed");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the three receivers that onResume registered, so broadcasts sent while the
     * fragment is paused are not received. The guard skips this when there is no activity.
     */
    @Override
    public void onPause() {
        if (null != getActivity()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }

        super.onPause();
    }

    /**
     * Every keystroke starts a new lookup at offset 0. Earlier lookups still in flight are dropped
     * when they arrive, by the query check in lookupBots.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, newText);
        this.query = newText;
        this.currOffset = 0;
        lookupBots(newText, _PAGE_SIZE, 0);
        return true;
    }

    /**
     * Submitting behaves like a text change: the query is stored and a first-page lookup starts.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        this.currOffset = 0;
        lookupBots(query, _PAGE_SIZE, 0);
        return true;
    }

    /**
     * Registers the receivers, forwards any pending bot token, and then either shows the retained
     * list or goes through the loading path. super.onResume is called last.
     */
    @Override
    public void onResume() {

        if (mBotListReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBotListReceiver, new IntentFilter("bot.list.received"));

        // The host activity's intent may carry a bot token. It is handled once: the DONE extra
        // marks it as processed, so a later resume does not launch again.
        Intent intentToProcess = null;
        if (null != getActivity())
            intentToProcess = getActivity().getIntent();

        if (intentToProcess != null) {
            String token = intentToProcess.getStringExtra("token");
            boolean done = intentToProcess.getBooleanExtra("DONE", false);
            if (!done) {
                LogUtils.d(TAG, "got a new intent with token: " + token);
                if (!StringUtils.isEmpty(token) && null != getContext()) {
                    try {
                        PackageManager manager = getContext().getPackageManager();
                        // The target activity class is named in the app manifest meta-data. If the
                        // meta-data or the key is missing, or the class cannot be loaded, the
                        // exception is logged and no activity starts.
                        ApplicationInfo info = manager.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                        Bundle metaData = info.metaData;
                        String activityRegistered = metaData.getString("com.pridatec.android.sdk.single.activity.registered");
                        Class<?> sba = Class.forName(activityRegistered);
                        Intent intent = new Intent(getActivity(), sba);
                        // Together these flags start the target in a new task after clearing the
                        // existing one, and the token is passed along as botToken.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("botToken", token);
                        startActivity(intent);
                    } catch (Exception e) {
                        LogUtils.e(getContext(), TAG, e.getMessage(), "launch_sba_bot_list_error");
                    }

                }
                // DONE is set even when the token was empty or the launch failed, so the intent is
                // never looked at again.
                intentToProcess.putExtra("DONE", true);
            }
        }
        if (null != getActivity() && intentToProcess != null)
            getActivity().setIntent(intentToProcess);

        if (mSyncFinishedReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));

        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
        }

        // check if there were items loaded previously
        if (_botList.size() > 0)
            populateBotsFromList(_botList);

        // With nothing loaded, the loading state is shown, then cached bots (kept on screen when
        // offline), and the first server page is requested.
        if (_botList.isEmpty()) {
            setUpViewsWhenLoading();

            // populate bots from DB and fetch from server simultaneously
            populateBots();

            // Requests the first server page while the cached bots are shown.
            getAllBots();

            Log.d(TAG, "Botlistservice executed");
        }

        // Being offline is reported on every resume, even when a retained list is showing.
        if (!NetworkCheckHelper.isConnected(getContext())) {
            showInternetErrorSnackBar(getString(R.string.internet_error));
        }

        super.onResume();
    }

    /**
     * The list adapter is created only once and attached to each new RecyclerView, so bots loaded
     * before a view was recreated stay visible.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (adapter == null)
            adapter = new BotListAdapter(getContext());

        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false);
        botListRecyclerView.setLayoutManager(linearLayoutManager);
        botListRecyclerView.setAdapter(adapter);
    }

    /**
     * Returning true lets the search action expand.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }
}
