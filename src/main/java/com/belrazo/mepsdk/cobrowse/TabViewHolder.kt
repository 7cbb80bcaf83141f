/*
 * Caches one co-browse tab row's icon, title, subtitle, close button and card for a RecyclerView
 * adapter. The lookups run once per holder, so binding reuses them instead of searching the view
 * tree again.
 */
package com.belrazo.mepsdk.cobrowse

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import app.resources.ViewIds

class TabViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val icon: ImageView = parent.findViewById(ViewIds.cb_tab_icon)
    val title: TextView = parent.findViewById(ViewIds.cb_tab_title)
    val subtitle: TextView = parent.findViewById(ViewIds.cb_tab_subtitle)
    val close: ImageView = parent.findViewById(ViewIds.cb_tab_close)
    val card: MaterialCardView = parent.findViewById(ViewIds.cb_tab_card)
}
