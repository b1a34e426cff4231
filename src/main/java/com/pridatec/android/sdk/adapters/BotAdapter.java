/*
 * Backs an AdapterView with a fixed array of bots; count and items come straight from that array,
 * and each id is its position. getView reuses convertView when given, otherwise inflates the grid
 * or list layout for viewType, then fills it. In GRID the last position gets the add-bot icon and
 * text instead of bot data.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Bot;

/**
 * Bots for a BotList (LIST rows) or a BotGrid (GRID cells). In GRID the last bot is the empty
 * placeholder the callers append, shown as the "add bot" cell.
 */
public class BotAdapter extends BaseAdapter {

    public enum ViewType {
        LIST,
        GRID
    }

    private final Context context;
    private final Bot[] bots;
    private final ViewType viewType;

    public BotAdapter(Context context, Bot[] bots, ViewType viewType) {
        this.context = context;
        this.bots = bots;
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        // A null array reads as zero bots.
        return bots == null ? 0 : bots.length;
    }

    @Override
    public Object getItem(int position) {
        return bots[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // viewType is fixed for the adapter, so a recycled convertView always has the matching
            // layout.
            int layout = viewType == ViewType.GRID ? R.layout.item_bot_grid : R.layout.item_bot_list;
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }

        ImageView image = view.findViewById(R.id.bot_image);
        TextView name = view.findViewById(R.id.bot_name);
        Bot bot = bots[position];

        if (viewType == ViewType.GRID && position == getCount() - 1) {
            // the placeholder bot: BotGrid opens the bot list for this cell
            Glide.with(context).clear(image);
            // Clearing first cancels any Glide load still bound to a recycled view, which would
            // otherwise replace this icon when it finished.
            image.setImageResource(R.drawable.ic_add_bot);
            name.setText(R.string.add_bot);
            return view;
        }

        name.setText(bot.getDisplayName());
        Glide.with(context).load(bot.getImageUrl()).placeholder(R.drawable.bot_placeholder).into(image);

        // Only the list layout has a description view.
        if (viewType == ViewType.LIST) {
            TextView description = view.findViewById(R.id.bot_description);
            description.setText(bot.getDescription());
        }
        return view;
    }
}
