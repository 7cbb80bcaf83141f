/*
 * Adapter that shows role items between a header and a footer, filled through setItems. It shows
 * nothing when visible is false or there are no items. The header may offer an action that calls
 * the listener's onDismiss. Item rows receive the same listener only while actions are enabled.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringRes

internal class MemberListAdapter(
    private val context: Context,
    private val visible: Boolean,
    private val listener: RoleActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<RoleItemData> = mutableListOf()
    private var enableActions = false
    private var showAction = false

    /**
     * With 3 items the count is 5: the header at 0, items at 1 to 3, and the footer at 4.
     */
    override fun getItemCount(): Int = if (!visible || items.isEmpty()) 0 else items.size + 2

    override fun getItemViewType(pos: Int): Int = when (pos) {
        0 -> 100
        items.size + 1 -> 900
        else -> 200
    }

    /**
     * Copies the given items into the adapter's own list instead of keeping the caller's list, and
     * makes no notify call itself.
     */
    fun setItems(items: List<RoleItemData>, enableActions: Boolean, showAction: Boolean) {
        this.items.clear()
        this.items.addAll(items)
        this.enableActions = enableActions
        this.showAction = showAction
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {

        when (holder) {
            is HeaderViewHolder -> {
                val title = context.getString(StringRes.roles_title)
                val text = if (showAction) context.getString(StringRes.roles_header_action) else null
                // The header action appears only when showAction is set, because a null text hides
                // the action view in HeaderViewHolder.
                val listener = if (showAction) View.OnClickListener(::onHeaderActionClick) else null

                holder.bind(title = title, actionText = text, action = listener)
            }

            is MemberItemViewHolder -> {
                val actions = if (enableActions) listener else null
                // Subtracting one skips the header row, so position 1 maps to items[0].
                holder.bind(ctx = context, item = items[pos - 1], listener = actions)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        100 -> HeaderViewHolder(parent)
        900 -> FooterViewHolder(parent)
        else -> MemberItemViewHolder(parent)
    }

    private fun onHeaderActionClick(view: View) {
        listener.onDismiss()
    }
}
