/*
 * Shows one board member's avatar, name and email above two access-type rows and a list of
 * workflow roles, and saves the chosen type and roles through the activity-scoped
 * MembersViewModel. The type choice lives in TypesAdapter.selectedIndex and the role choices in
 * RolesAdapter.items, and the toolbar's save button reads both when tapped and calls
 * updateMemberRoles. Two LiveData observers drive the rest. userRoleStatus swaps the button for a
 * progress bar and closes the screen on its finishing codes, and unassignedRoleCounts refills the
 * role list while keeping earlier ticks. The member must be set through newInstance before the
 * view is created.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.mepsdk.members.MembersViewModel
import com.belrazo.mepsdk.members.RoleItemData
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView

import app.ui.BaseFragment2
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds

import dialog.AlertDialogBuilder

class MemberListFragment2 : BaseFragment2() {

    companion object {
        /**
         * Sets the member on the new fragment; onCreateView dereferences it with !!, so it must be
         * non-null before the view is built.
         */
        fun newInstance(user: BoardUser): MemberListFragment2 {
            return MemberListFragment2().apply { this.user = user }
        }
    }

    private lateinit var typesAdapter: TypesAdapter
    private lateinit var rolesAdapter: RolesAdapter
    private var user: BoardUser? = null
    /**
     * Scoped to the host activity, so this fragment observes the same instance and LiveData as any
     * other fragment of that activity.
     */
    private val viewModel: MembersViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(LayoutRes.fragment_edit_member, container, false)
        rootView.findViewById<MaterialToolbar>(ViewIds.toolbar).run {
            setNavigationOnClickListener { requireActivity().onBackPressed() }
            // The menu item's action view holds both the save button and the progress bar that
            // takes its place while a request runs.
            menu.findItem(ViewIds.menu_action).actionView!!.also { actionView ->
                actionView.findViewById<Button>(ViewIds.btn_menu)!!.also { doneButton ->
                    val progressBar = actionView.findViewById<View>(ViewIds.progressBar_action)!!
                    doneButton.setText(StringRes.save_button)
                    doneButton.setOnClickListener {
                        // Does nothing if no member is set.
                        val user = this@MemberListFragment2.user ?: return@setOnClickListener
                        // Row 0 of the type list sends fullAccess as true and row 1 sends false.
                        val fullAccess = typesAdapter.selectedIndex == 0
                        // Collects only the ticked roles, in list order; when nothing is ticked,
                        // an empty list is sent.
                        val roles: MutableList<WorkflowRole> = mutableListOf<WorkflowRole>().apply {
                            rolesAdapter.items.forEach {
                                if (it.isSelected) add(it.role)
                            }
                        }
                        viewModel.updateMemberRoles(user, fullAccess, roles, true)
                    }
                    viewModel.userRoleStatus.observe(viewLifecycleOwner) { status ->
                        // 100: the update request is in progress
                        if (status == 100) {
                            progressBar.visibility = View.VISIBLE
                            doneButton.visibility = View.GONE
                        } else {
                            progressBar.visibility = View.GONE
                            doneButton.visibility = View.VISIBLE
                        }

                        // Codes 200 and 300 close the screen directly, and 311 shows a dialog
                        // whose OK button closes it. Any other value only sets the button and
                        // progress bar as above.
                        if (status == 200 || status == 300) {
                            requireActivity().onBackPressed()
                        } else if (status == 311) {
                            AlertDialogBuilder(requireContext())
                                .setTitle(StringRes.dialog_title)
                                .setMessage(StringRes.update_failed_message)
                                .setPositiveButton(StringRes.dialog_ok) { _, _ ->
                                    requireActivity().onBackPressed()
                                }.show()
                        }
                    }
                }
            }
        }

        rootView.findViewById<MXCoverView>(ViewIds.cv_avatar)!!.also {
            CoverViews.showMemberAvatarOrSelf(it, user!!, false)
        }

        rootView.findViewById<TextView>(ViewIds.tv_name)!!.also {
            it.text = ActorNames.getFallbackName(user)
        }

        rootView.findViewById<TextView>(ViewIds.tv_subtitle)!!.also {
            it.text = user?.email.orEmpty()
        }

        val featureEnabled = viewModel.isFeatureEnabled()
        // Null when the member's userId is null or empty, otherwise the member's isInternal flag;
        // any non-null value fixes the type rows. Example: a userId of "u1" with isInternal false
        // gives false, so row 1 starts selected and neither row reacts to taps.
        val lockedType = if (TextUtils.isEmpty(user!!.userId)) null else user!!.isInternal

        // featureEnabled is passed as isLocked; when true, row 1 becomes tappable for a member
        // whose type is not fixed.
        typesAdapter = TypesAdapter(featureEnabled, lockedType)
        rootView.findViewById<RecyclerView>(ViewIds.rv_types).run {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = typesAdapter
        }

        rolesAdapter = RolesAdapter(requireContext())
        val headerContainer = rootView.findViewById<View>(ViewIds.cl_roles)!!
        rootView.findViewById<RecyclerView>(ViewIds.rv_roles).run {
            layoutManager = FixedLinearLayoutManager(requireContext())
            adapter = rolesAdapter
        }
        // An empty list hides the roles header but leaves the adapter's earlier items untouched.
        viewModel.unassignedRoleCounts.observe(viewLifecycleOwner) { roles ->
            if (roles.isEmpty()) {
                headerContainer.visibility = View.GONE
            } else {
                headerContainer.visibility = View.VISIBLE
                rolesAdapter.updateItems(roles)
                rolesAdapter.notifyDataSetChanged()
            }
        }

        return rootView
    }

    /**
     * Two fixed rows acting as a radio group; the selection is kept in selectedIndex rather than
     * in the RadioButtons, which are reset from it on every bind.
     */
    private inner class TypesAdapter(
        private val isLocked: Boolean,
        private val lockedType: Boolean?
    ) :
        RecyclerView.Adapter<TypeViewHolder>() {
        /**
         * Row 1 starts selected only when lockedType is false. Null and true both start on row 0.
         */
        var selectedIndex = if (lockedType == false) 1 else 0

        override fun getItemCount() = 2

        override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
            holder.radioButton.isChecked = selectedIndex == position
            if (position == 0) {
                holder.titleView.setText(StringRes.first_type_title)
                holder.subtitleView.setText(StringRes.first_type_subtitle)
            } else {
                holder.titleView.setText(StringRes.second_type_title)
                holder.subtitleView.setText(StringRes.second_type_subtitle)
            }
            holder.content.alpha = if (lockedType == null) 1f else 0.5f

            // Checked in order: a fixed type disables both rows; otherwise row 0 is always
            // tappable and row 1 only when isLocked is true; in the remaining case row 1 is dimmed
            // and shows an info icon that opens a dialog.
            if (lockedType != null) {
                // disabled
                holder.content.run {
                    alpha = 0.5f
                    setOnClickListener(null)
                }
                holder.infoIcon.visibility = View.GONE

            } else if (position == 0 || isLocked) {
                // enabled
                holder.content.run {
                    alpha = 1f
                    setOnClickListener {
                        if (position != selectedIndex) {
                            selectedIndex = position
                            // Both rows rebind so the previous radio clears and the new one shows
                            // checked.
                            notifyItemRangeChanged(0, 2)
                        }
                    }
                }
                holder.infoIcon.visibility = View.GONE

            } else {
                // disabled
                holder.content.run {
                    alpha = 0.5f
                    setOnClickListener(null)
                }
                holder.infoIcon.also {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener {
                        AlertDialogBuilder(requireContext())
                            .setTitle(StringRes.dialog_title)
                            .setMessage(StringRes.type_unavailable_message)
                            .setPositiveButton(StringRes.dialog_ok, null)
                            .show()
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TypeViewHolder {
            return TypeViewHolder(parent)
        }
    }

    /**
     * Keeps its own list of role rows with a mutable isSelected, which the save button reads
     * directly.
     */
    private inner class RolesAdapter(
        private val context: Context
    ) : RecyclerView.Adapter<RoleViewHolder>() {
        val items: MutableList<SelectionRoleItemData> = mutableListOf()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RoleViewHolder {
            return RoleViewHolder(parent)
        }

        /**
         * Matches old selections by role.userId. Example: old items A (ticked) and B, new data B,
         * C, A gives B unticked, C unticked and A ticked. Every incoming role must be non-null.
         * The caller must notify the adapter afterwards.
         */
        fun updateItems(itemDatas: List<RoleItemData>) {
            // Build the new list before clearing so existing selections are kept
            val newItems = itemDatas.map { rd ->
                SelectionRoleItemData(
                    rd.role!!,
                    rd.count,
                    items.firstOrNull { it.role.userId == rd.role!!.userId }?.isSelected ?: false
                )
            }
            items.clear()
            items.addAll(newItems)
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val itemData = items[position]
            holder.checkBox.also {
                it.isChecked = itemData.isSelected
            }

            holder.titleView.also {
                it.text = itemData.role.displayName
            }
            holder.subtitleView.also {
                // getQuantityString picks the plural form from count and also formats count into
                // the text, so a count of 1 yields the singular form.
                it.text = context.resources.getQuantityString(
                    PluralRes.role_member_count,
                    itemData.count,
                    itemData.count
                )
            }
            // Flips the shared item object in place, so the change is what the save button later
            // collects; only this row is rebound.
            holder.itemView.setOnClickListener {
                itemData.isSelected = !itemData.isSelected
                notifyItemChanged(position)
            }
        }
    }

    /**
     * Looks up each child view once per holder so rebinding only sets values.
     */
    private class TypeViewHolder(
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_type_selection, parent, false)
    ) {
        val content: View = itemView.findViewById(ViewIds.cl_left_content)!!
        val radioButton: RadioButton = itemView.findViewById(ViewIds.rb_select)!!
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)!!
        val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)!!
        val infoIcon: View = itemView.findViewById(ViewIds.iv_info)!!
    }

    private class RoleViewHolder(
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_role_selection, parent, false)
    ) {
        val checkBox: CheckBox = itemView.findViewById(ViewIds.cb_role)!!
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)!!
        val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)!!
    }

    /**
     * isSelected is a var so row taps can flip it in place inside RolesAdapter.items.
     */
    private data class SelectionRoleItemData(
        val role: WorkflowRole,
        val count: Int,
        var isSelected: Boolean
    )
}
