/*
 * Keeps a copy of the given bots and binds each one to the grid cell layout. A row is the add cell
 * only when it is last and its bot has a null token; the image is then cleared and the add icon
 * and text are shown. The same flag, captured on each bind, decides whether a tap opens
 * BotTabListActivity or SingleBotActivity with the bot in the "bot" extra.
 */
package com.pridatec.android.sdk.adapters;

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
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;

import java.util.ArrayList;

/**
 * One row of bot cells. A tap opens the bot screen; the empty bot the callers append last is the
 * "add bot" cell and opens the bot catalogue.
 */
public class HorizontalBotListAdapter extends RecyclerView.Adapter<HorizontalBotListAdapter.BotViewHolder> {

    /**
     * Starts empty, so there are zero cells until setBots is called.
     */
    private ArrayList<Bot> bots = new ArrayList<>();

    public void setBots(ArrayList<Bot> bots) {
        // Copied so that later changes to the caller's list do not change the cells without a
        // notify.
        this.bots = new ArrayList<>(bots);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bot_grid, parent, false);
        return new BotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BotViewHolder holder, int position) {
        final Bot bot = bots.get(position);
        // Both conditions are needed: a null-token bot elsewhere, or a last bot that has a token,
        // shows as a normal bot. With 4 bots, only position 3 can be the add cell, and only when
        // its token is null.
        final boolean addCell = position == bots.size() - 1 && bot.getToken() == null;

        if (addCell) {
            // Clearing cancels any Glide load still bound to a recycled holder, which would
            // otherwise overwrite the add icon.
            Glide.with(holder.image).clear(holder.image);
            holder.image.setImageResource(R.drawable.ic_add_bot);
            holder.name.setText(R.string.add_bot);
        } else {
            holder.name.setText(bot.getDisplayName());
            Glide.with(holder.image).load(bot.getImageUrl()).placeholder(R.drawable.bot_placeholder).into(holder.image);
        }

        // Set on every bind so the captured addCell and bot always match this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (addCell) {
                    intent = new Intent(v.getContext(), BotTabListActivity.class);
                } else {
                    intent = new Intent(v.getContext(), SingleBotActivity.class);
                    intent.putExtra("bot", bot);
                }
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

        BotViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bot_image);
            name = itemView.findViewById(R.id.bot_name);
        }
    }
}
