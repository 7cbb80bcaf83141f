/*
 * Plain holder that inflates the placeholder layout without attaching it, and has no bind method
 * or view lookups.
 */
package com.belrazo.mepsdk.members

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes

class PlaceholderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(
        parent.context
    ).inflate(LayoutRes.placeholder_item, parent, false)
)
