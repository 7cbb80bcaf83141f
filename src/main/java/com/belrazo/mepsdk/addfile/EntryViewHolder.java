/*
 * Caches the title and icon views of one import entry row, so FileImportAdapter can bind without
 * repeating the findViewById lookups.
 */
package com.belrazo.mepsdk.addfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

public class EntryViewHolder extends RecyclerView.ViewHolder  {

    final TextView titleView;
    final ImageView iconView;

    public EntryViewHolder(View view) {
        super(view);
        this.titleView = view.findViewById(ViewIds.entryTitle);
        this.iconView = view.findViewById(ViewIds.entryIcon);
    }
}
