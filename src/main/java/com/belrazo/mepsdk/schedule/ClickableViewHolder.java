/*
 * Base RecyclerView holder that puts one click listener on the whole row view and forwards each
 * click to onItemClick with the holder's current adapter position; subclasses fill the row through
 * bind.
 */
package com.belrazo.mepsdk.schedule;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {
    public ClickableViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an adapter update
                // is pending, so onItemClick must handle -1.
                onItemClick(view, getAdapterPosition());
            }
        });
    }

    public abstract void onItemClick(View view, int adapterPosition);

    public abstract void bind(Object item, int position, int itemCount);
}
