/*
 * Lays out a member list as a header at position 0, then one row per member, then a trailing
 * footer in viewer mode. In edit mode an empty list shows a placeholder row after the header
 * instead. Member rows are bound by MemberViewHolder with the adapter's binder, mode and listener.
 * updateMembers replaces the stored state without notifying RecyclerView, so callers have to
 * trigger a refresh afterwards.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.resources.StringRes

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser

class MembersAdapter(
    private val context: Context,
    private val binderObject: BinderEntity,
    private val isViewerMode: Boolean,
    private val listener: MemberActionListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var members = mutableListOf<BoardUser>()
    private var displayCount = 0
    private var pendingActionAssigneeIds = mutableSetOf<String>()
    private var pendingHintVisible = false

    /**
     * Viewer mode: 3 members give 5 items (header, 3 rows, footer), and none give 0. Edit mode: 3
     * members give 4 with no footer, and none give 2, the header plus the placeholder.
     */
    override fun getItemCount() = if (isViewerMode) {
        if (members.isEmpty()) 0 else (members.size + 2)
    } else {
        (if (members.isEmpty()) 1 else members.size) + 1
    }

    /**
     * Members occupy positions 1 to members.size, so member rows read members[position - 1].
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            members.isEmpty() -> {
                if (position == 1) TYPE_PLACEHOLDER else TYPE_FOOTER
            }
            position <= members.size -> TYPE_MEMBER
            else -> TYPE_FOOTER
        }
    }

    /** The members as last set; the list is the adapter's own. */
    fun getMembers(): List<BoardUser> = members

    fun updateMembers(
        members: List<BoardUser>,
        displayCount: Int,
        pendingActionAssigneeIds: Set<String>,
        pendingHintVisible: Boolean,
    ) {
        // The argument is copied before clearing because it may be the list returned by
        // getMembers, and clearing first would empty it.
        val newMembers = members.toList()
        this.members.clear()
        this.members.addAll(newMembers)

        this.displayCount = displayCount

        this.pendingActionAssigneeIds.clear()
        this.pendingActionAssigneeIds.addAll(pendingActionAssigneeIds)

        this.pendingHintVisible = pendingHintVisible
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            if (isViewerMode) {
                holder.bind(context.getString(StringRes.viewers))
            } else {
                val title = context.getString(StringRes.members)
                val subtitle = if (pendingHintVisible) {
                    context.getString(StringRes.pending_actions_hint)
                } else {
                    null
                }
                holder.bind(
                    title,
                    null,
                    subtitle,
                    if (pendingHintVisible) {
                        View.OnClickListener { onHintClicked(holder, it) }
                    } else {
                        null
                    }
                )
            }
        } else if (holder is MemberViewHolder) {
            // A row counts as pending when its displayTargetId is among the assignee IDs; that
            // flag feeds the settings check in the row.
            val isPendingAction =
                pendingActionAssigneeIds.contains(members[position - 1].displayTargetId)
            // Editing is allowed only outside viewer mode.
            holder.bind(
                context,
                members[position - 1],
                binderObject,
                !isViewerMode,
                isPendingAction,
                listener
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(parent)
            TYPE_PLACEHOLDER -> PlaceholderViewHolder(parent)
            TYPE_FOOTER -> FooterViewHolder(parent)
            else -> MemberViewHolder(parent)
        }
    }

    /**
     * Attached only from the header branch, so the cast always succeeds.
     */
    private fun onHintClicked(holder: RecyclerView.ViewHolder, view: View) {
        listener.onMoreClicked((holder as HeaderViewHolder).actionView)
    }

    companion object {
        private const val TYPE_HEADER = 100
        private const val TYPE_MEMBER = 200
        private const val TYPE_PLACEHOLDER = 300
        private const val TYPE_FOOTER = 900
    }
}
