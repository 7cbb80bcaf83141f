/*
 * Shows one ChatGroup as a collapsible RecyclerView list: position 0 is always the header and,
 * while the group is expanded, positions 1 to n are its chats in item order. Tapping the header
 * flips isExpanded on the shared ChatGroup and notifies the range change, so getItemCount,
 * getItemViewType and onBindViewHolder must agree on that one-row offset. A non-empty keyword
 * highlights the header title and is passed on to every chat row.
 */
package com.belrazo.mepsdk.timeline

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.timeline.ChatClickListener
import app.timeline.ChatGroup
import app.timeline.ChatOwnerGroup
import app.timeline.ChatViewHolder
import app.timeline.ClientChatSection
import app.timeline.TeamSearchResult
import app.timeline.TemplateChatGroup
import app.timeline.TimelineListener
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import app.ui2.HighlightBuilder
import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.ViewIds
import theme.ThemeColors

internal class GroupedChatAdapter(
    val itemData: ChatGroup,
    private val keyword: String,
    private val actions: ChatClickListener?,
    private val menuListener: TimelineListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shows a team cover for TeamSearchResult groups and a type icon otherwise; the count always
     * shows all items, even while collapsed.
     */
    private fun bindHeader(holder: HeaderViewHolder) {
        val itemCount = itemData.items.size

        if (itemData is TeamSearchResult) {
            holder.iconView.visibility = View.GONE
            holder.teamIconView.visibility = View.VISIBLE
            CoverViews.showRemoteFile(holder.teamIconView, itemData.teamId)
        } else {
            holder.iconView.visibility = View.VISIBLE
            holder.teamIconView.visibility = View.GONE
            when (itemData) {
                is ClientChatSection,
                is ChatOwnerGroup -> holder.iconView.setImageResource(ResourceIdsMain.ic_chat_group)
                is TemplateChatGroup -> holder.iconView.setImageResource(ResourceIdsMain.ic_template_group)
            }
        }
        // The badge shows if any chat in the group has a positive count, whether or not the group
        // is expanded.
        holder.unreadBadgeView.visibility =
            if (itemData.items.any { it.count > 0 }) View.VISIBLE else View.GONE
        if (keyword.isEmpty()) {
            holder.titleView.text = itemData.title
        } else {
            // Matches of keyword in the title get the theme highlight color on a transparent
            // background.
            val hb = HighlightBuilder()
            val colorHighlight = ThemeColors.resolveColor(holder.titleView, ColorIds.highlightColor)
            hb.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(colorHighlight)
            val ss = hb.highlight(itemData.title, keyword)
            ss.into(holder.titleView)
        }

        holder.countView.text = "($itemCount)"
        holder.arrowView.rotation = if (itemData.isExpanded) 0f else 270f
        // itemCount is captured at bind time. isExpanded flips before notifying, so getItemCount
        // already returns the new size; with 3 chats, expanding inserts rows 1 to 3 and the count
        // goes from 1 to 4. An empty group only redraws the header.
        holder.itemView.setOnClickListener { v ->
            itemData.isExpanded = !itemData.isExpanded
            // expand or collapse content
            if (itemCount > 0) {
                if (itemData.isExpanded) {
                    notifyItemRangeInserted(1, itemCount)
                } else {
                    notifyItemRangeRemoved(1, itemCount)
                }
            }
            // update arrow icon
            notifyItemChanged(0)
        }
    }

    private fun bindChat(
        holder: ChatViewHolder,
        chat: ChatWrapper
    ) {
        // Every chat row is bound with highlighting on, whatever the keyword.
        holder.chatItemView.bind(
            chat,
            keyword,
            actions,
            menuListener,
            isHighlighted = true
        )
    }

    override fun getItemCount(): Int {
        // One header row plus the chats when expanded: 3 chats give 4 rows expanded and 1
        // collapsed.
        return (if (itemData.isExpanded) itemData.items.size else 0) + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            bindHeader(holder)
        } else if (holder is ChatViewHolder) {
            // Chats start after the header, so position 1 maps to items[0].
            bindChat(holder, itemData.items[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_HEADER inflates a chat row.
        return when (viewType) {
            TYPE_HEADER -> {
                val headerView =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.group_header, parent, false)
                HeaderViewHolder(headerView)
            }
            else -> {
                val chatItemView =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.group_chat, parent, false)
                ChatViewHolder(chatItemView)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_CHAT
    }

    /**
     * Looks up the header's child views once per inflated layout, so each rebind reuses them.
     */
    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(ViewIds.iv_icon)
        val teamIconView: MXCoverView = itemView.findViewById(ViewIds.iv_team_icon)
        val unreadBadgeView: View = itemView.findViewById(ViewIds.iv_unread_badge)
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        val countView: TextView = itemView.findViewById(ViewIds.tv_count)
        val arrowView: ImageView = itemView.findViewById(ViewIds.iv_arrow)
    }

    companion object {
        private const val TYPE_HEADER = 100
        private const val TYPE_CHAT = 200
    }
}
