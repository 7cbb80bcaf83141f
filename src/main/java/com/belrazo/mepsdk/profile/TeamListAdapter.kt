package com.belrazo.mepsdk.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

/**
 * Shows a header row, followed either by one row per team or by a single empty-state row. Position
 * 0 is always the header, so team rows sit one position past their list index.
 */
class TeamListAdapter(actionListener: ActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: ActionListener? = null
    private val teams: MutableList<UserTeam> = mutableListOf()
    private var editable = false

    init {
         listener =  actionListener
    }

    interface ActionListener {
        fun onEditGroupsClicked()
    }

    override fun getItemCount(): Int {
        // An empty list still yields two rows, the header and the empty placeholder. Three teams
        // yield 4.
        return if (teams.isEmpty())  2 else teams.size + 1
    }

    /**
     * View types: 0 is the header, 1 is a team row and 2 is the empty placeholder. Example: with
     * no teams, position 1 gets type 2; with teams, it gets type 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        } else if (teams.size ==  0) {
            return 2
        }
        return 1
    }

    /**
     * Sorts by group name, ignoring case, before copying. Collections.sort reorders the list that
     * was passed in.
     */
    fun setTeams(teams: List<UserTeam>) {
        Collections.sort(teams, Comparator<UserTeam> { o1, o2 ->
            o1.groupName.compareTo(o2.groupName, true)
        })
        this.teams.clear()
        this.teams.addAll(teams)
    }

    fun setEditable(editable: Boolean) {
        this.editable =  editable
        // Only the header row shows the edit button, so only position 0 is rebound.
        notifyItemRangeChanged(0, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ButtonViewHolder) {
            // The header text is set again on every bind, from the view's own resources.
            holder.messageView.setText(holder.messageView.getResources().getString(StringRes.profile_groups_message))
            if (editable) {
                holder.editButton.setVisibility(View.VISIBLE)
                // The listener is read when the click happens, not when the row is bound.
                holder.editButton.setOnClickListener(View.OnClickListener {
                    if (listener != null) {
                        listener!!.onEditGroupsClicked()
                    }
                })
            } else {
                holder.editButton.setVisibility(View.GONE)
            }
        } else if (holder is TeamViewHolder) {
            // Subtracts one to skip the header. Example: position 3 shows teams[2].
            val userTeam: UserTeam = teams.get(position - 1)
            CoverViews.showEntityFile(holder.avatarView, userTeam)
            holder.groupTitleView.setText(userTeam.getGroupName())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        // Type 0 inflates the header, type 2 inflates the empty row, and any other type falls
        // through to a team row.
        if (viewType == 0) {
            val view: View =
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_profile_team_header, parent, false)
            viewHolder = ButtonViewHolder(view)

        } else if (viewType == 2) {
            val view: View =
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_profile_team_empty, parent, false)
            viewHolder = EmptyViewHolder(view)

        } else {
            val view: View =
                LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_profile_team, parent, false)
            viewHolder = TeamViewHolder(view)
        }
        return  viewHolder
    }

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: MXCoverView
        val groupTitleView: AppCompatTextView

        init {
            avatarView = itemView.findViewById(ViewIds.profile_client_avatar)
            groupTitleView = itemView.findViewById(ViewIds.profile_client_group_title)
        }
    }

    class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: AppCompatTextView
        val editButton: Button

        init {
            messageView = itemView.findViewById(ViewIds.tv_message)
            editButton = itemView.findViewById(ViewIds.button_edit_groups)
        }
    }

    /**
     * Needs no bound fields; the inflated layout is shown as it is.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    companion object
}
