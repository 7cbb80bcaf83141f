/*
 * Feeds a RecyclerView with board members, binding each row through MemberViewHolder together with
 * the shared binder, the read-only flag, the listener and whether that member has a pending
 * action. updateMembers replaces both the member list and the pending-assignee set at once.
 * onBindViewHolder then looks up each row's pending state by the user's displayTargetId.
 */
package com.belrazo.mepsdk.workflow

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.mepsdk.members.MemberActionListener
import com.belrazo.mepsdk.members.MemberViewHolder

class MembersAdapter(
    private val context: Context,
    private val binderObject: BinderEntity,
    private val readOnly: Boolean,
    private val memberListener: MemberActionListener?
) : RecyclerView.Adapter<MemberViewHolder>() {
    val members: MutableList<BoardUser> = ArrayList()
    private val pendingActionAssigneeIds: MutableSet<String> = LinkedHashSet()
    override fun getItemCount(): Int {
        return members.size
    }

    fun updateMembers(members: List<BoardUser>, pendingActionAssigneeIds: Set<String>) {
        this.members.clear()
        this.members.addAll(members)
        this.pendingActionAssigneeIds.clear()
        this.pendingActionAssigneeIds.addAll(pendingActionAssigneeIds)
        // Every row is rebound, because both the list and each row's hasTask flag may have changed
        // in one call.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val user = members[position]
        val hasTask: Boolean = pendingActionAssigneeIds.contains(user.displayTargetId)
        holder.bind(context, user, binderObject, readOnly, hasTask, memberListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return MemberViewHolder(parent)
    }
}
