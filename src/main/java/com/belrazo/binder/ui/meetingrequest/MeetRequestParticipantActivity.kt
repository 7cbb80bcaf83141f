/*
 * Shows a meeting request's participants in a list, each marked as host, assignee or plain
 * participant. The companion's createIntent puts the contacts, a host id and the assignee ids into
 * the launch extras. onCreate reads them back, sorts the contacts with the comparator and attaches
 * ParticipantAdapter. The comparator and the adapter both read the activity's contacts, hostId and
 * assigneeIds, so these must be filled before sorting or binding. Each row is drawn according to
 * the runtime type of the contact's target: workflow role, team, user or board team, Google
 * contact, or local contact.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.PhoneNumberFormatter
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.ArrayList

class MeetRequestParticipantActivity : BaseActivity() {

    /**
     * These views and the adapter are assigned only in onCreate, so nothing may touch them before
     * it runs.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ParticipantAdapter

    /**
     * Set only from the launch extras in onCreate. It stays null when the activity starts without
     * extras.
     */
    var contacts: MutableList<ContactInfo<*>>? = null
        private set
    /**
     * Compared with user ids, group ids or local contact names, depending on the row type.
     */
    var hostId: String = ""
        private set
    var assigneeIds: ArrayList<String> = ArrayList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_meet_request_participant)

        intent?.extras?.let {
            contacts = it.getParcelableArrayList("contacts")
            // A missing key or a stored null both give the empty default.
            hostId = it.getString("host_id", "")
            // A missing assignee list (createIntent stores a null one as null) leaves it empty.
            assigneeIds = it.getStringArrayList("assignee_id") ?: ArrayList()
        }

        // Sorting must come after the extras are read, because the comparator reads hostId and
        // assigneeIds while it compares. sortWith sorts the list in place.
        contacts?.sortWith(comparator)

        toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onNavigationClick(it) }

        toolbarTitle = toolbar.findViewById(ViewIds.toolbar_title)
        // The title is the participants label followed by the count, so three contacts give the
        // label plus "(3)". With no contacts the count shows 0.
        toolbarTitle.text = String.format("%s (%d)", getString(StringRes.participants_title), contacts?.size ?: 0)

        recyclerView = findViewById(ViewIds.recyclerView_participants)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter keeps no copy of the list. It reads the activity's sorted contacts each time
        // it is called.
        adapter = ParticipantAdapter()
        recyclerView.adapter = adapter

    }

    // Host first, then assignees, then the current user, then by display name.
    private val comparator = Comparator<ContactInfo<*>> { contactInfo1, contactInfo2 ->
        val currentUserId = MyProfileInteractorImpl.getInstance().settings.userId
        // The current user id is fetched again on every comparison. Each side's key is its
        // userId2. A local contact with an empty userId2 uses its name instead, which is the same
        // key the adapter uses to match its role.
        var id1: String? = contactInfo1.userId2
        val data1 = contactInfo1.target
        if (TextUtils.isEmpty(id1) && data1 is LocalContact) {
            id1 = data1.name
        }

        var id2: String? = contactInfo2.userId2
        val data2 = contactInfo2.target
        if (TextUtils.isEmpty(id2) && data2 is LocalContact) {
            id2 = data2.name
        }
        // Each rank is tested in both directions, so two hosts or two assignees fall through to
        // the next rule. For example, with host "h" and assignees ["a"], comparing "a" with "h"
        // takes the second branch and returns 1, which puts the host first.
        if (id1 == hostId && id2 != hostId) {
            -1
        } else if (id2 == hostId && id1 != hostId) {
            1
        } else if (assigneeIds.contains(id1) && !assigneeIds.contains(id2)) {
            -1
        } else if (assigneeIds.contains(id2) && !assigneeIds.contains(id1)) {
            1
        } else if (id1 == currentUserId && id2 != currentUserId) {
            -1
        } else if (id2 == currentUserId && id1 != currentUserId) {
            1
        } else if (contactInfo1.displayName != null && contactInfo2.displayName != null) {
            contactInfo1.displayName!!.compareTo(contactInfo2.displayName!!)
        } else {
            1
        }
    }

    private fun onNavigationClick(view: View?) {
        // Tapping the toolbar's up arrow does the same as the back button.
        onBackPressed()
    }

    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {

        override fun getItemCount(): Int {
            // This needs contacts to have been supplied in the extras before the list is laid out.
            return contacts!!.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val v = LayoutInflater.from(this@MeetRequestParticipantActivity)
                .inflate(LayoutRes.item_meet_request_participant, parent, false)
            return ParticipantViewHolder(v)
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val contactInfo = contacts!![position]
            val data = contactInfo.target
            // Holders are recycled, so visibility is set again on every bind instead of relying on
            // the layout default.
            holder.subtitleView.visibility = View.VISIBLE

            when (data) {
                is WorkflowRole -> {
                    // Workflow roles hide both the external and team indicators, and their role is
                    // matched on userId.
                    CoverViews.showMemberCover(holder.avatar, data)
                    holder.titleView.text = data.roleLabel
                    holder.subtitleView.setText(StringRes.workflow_role_subtitle)
                    holder.externalIndicator.visibility = View.GONE
                    holder.teamIndicator.visibility = View.GONE

                    // A row that is both host and assignee gets both role strings joined by " | ".
                    // Otherwise host takes precedence over assignee, and any other row is a
                    // participant.
                    if (data.userId == hostId && assigneeIds.contains(data.userId)) {
                        holder.roleView.text = String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    } else if (data.userId == hostId) {
                        holder.roleView.setText(StringRes.host_role)
                    } else if (assigneeIds.contains(data.userId)) {
                        holder.roleView.setText(StringRes.assignee_role)
                    } else {
                        holder.roleView.setText(StringRes.participant_role)
                    }

                }

                is UserTeam -> {
                    CoverViews.showEntityCover(holder.avatar, data)
                    holder.titleView.text = data.groupName
                    holder.externalIndicator.visibility =
                        if (data.isAcdGroupType) View.VISIBLE else View.GONE
                    // membersCount selects the plural form and also fills the format argument. ACD
                    // groups use their own plural resource.
                    holder.subtitleView.text = resources.getQuantityString(
                        if (data.isAcdGroupType) PluralRes.acd_group_members else PluralRes.team_members,
                        data.membersCount.toInt(),
                        data.membersCount
                    )
                    // Opacity is reset because a recycled holder may still be dimmed from a
                    // disabled user's row.
                    holder.rootView.alpha = 1.0f

                    // Teams are matched against the host and assignee ids by their groupId.
                    if (data.groupId == hostId && assigneeIds.contains(data.groupId)) {
                        holder.roleView.text = String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    } else if (data.groupId == hostId) {
                        holder.roleView.setText(StringRes.host_role)
                    } else if (assigneeIds.contains(data.groupId)) {
                        holder.roleView.setText(StringRes.assignee_role)
                    } else {
                        holder.roleView.setText(StringRes.participant_role)
                    }

                    holder.teamIndicator.visibility = View.VISIBLE
                    // Tapping the team icon opens the member list for this team.
                    holder.teamIndicator.setOnClickListener { v: View? ->
                        openTeamMemberList(this@MeetRequestParticipantActivity, data, v)
                    }

                }

                is User2 -> {
                    // This starts as the user's id. A board member of team type replaces it with
                    // the group id, so the role lookup below matches against the team.
                    var participantId = data.userId

                    if (data is BoardUser && data.isBoardMemberType) {
                        CoverViews.showItemCover(holder.avatar, data)
                        holder.titleView.text = data.teamName
                        holder.externalIndicator.visibility =
                            if (MepUiUtil.isRestrictedItem(data.userGroup)) View.VISIBLE else View.GONE
                        // The plural is chosen from the user group's type, and the count comes
                        // from userGroupCount.
                        holder.subtitleView.text = resources.getQuantityString(
                            if (data.userGroup.isAcdGroupType) PluralRes.acd_group_members else PluralRes.team_members,
                            data.userGroupCount,
                            data.userGroupCount
                        )
                        holder.rootView.alpha = 1.0f

                        participantId = data.groupId

                        holder.teamIndicator.visibility = View.VISIBLE
                        holder.teamIndicator.setOnClickListener { v: View ->
                            openContactTeamList(
                                this@MeetRequestParticipantActivity, data, v
                            )
                        }
                    } else {
                        holder.teamIndicator.visibility = View.GONE
                        holder.titleView.text = ActorNames.getNameOrEmpty(data)
                        holder.externalIndicator.visibility =
                            if (MepUiUtil.isExternalRestricted(data)) View.VISIBLE else View.GONE

                        // The avatar option is passed on only when its feature flag is on, its
                        // disabling flag is off, and the user is not a guest.
                        val outEnabled = FeatureFlags.isAvatarOptionEnabled() &&
                            !FeatureFlags.isAvatarOptionDisabled() && !data.isGuest
                        CoverViews.showMemberAvatarOrSelf(holder.avatar, data, outEnabled)

                        // Disabled users are shown at half opacity with a fixed subtitle in place
                        // of their full name.
                        if (data.isDisabled) {
                            holder.subtitleView.setText(StringRes.disabled_user_subtitle)
                            holder.rootView.alpha = 0.5f
                        } else {
                            holder.rootView.alpha = 1.0f
                            holder.subtitleView.text = MepUiUtil.getFullDisplayName(data)
                        }

                    }

                    if (participantId == hostId && assigneeIds.contains(participantId)) {
                        holder.roleView.text = String.format(
                            "%s | %s",
                            getString(StringRes.host_role),
                            getString(StringRes.assignee_role)
                        )
                    } else if (participantId == hostId) {
                        holder.roleView.setText(StringRes.host_role)
                    } else if (assigneeIds.contains(participantId)) {
                        holder.roleView.setText(StringRes.assignee_role)
                    } else {
                        holder.roleView.setText(StringRes.participant_role)
                    }

                }

                is GoogleContact -> {
                    // Google contacts show an empty avatar, a fixed unnamed title and their email.
                    // They are always labelled as participants.
                    CoverViews.showUri(holder.avatar, null)
                    holder.titleView.setText(StringRes.unnamed_contact_title)
                    holder.subtitleView.text = data.email
                    holder.externalIndicator.visibility = View.GONE

                    holder.roleView.setText(StringRes.participant_role)
                }

                is LocalContact -> {
                    CoverViews.showUri(holder.avatar, null)
                    // A named local contact uses its name as its id for role matching, the same
                    // key the comparator falls back to.
                    if (!data.name.isNullOrEmpty()) {
                        holder.titleView.text = data.name
                        holder.subtitleView.text = "-"

                        if (data.name == hostId && assigneeIds.contains(data.name)) {
                            holder.roleView.text = String.format(
                                "%s | %s",
                                getString(StringRes.host_role),
                                getString(StringRes.assignee_role)
                            )
                        } else if (data.name == hostId) {
                            holder.roleView.setText(StringRes.host_role)
                        } else if (assigneeIds.contains(data.name)) {
                            holder.roleView.setText(StringRes.assignee_role)
                        } else {
                            holder.roleView.setText(StringRes.participant_role)
                        }
                    } else {
                        // An unnamed local contact shows a formatted phone number and is always a
                        // participant.
                        holder.titleView.setText(StringRes.unnamed_contact_title)
                        holder.subtitleView.text = PhoneNumberFormatter.formatContactPhone(contactInfo)

                        holder.roleView.setText(StringRes.participant_role)
                    }
                    holder.externalIndicator.visibility = View.GONE
                }

            }
        }

        /**
         * data is cast to UserTeam, so this may only be called with a team row's target.
         */
        private fun openTeamMemberList(
            context: Context,
            data: Any,
            v: View?
        ) {
            context.startActivity(
                TeamMemberListActivity.newIntent(
                    context, data as UserTeam
                )
            )
        }

        private fun openContactTeamList(
            context: Context,
            data: Any,
            v: View?
        ) {
            // The member list opened here is that of the board user's own group, not of the user.
            val currentUserTeam = (data as BoardUser).userGroup
            context.startActivity(
                TeamMemberListActivity.newIntent(
                    context, currentUserTeam
                )
            )
        }

    }

    /**
     * Every row view is looked up once when the holder is created, so binding only has to set
     * values.
     */
    inner class ParticipantViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val view: View = itemView
        val rootView: View = itemView
        private val layoutRoot: View = itemView.findViewById(ViewIds.layout_root)
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        val roleView: TextView = itemView.findViewById(ViewIds.tv_role)
        val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)
        val externalIndicator: ImageView = itemView.findViewById(ViewIds.external_indicator)
        val teamIndicator: ImageView = itemView.findViewById(ViewIds.team_indicator)
        val avatar: MXCoverView = itemView.findViewById(ViewIds.user_avatar)
    }

    companion object {
        /**
         * host_id falls back to the first assignee when contactId is null or empty. For example,
         * contactId null with assignees ["u1","u2"] gives host "u1". With no assignees, null is
         * stored, which onCreate reads as the empty default.
         */
        fun createIntent(
            context: Context,
            userList: List<ContactInfo<*>>,
            contactId: String?,
            assigneeId: List<String>?
        ): Intent {
            val intent = Intent(context, MeetRequestParticipantActivity::class.java)
            val bundle = Bundle()
            // The contacts are copied into an ArrayList, so any List will do; the assignee cast
            // below still requires a real ArrayList instance.
            bundle.putParcelableArrayList("contacts", ArrayList(userList))
            bundle.putString("host_id", contactId.takeUnless { it.isNullOrEmpty() }
                ?: assigneeId?.firstOrNull())
            bundle.putStringArrayList("assignee_id", assigneeId as ArrayList<String>?)
            intent.putExtras(bundle)
            return intent
        }
    }
}
