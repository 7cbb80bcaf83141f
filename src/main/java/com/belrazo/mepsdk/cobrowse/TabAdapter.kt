/*
 * Binds TabItem entries into cards and reports clicks to CoBrowseTabListener: a card tap calls
 * onTabAdded and the close button calls onTabRemoved. The tabs list is replaced by the caller,
 * which must refresh the adapter itself.
 */
package com.belrazo.mepsdk.cobrowse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mxcb.TabItem

internal class TabAdapter internal constructor(private val listener: CoBrowseTabListener) : RecyclerView.Adapter<TabViewHolder>() {
    internal var tabs: List<TabItem> = mutableListOf()

    override fun getItemCount(): Int = tabs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.tabItem, parent, false)
        return TabViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = tabs[position]
        holder.title.text = tab.title
        holder.subtitle.text = tab.subtitle
        tab.imageUrl?.run {
            Glide.with(holder.icon).load(this).into(holder.icon)
        }
        // Selected cards get a 4dp stroke converted to pixels, and other cards are reset to 0
        // because holders are reused.
        if (tab.isSelected) holder.card.strokeWidth = UiUtils.dpToPx(holder.card.context, 4f)
        else holder.card.strokeWidth = 0
        // With a single tab, a non-presenter gets no close button and so cannot remove the last
        // tab.
        if (itemCount == 1 && !LiveMeetManager.getInstance().isPresenter) {
            holder.close.visibility = View.GONE
        } else {
            holder.close.visibility = View.VISIBLE
            holder.close.setOnClickListener {
                listener.onTabRemoved(tab)
            }
        }
        holder.itemView.setOnClickListener {
            listener.onTabAdded(tab)
        }
    }

}
