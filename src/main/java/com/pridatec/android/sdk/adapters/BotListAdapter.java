/*
 * Keeps its own list of bots: setBots swaps in a copy, addBots appends to that copy, and the
 * RecyclerView is told which rows changed. Each bind fills the name and description, loads the
 * image through Glide with a placeholder, and sets a click listener that puts the bound bot in the
 * "bot" extra for SingleBotActivity.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;

import java.util.ArrayList;

/**
 * Vertical rows of bots (image, name, description). A tap opens the bot screen.
 */
public class BotListAdapter extends RecyclerView.Adapter<BotListAdapter.BotViewHolder> {

    private final Context context;
    /**
     * Starts empty so that addBots and getItemCount work before the first setBots.
     */
    private ArrayList<Bot> bots = new ArrayList<>();

    public BotListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows with a copy of the given bots.
     */
    public void setBots(ArrayList<Bot> bots) {
        // Because of the copy, later changes to the caller's list do not change rows behind the
        // adapter's back, and addBots never appends into the caller's list.
        this.bots = new ArrayList<>(bots);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of bots.
     */
    public void addBots(ArrayList<Bot> more) {
        // Notifies only the new range: with 20 rows and 10 more, positions 20 to 29 are inserted
        // and the existing rows are not rebound.
        int start = bots.size();
        bots.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /**
     * True when at least one row is held, whether it came from setBots or addBots.
     */
    public boolean areBotsPresentToShow() {
        return !bots.isEmpty();
    }

    @NonNull
    @Override
    public BotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bot_list, parent, false);
        return new BotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BotViewHolder holder, int position) {
        final Bot bot = bots.get(position);
        holder.name.setText(bot.getDisplayName());
        holder.description.setText(bot.getDescription());
        // The placeholder shows while the image loads, including on a recycled holder, until the
        // new image arrives.
        Glide.with(context).load(bot.getImageUrl()).placeholder(R.drawable.bot_placeholder).into(holder.image);
        // The listener is replaced on every bind, so the captured bot is always the one at this
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SingleBotActivity.class);
                intent.putExtra("bot", bot);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bots.size();
    }

    static class BotViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView description;

        BotViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bot_image);
            name = itemView.findViewById(R.id.bot_name);
            description = itemView.findViewById(R.id.bot_description);
        }
    }
}
