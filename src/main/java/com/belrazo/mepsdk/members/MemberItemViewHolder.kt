/*
 * Row holder for a role entry: bind shows the role's cover, its name and a pluralised member
 * count. When a RoleActionListener is given, bind also reveals a more button whose popup menu
 * reports remove or add choices back to that listener. showMenu builds the menu fresh on each tap,
 * and onMenuItemClick maps its item ids to listener calls.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView

class MemberItemViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(
            parent.context
        ).inflate(
            LayoutRes.member_item,
            parent, false
        )
    ) {

    private val avatarView: MXCoverView = itemView.findViewById(ViewIds.iv_avatar)
    private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)
    private val moreButton: ImageView = itemView.findViewById(ViewIds.iv_more)

    fun bind(ctx: Context, item: RoleItemData, listener: RoleActionListener?) {
        CoverViews.showMemberCover(avatarView, item.role)
        titleView.text = item.role.name
        // getQuantityString picks the plural form from count and also formats that count into the
        // string. For example, count 3 selects the form for 3 and inserts 3.
        subtitleView.text = ctx.resources.getQuantityString(PluralRes.member_count, item.count, item.count)

        if (listener == null) {
            moreButton.visibility = View.GONE
            // The click handler is cleared too, because holders are recycled and one bound earlier
            // with actions would otherwise keep its old handler.
            moreButton.setOnClickListener(null)
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener { view -> showMenu(ctx, item, listener, view) }
        }
    }

    private fun showMenu(ctx: Context, item: RoleItemData, listener: RoleActionListener, view: View) {
        val popup = PopupMenu(ctx, view)
        // Item id 2 is always present, while id 3 is added only when the role has no members.
        // These ids must match the ones checked in onMenuItemClick.
        popup.menu.add(0, 2, 0, StringRes.remove_role)
        if (item.count == 0) {
            val label = SpannableString(ctx.getString(StringRes.add_role))
            // The span covers the label from its start to its length, so the whole add entry is
            // drawn in the highlight colour.
            label.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        ctx,
                        ColorRes.highlight_text
                    )
                ), 0, label.length, 0
            )
            popup.menu.add(0, 3, 0, label)
        }
        popup.setOnMenuItemClickListener { menuItem -> onMenuItemClick(listener, item, menuItem) }
        popup.show()
    }

    private fun onMenuItemClick(listener: RoleActionListener, item: RoleItemData, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            2 -> listener.onRoleRemoved(item.role)
            3 -> listener.onRoleAdded(item.role)
        }
        // Returning true marks the click as handled, including for ids other than 2 or 3.
        return true
    }

}
