/*
 * Holds the client groups (teams) for a selectable list and indexes them both by position and by
 * team id, so the selection library's keys can be mapped back to rows. A team can be picked only
 * if it is in the allowed ids (when any are set) and is either preselected or has fewer than 40
 * members. The view holder applies these same rules when binding, dimming rows that fail them.
 */
package clientgroups

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.ItemDetailsLookup

/**
 * Adapter of the Client Groups List.
 */
class GroupsAdapter(private val context: Context) : RecyclerView.Adapter<GroupsAdapter.GroupViewHolder>() {
    private val teams = ArrayList<UserTeam>(3)
    /**
     * setTeams keeps this map in step with teams; if two teams share an id, the later one wins
     * here.
     */
    private val teamsById = mutableMapOf<String, UserTeam>()

    /**
     * This must be assigned before any row is bound, because onBindViewHolder reads it.
     */
    lateinit var tracker: SelectionTracker<String>

    private val allowedIds = mutableListOf<String>()
    /**
     * Teams listed here are exempt from the member limit, so they can still be toggled off.
     */
    private val selectedIds = mutableListOf<String>()

    /**
     * Keys in the current selection that have no matching team are dropped.
     */
    fun getSelectedTeams(): List<UserTeam> {
        return tracker.selection.mapNotNull { teamsById[it] }
    }

    fun setSelectedIds(ids : List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
    }

    /**
     * This applies the same rule as isKeySelectable, but by index; a position outside teams throws
     * instead of returning false.
     */
    fun isPositionSelectable(position: Int): Boolean {
        val team = teams[position]
        return if (team != null && selectedIds.contains(team.teamId)) {
            true
        } else {
            team.membersCount < 40
        }
    }

    /**
     * Example: a team of 39 members is selectable, but one of 40 is not unless its id is in
     * selectedIds; an unknown key is never selectable.
     */
    fun isKeySelectable(key: String): Boolean {
        val team = teamsById[key]
        return if (team != null && selectedIds.contains(team.teamId)) {
            true
        } else
            (team != null && team.membersCount < 40)
    }

    /**
     * An empty allowed list means no restriction, so every key passes.
     */
    fun isKeyAllowed(key: String): Boolean {
        return if (allowedIds.isNotEmpty()) {
            allowedIds.contains(key)
        } else {
            true
        }
    }

    /**
     * This searches teams linearly and returns -1 for an unknown key.
     */
    fun getPositionForKey(key: String): Int {
        val team = teamsById[key]
        return if (team != null) teams.indexOf(team) else -1
    }

    fun getKeyAt(position: Int): String {
        return if (position < teams.size ) teams[position].teamId else ""
    }

    fun setTeams(newTeams: List<UserTeam>) {
        teams.clear()
        teamsById.clear()
        teams.addAll(newTeams)
        newTeams.forEach {
            teamsById[it.teamId] = it
        }
    }

    fun setAllowedIds(ids: List<String>) {
        allowedIds.clear()
        allowedIds.addAll(ids)
    }

    override fun getItemCount(): Int {
        return teams.size
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val team = teams[position]
        holder.bind(team, tracker.isSelected(team.teamId))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutRes.client_group_list_item, parent, false)
        val holder = GroupViewHolder(view)
        return holder
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkBox = itemView.findViewById<CheckBox>(ViewIds.checkbox)
        private val titleView = itemView.findViewById<TextView>(ViewIds.tv_title)
        private val subtitleView = itemView.findViewById<TextView>(ViewIds.tv_subtitle)
        private val avatarView = itemView.findViewById<MXCoverView>(ViewIds.user_avatar)
        private val externalIndicator = itemView.findViewById<View>(ViewIds.external_indicator)

        private var team: UserTeam? = null

        init {
            checkBox.visibility = View.VISIBLE
            subtitleView.visibility = View.VISIBLE
            externalIndicator.visibility = View.GONE
        }

        /**
         * The row must be bound first; otherwise the team!! lookup of the key throws.
         */
        fun createSelectionDetails() = object : ItemDetailsLookup.ItemDetails<String>() {
            override fun getPosition(): Int = bindingAdapterPosition
            override fun getSelectionKey(): String = team!!.teamId
            // Treating the whole row as the hotspot lets a single tap toggle selection.
            override fun inSelectionHotspot(e: MotionEvent) = true
        }

        fun bind(team: UserTeam, isActivated: Boolean) {
            this.team = team
            titleView.text = team.groupName

            val count = team.membersCount
            val res = context.resources
            subtitleView.text = res.getQuantityString(PluralRes.group_members_count, count, count)

            CoverViews.showEntityFile(avatarView, team)

            checkBox.isChecked = isActivated

            val key = team.teamId

            // This mirrors the touch listener's rule: rows that are not selectable or not allowed
            // are dimmed and disabled, and both branches reset every property because holders are
            // recycled.
            if (!isKeySelectable(key) || !isKeyAllowed(key)) {
                avatarView.alpha = 0.3f
                titleView.alpha = 0.3f
                subtitleView.alpha = 0.3f
                itemView.isEnabled = false
                checkBox.isEnabled = false
            } else {
                avatarView.alpha = 1.0f
                titleView.alpha = 1.0f
                subtitleView.alpha = 1.0f
                checkBox.isEnabled = true
                itemView.isEnabled = true
            }
        }
    }
}
