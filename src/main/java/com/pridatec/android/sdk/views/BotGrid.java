/*
 * Shows bots in a grid where the last cell acts as an add button that opens BotListActivity, and
 * any other cell holding a Bot opens a detail screen for it. The detail activity class is read
 * from the app's manifest meta-data, and SingleBotActivity is used when that lookup or class load
 * fails. A long press on a bot already stored locally offers a delete option that only sends a
 * local "bot.delete" broadcast carrying the bot's token. Click handling is wired up in setAdapter,
 * and the bot repository is fetched lazily and cached on the first long press that needs it.
 */
package com.pridatec.android.sdk.views;

import org.dizitart.no2.objects.ObjectRepository;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.objects.filters.ObjectFilters;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;

import text.StringUtils;

public class BotGrid extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static String TAG = "BotGrid";

    /**
     * Cached by botExists the first time the SDK returns a non-null repository, and null until
     * then.
     */
    private ObjectRepository<Bot> botRepository;

    public BotGrid(Context context) {
        super(context);

        // Only this single-argument constructor can hide the grid; the XML constructors below skip
        // this check.
        int visibility = View.VISIBLE;
        // Hidden only when the SDK is disabled and no sender id is set; either one alone keeps the
        // grid visible.
        if(!Pridatec.isEnabled() && StringUtils.isEmpty(Pridatec.getSenderId())) {
            LogUtils.d(TAG, "not enabled, setting bot grid visibility to " + visibility);
            visibility = View.GONE;
        }

        setVisibility(visibility);
    }

    public BotGrid(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BotGrid(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The last adapter position is taken to be the add button, so the adapter must put it
            // at the end; with 4 items, position 3 opens BotListActivity.
            if (position == getCount() - 1) {
                LogUtils.d(TAG, "btn add clicked");
                Intent intent = new Intent(getContext(), BotListActivity.class);
                getContext().startActivity(intent);
            } else {
                Object item = getItemAtPosition(position);
                if (item instanceof Bot) {
                    Bot bot =(Bot)item;
                    LogUtils.d(BotGrid.class.getSimpleName(), "clicked - " + bot.getDisplayName());

                    try {
                        // A missing meta-data bundle, a missing class name or an unknown class all
                        // throw here and land in the catch below.
                        ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                        String className = ai.metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                        Intent intent = new Intent(getContext(), Class.forName(className));
                        intent.putExtra("bot", bot);
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        LogUtils.w(TAG, e.getMessage());
                        Intent intent = new Intent(getContext(), SingleBotActivity.class);
                        intent.putExtra("bot", bot);
                        getContext().startActivity(intent);
                    }

                }
            }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // The add button at the last position gets no long-press menu.
            if (position != getCount() - 1) {
                Object item = getItemAtPosition(position);
                if (item instanceof Bot) {
                    Bot bot = (Bot)item;

                    LogUtils.d(TAG, "Deleting bot -" + bot.getDisplayName());

                    // The menu is shown only for bots already saved in the local repository.
                    if(botExists(bot)) {
                        // Read before building the dialog so the click listener captures the token
                        // as an effectively final local.
                        String token = bot.getToken();
                        final String []options = {"\uD83D\uDEAB Delete" };

                        AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext())
                                .setTitle(bot.getDisplayName())
                                .setCancelable(true);
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtils.d(BotGrid.class.getSimpleName(), "which one - " + which);

                                // Index 0 is the only entry in options, the delete item.
                                if (which == 0) {
                                    // Deletion is only requested by local broadcast; the grid
                                    // removes nothing itself.
                                    Intent intent = new Intent("bot.delete");
                                    intent.putExtra("bot_token", token);

                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                }
                            }
                        });
                        builder.show();
                    }

                }
            }


        // Returning true consumes every long press, including ones that show no dialog, so no
        // normal click follows it.
        return true;
    }

    /**
     * Returns false when the SDK database is unavailable or no repository can be had; otherwise it
     * checks for a stored bot whose token equals this bot's, fetching and caching the repository
     * on first use.
     */
    private boolean botExists(Bot bot) {
        if(Pridatec.getDB(getContext()) == null)
             return false;

        if (botRepository != null) {
            Log.d(TAG, bot.getToken());
            return botRepository.find(ObjectFilters.eq("token", bot.getToken())).firstOrDefault() != null;
        }

        botRepository = Pridatec.getBotRepository(getContext());
        if (botRepository != null) {
            Log.d(TAG, bot.getToken());
            return botRepository.find(ObjectFilters.eq("token", bot.getToken())).firstOrDefault() != null;
        }

        return false;
    }

    // With wrap_content height, measure all rows so the grid is not scrollable on its own
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = heightMeasureSpec;
        if(this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by two
            // to fit in the remaining 30; AT_MOST with this size lets the grid grow to the full
            // height of all its rows.
            int heightSpecSize = Integer.MAX_VALUE >> 2;
            expandSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);

        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Listeners are attached here rather than in the constructors, so clicks are handled only
        // once an adapter is set.
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        super.setAdapter(adapter);
    }
}
