/*
 * Wraps a RecyclerView item view and looks up its cardView once in the constructor, so getView
 * returns that MaterialCardView without searching again on each bind.
 */
package com.pridatec.android.sdk.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.R;

public class TestCardViewHolder extends RecyclerView.ViewHolder {

    private MaterialCardView cardView;

    public TestCardViewHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
    }

    public MaterialCardView getView() {
        return cardView;
    }
}
