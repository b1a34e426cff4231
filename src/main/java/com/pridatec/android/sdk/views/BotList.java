/*
 * Lists bots and, on a tap, opens a detail screen for the tapped Bot, passing it as the "bot"
 * extra. The activity class is taken from the app's manifest meta-data, and SingleBotActivity is
 * the fallback when that lookup fails in any way. Unlike the grid, every row is treated as a
 * possible bot, with no add button and no long-press menu.
 */
package com.pridatec.android.sdk.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;

public class BotList extends ListView implements AdapterView.OnItemClickListener {

    public BotList(Context context) {
        super(context);
    }

    public BotList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BotList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object item = getItemAtPosition(position);
        // Rows whose item is not a Bot are ignored.
        if(item instanceof Bot) {
            Bot bot = (Bot)item;

            LogUtils.d(BotList.class.getSimpleName(), "clicked - " + bot.getName());

            try {
                // Missing meta-data, a missing class name or an unknown class all throw and are
                // caught below.
                ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                String className = ai.metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                Intent intent = new Intent(getContext(), Class.forName(className));
                intent.putExtra("bot", bot);
                getContext().startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(getContext(), SingleBotActivity.class);
                intent.putExtra("bot", bot);
                getContext().startActivity(intent);
            }
        }

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Registering here means taps are handled only after an adapter is set.
        setOnItemClickListener(this);
        super.setAdapter(adapter);
    }
}
