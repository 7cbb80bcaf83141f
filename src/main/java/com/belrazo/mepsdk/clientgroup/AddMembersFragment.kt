/*
 * Lets the user edit a client group's member list locally and then save it. A single invite button
 * row at the top launches InviteActivity with the current members, and contacts picked there come
 * back through inviteLauncher and are appended to memberAdapter. Removals go through the inherited
 * list handling. The Save action is enabled only while the adapter's user ids differ from
 * viewModel.members. The removeMemberState observer swaps Save for a progress item while a request
 * runs, then pops the back stack on completion or shows an alert on failure.
 */
package com.belrazo.mepsdk.clientgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.chatmodel.AsyncResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui2.ActionTextView
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import dialog.AlertDialogBuilder

class AddMembersFragment : ClientGroupMemberListFragment() {

    companion object {

        /**
         * Takes no parameters; the empty Bundle still gives the fragment a non-null arguments
         * object.
         */
        fun newInstance(): AddMembersFragment {
            val args = Bundle()
            return AddMembersFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires. Only a RESULT_OK result carrying data is handled: the
     * "contacts" list is unwrapped to its users and appended. A missing list or a cancelled pick
     * leaves the members unchanged.
     */
    private val inviteLauncher = registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            val intent = result.data!!
            val results = intent.getParcelableArrayListExtra<ContactInfo<User2>>("contacts")

            if (results != null) {
                memberAdapter.addMembers(results.map { it.user })
            }
        }
    }

    override fun canOpenClientProfile(): Boolean {
        return false
    }

    override fun isRemovable(): Boolean {
        return true
    }

    override fun shouldObserveRemovals(): Boolean {
        return false
    }

    override fun observeMembers() {
    }

    /**
     * Both are assigned only in onCreateMenu. updateSaveEnabled and the removeMemberState observer
     * read them, so touching them before the menu is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var saveMenu: MenuItem
    private lateinit var progressMenu: MenuItem

    inner class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: MaterialButton = itemView.findViewById(ViewIds.button_add_member)
    }

    /**
     * Supplies exactly one row, the add-member button, which setupViews inserts at index 0 of
     * adapter.
     */
    inner class InviteButtonAdapter :
        RecyclerView.Adapter<ButtonViewHolder>() {

        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            holder.button.setOnClickListener {
                // Caps the group at 40. With 40 members already listed, a tap shows the limit
                // dialog instead of opening the picker; with 39 members it proceeds.
                if (memberAdapter.members.size >= 40) {
                    showMemberLimitDialog()
                    return@setOnClickListener
                }

                // The current members are handed to the picker so it starts from the existing
                // selection.
                val contacts = ArrayList<ContactInfo<*>>()

                for (user in memberAdapter.members) {
                    val contact = ContactInfo.fromUser(user)
                    contacts.add(contact)
                }

                val inviteIntent = InviteActivity.createIntentWithType(
                    context,
                    contacts,
                    29
                )
                val inviteBundle = Bundle()

                inviteBundle.putInt(
                    "contact_type",
                    2
                )
                inviteIntent.putExtras(inviteBundle)
                inviteLauncher.launch(inviteIntent)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ButtonViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.item_add_member_button, parent, false)

            return ButtonViewHolder(view)
        }

        override fun getItemCount(): Int {
            return 1
        }
    }

    /**
     * True when both set differences of user ids are empty, so order and repeated ids do not
     * matter. Example: adapter ids {a,b,c} against viewModel ids {a,b} leave {c}, so the result is
     * false and Save is enabled; {b,a} against {a,b} gives true.
     */
    private fun membersMatch() = memberAdapter.members.map { it.userId }
        .subtract(viewModel.members.map { it.userId }.toSet())
        .isEmpty() &&
            viewModel.members.map { it.userId }
                .subtract(memberAdapter.members.map { it.userId }.toSet())
                .isEmpty()

    private fun showMemberLimitDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.member_limit_title)
            .setMessage(getString(StringRes.member_limit_message, 40, 40))
            .setNegativeButton(StringRes.OK, null)
            .show()
    }

    private fun updateSaveEnabled(enabled: Boolean) {
        // The enabled state is set on the action view rather than on the MenuItem, because the
        // click listener lives on that view; a null action view makes this a no-op.
        saveMenu.actionView?.isEnabled = enabled
    }

    override fun setupMenu() {
        val menuHost: MenuHost = requireActivity()
        // Bound to viewLifecycleOwner at RESUMED, so the provider is added when the view resumes
        // and removed when it falls below that state.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem) = TODO("Not yet implemented")

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first keeps earlier items from being duplicated when the menu is
                // inflated again.
                menu.clear()
                menuInflater.inflate(MenuRes.menu_save_progress, menu)

                saveMenu = menu.findItem(ViewIds.menu_item_save)
                val saveActionView = ActionTextView(requireActivity())
                saveActionView.text = getString(StringRes.Save)
                saveActionView.setOnClickListener {
                    // Sends the whole current adapter list, not only the additions or removals.
                    viewModel.updateClientMembers(memberAdapter.members)
                }
                // Save is only enabled while the selection differs from the group's members
                saveActionView.isEnabled = !membersMatch()
                saveMenu.actionView = saveActionView

                progressMenu = menu.findItem(ViewIds.menu_item_progress)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun removeMember(member: User2, position: Int) {
        // The base class removes the row first, so membersMatch compares the list after the
        // removal.
        super.removeMember(member, position)

        updateSaveEnabled(!membersMatch())
    }

    override fun setupToolbar(rootView: View) {
        super.setupToolbar(rootView)

        (requireActivity() as? AppCompatActivity)?.let {
            it.getSupportActionBar()?.let { actionBar ->
                it.setTitle(it.resources.getString(StringRes.add_members_title))
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(ResourceIdsMain.ic_home_indicator)
                actionBar.setHomeActionContentDescription(StringRes.home_indicator_description)
            }
        }
    }

    override fun setupViews(rootView: View) {
        super.setupViews(rootView)

        adapter.addAdapter(0, InviteButtonAdapter())

        // LiveData redelivers its last value to a new observer, so resetting to IDLE first means
        // the first delivery only logs. Otherwise a leftover COMPLETED or FAILED state could pop
        // the back stack or show an alert at once.
        viewModel.removeMemberState.setValue(AsyncResult(AsyncResult.RequestState.IDLE))

        viewModel.removeMemberState.observe(viewLifecycleOwner, Observer { result ->
            when (result.state) {
                // While a request runs, the progress item replaces Save so it cannot be tapped
                // again.
                AsyncResult.RequestState.REQUESTING -> {
                    super.showProgress()
                    progressMenu.isVisible = true
                    saveMenu.isVisible = false
                }
                AsyncResult.RequestState.COMPLETED -> {
                    super.hideProgress()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    // On success the fragment manager returns to the previous back stack entry.
                    parentFragmentManager.popBackStack()
                }
                AsyncResult.RequestState.FAILED -> {
                    super.hideProgress()
                    progressMenu.isVisible = false
                    saveMenu.isVisible = true
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                }
                else -> {
                    Log.d("LOG_TAG", "addMembersStatusObserve: handle ${result.state}")
                }
            }
        })
    }
}
