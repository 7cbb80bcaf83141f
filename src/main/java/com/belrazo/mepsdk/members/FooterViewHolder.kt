/*
 * Holder with no binding logic that inflates the footer layout without attaching it, because
 * RecyclerView attaches item views itself.
 */
package com.belrazo.mepsdk.members

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes

class FooterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(
        parent.context
    ).inflate(LayoutRes.footer_item, parent, false)
)
